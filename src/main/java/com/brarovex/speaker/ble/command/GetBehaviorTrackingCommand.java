/*
 * Decodes behavior-tracking replies (AA with 93 at byte 3) into a BehaviorStatus holding the reply
 * type from byte 4, the tracking type from byte 5 and a numeric value; other frames give null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.BehaviorStatus;

public enum GetBehaviorTrackingCommand implements AbstractCommand<BehaviorStatus> {
    INSTANCE;
    private static final String COMMAND = "FB";
    private static final String TAG = GetBehaviorTrackingCommand.class.getSimpleName();

    @Override
    public BehaviorStatus dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");

//            AA 10 00 93 00 08 SW01 SW02
        if ("AA".equals(hex[0]) && "93".equals(hex[3])) {
            Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexString(data));
            BehaviorStatus behaviorStatus = new BehaviorStatus();
            behaviorStatus.setReplyType(hex[4]);
            behaviorStatus.setType(hex[5]);
            long value = 0;
            // Reply type 01 returns at once with value 0, before the final log line.
            if ("01".equals(hex[4])) {
                behaviorStatus.setValue(0);
                return behaviorStatus;
            } else {
                // Types 00, 01, 03 and 04 carry a 2-byte big-endian value in bytes 6-7, and type
                // 02 carries 4 bytes in bytes 6-9. A long holds the result so values above 2^31
                // stay positive; for example 00 01 00 00 gives 65536. Any other type keeps 0.
                if ("00".equals(hex[5]) || "01".equals(hex[5]) || "03".equals(hex[5]) || "04".equals(hex[5])) {
                    value =Long.valueOf( hex[6] + hex[7], 16);
                }
                if ("02".equals(hex[5])) {
                    value = Long.valueOf( hex[6] + hex[7]+hex[8] + hex[9], 16);
                }
                behaviorStatus.setValue(value);
            }
            Log.d(TAG, "dataBackTransform: "+behaviorStatus.toString());
            return behaviorStatus;
        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
}
