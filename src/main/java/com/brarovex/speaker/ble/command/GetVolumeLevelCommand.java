/*
 * Sends "D6 00" and reads a reply marked by AA at byte 0 and 98 at byte 3 into a VolumeLevel; any
 * other reply gives null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.VolumeLevel;

public enum GetVolumeLevelCommand implements AbstractCommand<VolumeLevel> {
    INSTANCE;

    private static final String TAG = GetVolumeLevelCommand.class.getSimpleName();

    private static final String COMMAND = "D6 00";

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public VolumeLevel dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"98".equals(hex[3])) {
            return null;
        }
        Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexString(data));
        VolumeLevel volumeLevel = new VolumeLevel();
        // Bytes 4, 5 and 6 are single unsigned values in that order, so 00 1E 0A gives min 0, max
        // 30 and current 10.
        volumeLevel.setMinValue(Integer.parseInt(hex[4], 16));
        volumeLevel.setMaxValue(Integer.parseInt(hex[5], 16));
        volumeLevel.setCurrentValue(Integer.parseInt(hex[6], 16));
        return volumeLevel;
    }
}
