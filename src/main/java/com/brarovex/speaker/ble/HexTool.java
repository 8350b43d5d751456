/*
 * Converts between byte arrays and uppercase hex text, cuts out parts of arrays and strings, and
 * checks int sequences for UTF-8 byte structure. All methods are static and keep no state between
 * calls. byteArrayToHexStringSpace chains hex encoding with getFileAddSpace. getTemp turns hex
 * strings into ints in the form validUtf8 takes.
 */
package com.brarovex.speaker.ble;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class HexTool {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * byte[]转16进制字符串
     *
     * @param data 源数据
     * @return 16进制字符串
     */
    public static String byteArrayToHexString(byte[] data) {
        // Two characters per byte, high nibble first. Byte 0xA5 (-91) masks to 165, so 165>>>4=10
        // gives 'A' and 165&0x0F=5 gives '5'.
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * @param hex
     * @return 2个16进制的字符串合成一个为一个字符
     * (例：16进制字符串8E或8b转为一个字符形式)
     */
    public static byte[] hexString2Bytes(String hex) {

        // Null, empty and odd-length input all return null instead of an array.
        if ((hex == null) || hex.equals("")) {
            return null;
        } else if (hex.length() % 2 != 0) {
            return null;
        } else {
            hex = hex.toUpperCase();// 字符全部转化为大写
            int len = hex.length() / 2;
            byte[] b = new byte[len];// 储存
            char[] hc = hex.toCharArray();// 把字符串转化为字符数组便于转化为字节
            for (int i = 0; i < len; i++) {
                int p = 2 * i;// 取第i组的起点
                // Each pair packs into one byte. "8b" is uppercased to "8B", giving 8<<4|11=139,
                // which is stored as -117. A character outside 0-9 and A-F maps to -1, so "G5"
                // yields (-1<<4)|5=-11, stored as 0xF5.
                b[i] = (byte) (charToByte(hc[p]) << 4 | charToByte(hc[p + 1])); // 将两个16进制的c合成一个b 00-ff
            }
            return b;
        }
    }

    /**
     * @param c
     * @return 返回ascii码值（将字符变成16进制的ascii码）
     * (例：一个字符8、F、B、1…转为16进制ascii码形式)
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String byteArrayToHexStringSpace(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return getFileAddSpace(new String(hexChars));
    }

    /**
     * Puts a space after every two characters and drops the trailing space. For "A1B2C" the loop
     * builds "A1 B2 C ", because the odd last character gets no partner, and the result is "A1 B2
     * C".
     */
    public static String getFileAddSpace(String str) {
        if (str.equals("")) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < str.length(); i = i + 2) {
            stringBuffer.append(String.valueOf(str.charAt(i)));
            if ((i + 1) != str.length())
                stringBuffer.append(String.valueOf(str.charAt(i + 1)));
            stringBuffer.append(" ");
        }
        String s = stringBuffer.toString();
        try {
            s.substring(0, s.length() - 1);
        } catch (StringIndexOutOfBoundsException e) {
            Log.d("TAG", "getFileAddSpace: error " + s);
        }
        return s.substring(0, s.length() - 1);
    }

    /**
     * 该方法用于数组中的删除元素
     *
     * @param bytes
     * @param pos     要删除元素的位置
     * @return
     */
    public static byte[] deleteAt(byte[] bytes, int pos) {
        // Returns a copy one element shorter. When pos comes before the last index, the tail is
        // first shifted left inside the caller's own array. For {1,2,3} with pos 0, the input
        // becomes {2,3,3} and the result is {2,3}.
        int size = bytes.length - 1;
        byte[] newarray = new byte[size];
        if (pos == bytes.length - 1) {
            System.arraycopy(bytes, 0, newarray, 0, size);
        } else if (pos < bytes.length - 1) {
            for (int i = pos; i < size; i++) {
                bytes[i] = bytes[i + 1];
            }
            System.arraycopy(bytes, 0, newarray, 0, size);
        }
        return newarray;
    }

    /**
     * 该方法用于拼接数组中从起始位置到终止位置的字符串
     *
     * @param str 字符串数组
     * @param a   截取起始位置
     * @param b   截取终止位置
     * @return
     */
    public static String getStringFromAToB(String[] str, int a, int b) {
        StringBuffer stringBuffer = new StringBuffer();
        // Joins entries from a up to but not including b. If a is not below b, the result is "".
        for (int i = a; i < b; i++) {
            stringBuffer.append(str[i]);
        }
        return stringBuffer.toString();
    }

    public static String getStringFromAToB(byte[] data, int a, int b) {
        // Decodes bytes a through b-1 as UTF-8. If b is less than a, the array size is negative
        // and the call throws.
        byte[] bytes = new byte[b - a];
        System.arraycopy(data, a, bytes, 0, b - a);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 截取byte数组   不改变原数组
     *
     * @param source 原数组
     * @param off    偏差值（索引）
     * @param length 长度
     * @return 截取后的数组
     */
    public static byte[] subByte(byte[] source, int off, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, off, result, 0, length);
        return result;
    }

    /**
     * list转换为int数组
     *
     * @param list list
     * @return int[]
     */
    public static int[] listToArray(final ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).intValue();
        }
        return array;
    }

    //分解
    public static int[] getTemp(String[] character) {
        int[] ints = new int[character.length];
        for (int i = 0; i < character.length; i++) {
            // Each entry is read as base 16, so "E4" becomes 228. Text that is not hex throws
            // NumberFormatException.
            ints[i] = Integer.valueOf(character[i], 16);
        }
        return ints;
    }

    /**
     * 判断输入的是否是标准utf8
     *
     * @param data 数据
     * @return 是否正确
     */
    public static boolean validUtf8(int[] data) {
        // Number of continuation bytes still expected in the current sequence.
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // Keeps only the low 8 bits as binary text and left-pads shorter strings. For example,
            // 5 gives "101", which becomes "00000101". Values above 255, and negative ints with
            // their 32-bit strings, are cut to their low byte.
            String str = Integer.toBinaryString(data[i]);
            if (str.length() >= 8) {
                str = str.substring(str.length() - 8);
            } else {
                str = "00000000".substring(str.length() % 8) + str;
            }
            if (count == 0) {
                // Leading 1 bits give the sequence length. 0xE4 is 11100100, so count becomes 3;
                // after the decrement below, two continuation bytes are expected.
                for (int j = 0; j < str.length(); j++) {
                    if (str.charAt(j) == '0') {
                        break;
                    } else {
                        count++;
                    }
                }
                if (count == 0) {
                    continue;
                } else if (count > 4 || count == 1) {
                    return false;
                }
            } else {
                // Continuation bytes must begin with the bits 10.
                if (str.charAt(0) != '1' || str.charAt(1) != '0') {
                    return false;
                }
            }
            count--;
        }
        // A nonzero count means the input ended inside a sequence; for example, {0xE4, 0x80}
        // leaves one byte still expected.
        return count == 0;
    }

}
