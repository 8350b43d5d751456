/*
 * Sends "EC 00" and decodes a reply tagged AA at byte 0 and 89 at byte 3 into a SmartVolume. Byte
 * 4 equal to 00 marks success, and only then are bytes 5 to 9 read. A failed reply still returns a
 * SmartVolume, with success false and the other fields left unset.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.SmartVolume;

public enum  MMISmartVolumeCommand implements AbstractCommand<SmartVolume> {
    INSTANCE;
    private static final String TAG = MMISmartVolumeCommand.class.getSimpleName();
    private final static String MMI_SMART_VOLUME_COMMAND = "EC 00";

    @Override
    public String getCommand() {
        return MMI_SMART_VOLUME_COMMAND;
    }

    @Override
    public SmartVolume dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"89".equals(hex[3])) {
            return null;
        }
        Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
        SmartVolume smartVolume = new SmartVolume();
        smartVolume.setSuccess(hex[4].equals("00"));

        if (smartVolume.isSuccess()) {
            smartVolume.setVolumeLevel(Integer.parseInt(hex[5], 16));
            // Range and DMIC values are two-byte big-endian numbers, so 01 2C parses as 300.
            smartVolume.setRangeValue(Integer.parseInt(hex[6] + hex[7], 16));
            smartVolume.setDMICValue(Integer.parseInt(hex[8]+hex[9], 16));
        }
        return smartVolume;
    }

}
