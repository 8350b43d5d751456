/*
 * Decodes an MMI function status reply (AA with 95 at byte 3) into a type code from byte 4 and a
 * status from byte 5; other frames give null. The GET_ constants are query strings kept alongside
 * the parser.
 */
package com.brarovex.speaker.ble.command;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.MMIFunctionStatus;

public enum GetMMIFunctionCommand implements AbstractCommand<MMIFunctionStatus> {

    INSTANCE;
    private static final String ALL_COMMAND = "";
    public static final String GET_AUDIO_TONE_STATUS = "D100";
    public static final String GET_AUTO_POWER_OFF_STATUS = "D101";
    public static final String GET_SOUND_MODE_RESTORATION_STATUS = "D105";

    @Override
    public MMIFunctionStatus dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        // <header><CMD 95><type><value>
        if ("AA".equals(hex[0]) && "95".equals(hex[3])) {
            MMIFunctionStatus status = new MMIFunctionStatus();
            // Both bytes are parsed from hex to int, so 0A becomes 10; compare them with ints, not
            // hex text.
            status.setTypeCode(Integer.valueOf(hex[4], 16));
            status.setStatus(Integer.valueOf(hex[5], 16));

            return status;
        }
        return null;
    }

    @Override
    public String getCommand() {
        return ALL_COMMAND;
    }
}
