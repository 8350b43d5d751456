/*
 * Formats an int as lowercase hex with an even digit count, so 10 becomes "0a".
 */
package com.brarovex.speaker.ble.util;

public class NumberUtils {
    public static String intToHexString(int value) {
        String hexString = Integer.toHexString(value);
        int len = hexString.length();
        if (len % 2 == 1) {
            hexString = "0" + hexString;
        }
        return hexString;
    }
}
