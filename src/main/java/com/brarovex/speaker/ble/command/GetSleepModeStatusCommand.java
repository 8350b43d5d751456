/*
 * Decodes sleep-mode status (AA reply with 94 at byte 3): byte 4 is the status and, only when it
 * equals 1, bytes 5-6 give the time left; other frames give null.
 */
package com.brarovex.speaker.ble.command;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.SleepModeStatus;

public enum  GetSleepModeStatusCommand implements AbstractCommand<SleepModeStatus> {

    INSTANCE;
    private static final String GET_SLEEP_MODE_COMMAND = "FD 00";


    @Override
    public SleepModeStatus dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "94".equals(hex[3])) {
            SleepModeStatus sleepModeStatus =new SleepModeStatus();
            sleepModeStatus.setStatus(Integer.valueOf(hex[4],16));
            if(Integer.valueOf(hex[4],16)==1)
                sleepModeStatus.setTimeLeft(Integer.valueOf(hex[5]+hex[6],16));
            return sleepModeStatus;

        }else{
            return null ;
        }
    }

    @Override
    public String getCommand() {
        return GET_SLEEP_MODE_COMMAND;
    }
}
