/*
 * Sends "F0 00" and turns a reply with AA at byte 0 and 8B at byte 3 into a LearnMode holding byte
 * 4 as an unsigned number; other replies yield null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.LearnMode;

public enum LearnModeCommand implements AbstractCommand<LearnMode> {
    INSTANCE;
    private static final String TAG = LearnModeCommand.class.getSimpleName();
    private final static String Learn_MODE_COMMAND = "F0 00";

    @Override
    public String getCommand() {
        return Learn_MODE_COMMAND;
    }

    @Override
    public LearnMode dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"8B".equals(hex[3])) {
            return null;
        }
        Log.d(TAG, "dataBackTransform: LearnMode" + Integer.parseInt(hex[4], 16));
        // Byte 4 of 01 produces a LearnMode of 1.
        return new LearnMode(Integer.parseInt(hex[4], 16));
    }
}
