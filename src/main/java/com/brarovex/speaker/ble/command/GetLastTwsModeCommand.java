/*
 * Reads the stored TWS mode from an AA reply with 3A at byte 3 and returns byte 4 as two-character
 * hex text, or null for any other frame.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;

public enum GetLastTwsModeCommand implements AbstractCommand<String> {

    INSTANCE;
    /**
     * Mode codes to compare against the result of dataBackTransform; any other byte is returned
     * unchanged.
     */
    public static final String TWS_SINGLE_MODE = "00";
    public static final String TWS_NSPK_MASTER_MODE = "02";
    public static final String TWS_NSPK_SALVE_MODE = "03";
    private static final String TAG = GetLastTwsModeCommand.class.getSimpleName();
    private static final String GET_LAST_TWS_MODE_COMMAND = "34 00";

    @Override
    public String dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "3A".equals(hex[3])) {
            String speakerBeforeMode = hex[4];
            Log.d(TAG, "dataBackTransform:speakerBeforeMode " + speakerBeforeMode);
            return speakerBeforeMode;
        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return GET_LAST_TWS_MODE_COMMAND;
    }
}
