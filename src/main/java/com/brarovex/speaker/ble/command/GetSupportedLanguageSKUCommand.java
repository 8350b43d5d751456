/*
 * Decodes the supported-language list (AA reply with 92 at byte 3): byte 4 holds the count, and
 * each of the next count bytes holds one language code, kept as hex text. Other frames give null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.SupportedLanguageSKUResult;

import java.util.ArrayList;
import java.util.List;

public enum GetSupportedLanguageSKUCommand implements AbstractCommand<SupportedLanguageSKUResult> {

    INSTANCE;

    private static final String Get_SUPPORTED_Language_SKU_COMMAND = "FA 00";

    @Override
    public SupportedLanguageSKUResult dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "92".equals(hex[3])) {
            Log.d("SupportedLanguageSKUResult", "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
            SupportedLanguageSKUResult supportedLanguageSKUResult = new SupportedLanguageSKUResult();
            int LanguageNumber = Integer.valueOf(hex[4], 16);
            supportedLanguageSKUResult.setResultNumber(LanguageNumber);
            List<String> languageCode = new ArrayList<>(LanguageNumber);
            // The frame must hold 5 + count bytes, or indexing hex throws. For example 03 01 05 07
            // from byte 4 gives count 3 and codes "01", "05", "07"; a count of 0 gives an empty
            // list.
            for (int i = 0; i < LanguageNumber; i++) {
                languageCode.add(hex[5 + i]);
            }
            supportedLanguageSKUResult.setSupportedLanguages(languageCode);


            return supportedLanguageSKUResult;

        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return Get_SUPPORTED_Language_SKU_COMMAND;
    }
}
