/*
 * Reads the device ID from an AA frame with 97 at byte 3, decoding 21 bytes from byte 4 as UTF-8;
 * other frames give null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;

import java.nio.charset.StandardCharsets;

public enum GetDeviceIDCommand implements AbstractCommand<String> {

    INSTANCE;

    private static final String TAG = GetDeviceIDCommand.class.getSimpleName();
    private static final String COMMAND = "D4 00";

    /**
     * @Description: returns an empty string when the device ID bytes are all 00
     */

    @Override
    public String dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        String deviceID = null;
        if ("AA".equals(hex[0]) && "97".equals(hex[3])) {
            String hexOnly = HexTool.byteArrayToHexString(data);
            Log.d(TAG, "dataBackTransform: " + hexOnly);

            // The bytes are decoded as they are, so any zero padding stays in the string as NUL
            // characters.
            byte[] deviceIDByte = HexTool.subByte(data, 4, 21);
            deviceID = new String(deviceIDByte, StandardCharsets.UTF_8);
            Log.d(TAG, "dataBackTransform: " + deviceID);
            // Characters 8 to 50 of the unspaced hex text are bytes 4 through 24, two characters
            // per byte, matching the decoded span.
            String jumpASCII = hexOnly.substring(8, 50);
            if (jumpASCII.equals("000000000000000000000000000000000000000000")) {
                return "";
            } else {
                return deviceID;
            }
        }
        return null;
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
}
