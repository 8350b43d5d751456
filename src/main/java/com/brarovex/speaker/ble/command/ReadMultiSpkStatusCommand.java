/*
 * Reports from the "2B 00" reply whether multi-speaker status counts as active. After the AA and
 * 33 header check, byte 4 values 1 to 3 or 5 give true, as does 7 when byte 5 is 3. Every other
 * value gives false, and a wrong header gives null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;

public enum ReadMultiSpkStatusCommand implements AbstractCommand<Boolean> {
    INSTANCE;
    private final static String READ_MULTI_SPK_STATUS_COMMAND = "2B 00";

    @Override
    public String getCommand() {
        return READ_MULTI_SPK_STATUS_COMMAND;
    }

    @Override
    public Boolean dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"33".equals(hex[3])) {
            return null;
        }
        // Java bytes are signed, so values 0x80 and above read as negative and fall through to
        // false. For example, 07 03 gives true while 07 01 gives false.
        if (data[4] > 0 && data[4] <= 3){
            Log.d("ReadMultiSpkStatusCommand", "dataBackTransform: true");
            return true;
        } else if (data[4] == 5){
            Log.d("ReadMultiSpkStatusCommand", "dataBackTransform: true");
            return true;
        } else if (data[4] == 7 && data[5]== 3){
            Log.d("ReadMultiSpkStatusCommand", "dataBackTransform: true");
            return true;
        }
        else {

            Log.d("ReadMultiSpkStatusCommand", "dataBackTransform: false");
            return false;
        }
    }
}
