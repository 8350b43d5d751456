/*
 * Decodes a battery reply frame (AA, with 87 at byte 3): byte 4 is the status, bytes 5 and 6 a
 * big-endian voltage and byte 7 the level; other frames give null.
 */
package com.brarovex.speaker.ble.command;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.Battery;

public enum  BatteryCommand implements AbstractCommand<Battery> {
    INSTANCE;

    private static final String BATTERY_COMMAND = "E9 00";

    @Override
    public Battery dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex =  hexString.split(" ");
        if("AA".equals(hex[0]) && "87".equals(hex[3])){
            Battery battery = new Battery();
            battery.setStatus(Integer.parseInt(hex[4],16));
            battery.setLevel(Integer.parseInt(hex[7],16));
            // The two hex bytes are joined before parsing, so 0F and A0 become 0FA0, which is
            // 4000.
            battery.setVoltage(Integer.parseInt(hex[5]+hex[6],16));
            return battery;
        }else{
            return null;
        }
    }

    @Override
    public String getCommand() {
        return BATTERY_COMMAND;
    }
}
