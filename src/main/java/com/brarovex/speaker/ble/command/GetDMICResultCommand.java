/*
 * Decodes the DMIC result reply (AA with 85 at byte 3) into a SmartVolume; any other frame gives
 * null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.SmartVolume;

public enum GetDMICResultCommand implements AbstractCommand<SmartVolume> {

    INSTANCE;
    private static final String TAG = GetDMICResultCommand.class.getSimpleName();
    private static final String GET_DMIC_RESULT_COMMAND = "E6 00";

    @Override
    public SmartVolume dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "85".equals(hex[3])) {
            Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
            SmartVolume smartVolume = new SmartVolume();
            // Byte 4 equal to 00 marks success, and only then are bytes 5-6 read as a big-endian
            // value, so 01 F4 gives 500. On failure the value is not set.
            smartVolume.setSuccess(hex[4].equals("00") ? true : false);
            if (smartVolume.isSuccess()) {
                smartVolume.setDMICValue(Integer.parseInt(hex[5] + hex[6], 16));

            }
            return smartVolume;

        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return GET_DMIC_RESULT_COMMAND;
    }
}
