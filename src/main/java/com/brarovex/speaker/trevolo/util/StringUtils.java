/*
 * Tests text against the CJK ideograph range U+4E00 to U+9FA5; null input returns false.
 */
package com.brarovex.speaker.trevolo.util;

import java.util.regex.Pattern;

public class StringUtils {
    /**
     * matches needs the whole string in range and + rejects empty text, while the find below
     * accepts one such character anywhere.
     */
    public static boolean isAllChinese(String text) {
        if (text == null) {
            return false;
        }
        return Pattern.compile("[\\u4E00-\\u9FA5]+")
                .matcher(text)
                .matches();
    }

    public static boolean isContainsChinese(String text) {
        if (text == null) {
            return false;
        }
        return Pattern.compile("[\\u4E00-\\u9FA5]")
                .matcher(text)
                .find();
    }
}
