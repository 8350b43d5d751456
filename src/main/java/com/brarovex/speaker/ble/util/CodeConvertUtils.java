/*
 * Turns dotted version strings into plain digit strings or longs, padding each part after the
 * first to a fixed width.
 */
package com.brarovex.speaker.ble.util;

public class CodeConvertUtils {

    /**
     * 转换成版本信息
     */
    public static String convertVersionCode(String code) {
        String arr[] = code.split("\\.");
        for (int i = 1; i < arr.length; i++) {
            if (arr[i].length() == 1) {
                arr[i] = "0" + arr[i];
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            stringBuffer.append(arr[i]);
        }
        String padding = "";
        //不足9位时末尾补0
        if (stringBuffer.length() < 9) {
            for (int i = 0; i < 9 - stringBuffer.length(); i++) {
                padding += "0";
            }
        }
        stringBuffer.append(padding);
        return stringBuffer.toString();
    }

    public static Long getVersionCode(String version) {
        String[] arr = version.split("\\.");
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append(arr[0]);
        for (int i = 1; i < arr.length; i++) {
            System.out.println(arr[i]);
            stringBuffer.append(String.format("%03d", Integer.valueOf(arr[i])));
        }

        return Long.valueOf(stringBuffer.toString());
    }
}
