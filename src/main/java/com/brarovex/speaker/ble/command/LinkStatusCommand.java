/*
 * Answers request "16" with a name string decoded from the reply. dataBackTransform checks AA at
 * byte 0 and 17 at byte 3, requires bytes 4 and 5 to be 00, and rejects one fixed frame. getString
 * then cuts the name bytes out of the frame, removes zero bytes, and trims an unfinished tail
 * before decoding UTF-8.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public enum LinkStatusCommand implements AbstractCommand<String> {
    INSTANCE;
    private String TAG = "LinkStatusCommand";

    /**
     * Copies the unsigned values of the first len - 1 bytes into an int array of size len, so the
     * final element stays 0.
     */
    public static int[] getTemp(byte[] hex,int len) {
        int[] temp = new int[len];
        for (int i = 0; i < len - 1; i++) {
            temp[i] = hex[i]&0xFF;
        }
        return temp;
    }

    private final static String LINK_STATUS_COMMAND = "16";

    @Override
    public String getCommand() {
        return LINK_STATUS_COMMAND;
    }

    @Override
    public String dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"17".equals(hex[3])) {
            return null;
        }
        Log.d("FirstLinkStatusCommand", "dataBackTransform: " + HexTool.byteArrayToHexString(data));
        if (!hex[5].equals("00") || !hex[4].equals("00")) {
            return null;
        }

        // This exact eight-byte frame passes every earlier check, yet it is turned into null here.
        if (HexTool.byteArrayToHexString(data).equals("AA000417000000E5")){
            return null;
        }
        return getString(data);
    }



    public String getString(byte[] data) {
        // Name bytes start at index 6 and leave out the final byte, so a 10-byte frame yields
        // indices 6 to 8. Frames under 7 bytes make the array size negative and throw.
        byte[] nameByte = new byte[data.length - 7];
        System.arraycopy(data, 6, nameByte, 0, data.length - 7);

        int zeroCount = 0;
        int trailingZeroCount = 0;
        // trailingZeroCount counts only the run of zero bytes at the end.
        for (int i = nameByte.length - 1; i > -1; i--) {
            if ((nameByte[i]&0xFF) == 0) {
                trailingZeroCount++;
            } else {
                break;
            }
        }
        // Removes every zero byte wherever it appears; zeroCount counts all of them.
        for (int i = nameByte.length - 1; i > -1; i--) {
            if ((nameByte[i]&0xFF) == 0) {
                zeroCount++;
                // Walking from the end keeps the lower indices still to be visited valid after
                // each deletion shifts the array.
                nameByte = HexTool.deleteAt(nameByte, i);
            }
        }

        // zeroCount > trailingZeroCount means a zero byte sat before the trailing run; the last
        // remaining byte is then dropped and the rest is decoded without the UTF-8 check.
        if (zeroCount>trailingZeroCount){
            nameByte = HexTool.deleteAt(nameByte, nameByte.length - 1);
            return new String(nameByte, StandardCharsets.UTF_8);
        }
        String[] hex = HexTool.byteArrayToHexStringSpace(nameByte).split(" ");

        // Splitting an empty hex string leaves one empty token, which is how a name made only of
        // zero bytes is caught.
        if (hex.length == 1 && "".equals(hex[0])){
            return "";
        }
        // Drop a trailing incomplete UTF-8 sequence
        int[] nameInt = HexTool.getTemp(hex);
        ArrayList<Integer> incompleteBytes = new ArrayList<>();
        // A byte is added to incompleteBytes, and the list is cleared each time HexTool.validUtf8
        // accepts it. What remains after the loop is the tail that was never accepted.
        for (int i = 0; i < nameInt.length; i++) {
            incompleteBytes.add(nameInt[i]);
            if (HexTool.validUtf8(HexTool.listToArray(incompleteBytes))) {
                incompleteBytes.clear();
            }
        }

        // Copies only the prefix before that unaccepted tail.
        byte[] trimmedByte = new byte[nameByte.length - incompleteBytes.size()];
        for (int i = 0; i < nameByte.length - incompleteBytes.size() ; i++) {
            trimmedByte[i] = nameByte[i];
        }

        return new String(trimmedByte, StandardCharsets.UTF_8);

    }

}
