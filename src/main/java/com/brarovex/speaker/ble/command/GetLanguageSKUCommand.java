/*
 * Decodes the language SKU reply (AA with 91 at byte 3) by passing bytes 4 and 5 as hex text to
 * LanguageSKU in that order; other frames give null.
 */
package com.brarovex.speaker.ble.command;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.LanguageSKU;

public enum GetLanguageSKUCommand implements AbstractCommand<LanguageSKU> {

    INSTANCE;

    private static final String Get_Language_SKU_COMMAND = "F9 00";

    @Override
    public LanguageSKU dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "91".equals(hex[3])) {
            // Each value stays two-character hex text such as "01", not a number.
            return new LanguageSKU(hex[4], hex[5]);

        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return Get_Language_SKU_COMMAND;
    }
}
