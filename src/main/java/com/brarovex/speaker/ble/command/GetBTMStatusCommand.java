/*
 * Parses a status reply only when it starts AA with 01 at byte 3 and 15 at byte 4, copying byte 5
 * as hex text into a BTMStatus; any other frame gives null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.BTMStatus;

public enum GetBTMStatusCommand implements AbstractCommand<BTMStatus> {

    INSTANCE;
    private static final String TAG = GetBTMStatusCommand.class.getSimpleName();
    private static final String GET_BTM_STATUS_COMMAND = "00";

    @Override
    public BTMStatus dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "01".equals(hex[3]) && "15".equals(hex[4])) {
            Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
            BTMStatus btmStatus = new BTMStatus();
            // Because byte 4 was required to be 15, the type set here is always 21.
            btmStatus.setType(Integer.valueOf(hex[4], 16));
            btmStatus.setLinkedDataBase(hex[5]);
            return btmStatus;
        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return GET_BTM_STATUS_COMMAND;
    }
}
