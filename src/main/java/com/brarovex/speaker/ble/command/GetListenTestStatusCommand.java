/*
 * Reads the listening-test status from an AA reply with 8E at byte 3, returning byte 4 as hex
 * text; any other frame gives null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;

public enum GetListenTestStatusCommand implements AbstractCommand<String> {

    INSTANCE;
    private static final String TAG = GetListenTestStatusCommand.class.getSimpleName();
    private static final String LISTEN_TEST_COMMAND = "F4 00";
    /**
     * Values the result of dataBackTransform can be compared with; a byte outside these three is
     * still returned as it is.
     */
    public static final String ON = "01";
    public static final String OFF = "00";
    public static final String DISALLOW = "02";


    @Override
    public String dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "8E".equals(hex[3])) {

            Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
            return hex[4];
        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return LISTEN_TEST_COMMAND;
    }
}
