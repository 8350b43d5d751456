/*
 * Decodes the paired-device reply: a frame starting AA with 8A at byte 3, a device count at byte
 * 4, the connected device's 6-byte MAC, then repeated records of a 6-byte MAC and a 32-byte
 * zero-padded name. getPairedDevice walks those records, trims zero bytes and any trailing partial
 * UTF-8 sequence from each name, and marks the record whose MAC equals the connected MAC. Other
 * frames give null, and a count of zero gives an empty list.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.BTPairedDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public enum BTPairedDeviceCommand implements AbstractCommand<BTPairedDevice> {

    INSTANCE;

    private static final String BT_PAIRED_DEVICE_COMMAND = "EF 00";


    public ArrayList<BTPairedDevice> getPairedDevice(byte[] bytes) {

        String hexString = HexTool.byteArrayToHexStringSpace(bytes);
        String[] hex = hexString.split(" ");
        ArrayList<BTPairedDevice> btmInfo = new ArrayList<>();
        if ("AA".equals(hex[0]) && "8A".equals(hex[3])) {

            Log.d("BTPairedDeviceCommand", "getPairedDevice: " + HexTool.byteArrayToHexStringSpace(bytes));
            int nowIndex = 4;//because useless start byte
            // The count is only tested for zero; how many records are read depends on the frame
            // length, not on this value.
            int deviceNumber = Integer.parseInt(hex[nowIndex], 16);
            if (deviceNumber == 0)
                return btmInfo;
            //連線的MAC
            nowIndex += 1;
            String connectMAC = HexTool.getStringFromAToB(hex, nowIndex, nowIndex + 6);
            nowIndex += 6;
            // Each pass consumes 38 bytes, 6 for the MAC and 32 for the name, and the last two
            // bytes of the frame are never read as a record. The frame must therefore hold whole
            // records up to that bound.
            while (nowIndex < hex.length - 2) {

                //MAC
                BTPairedDevice device = new BTPairedDevice();
                String eachMAC = HexTool.byteArrayToHexString(HexTool.subByte(bytes, nowIndex, 6));
                nowIndex += 6;
                //name
                Log.d("BTPairedDeviceCommand", "getPairedDevice: " + HexTool.byteArrayToHexString(HexTool.subByte(bytes, nowIndex, 32)));
                byte[] nameByte = new byte[32];
                System.arraycopy(bytes, nowIndex, nameByte, 0, 32);

                int beforeDeleteZero = 0;

                // indexZero counts only the run of zero bytes at the end of the name, while
                // beforeDeleteZero in the next loop counts every zero byte in it.
                int indexZero = 0;
                for (int i = 31; i > -1; i--) {
                    if ((nameByte[i] & 0xff) == 0) {
                        indexZero++;
                    } else {
                        break;
                    }
                }

                for (int i = 31; i > -1; i--) {
                    if ((nameByte[i] & 0xff) == 0) {
                        beforeDeleteZero++;
                        nameByte = HexTool.deleteAt(nameByte, i);
                    }
                }


                // If zeros appear inside the name as well as at its end, one more byte is dropped
                // from the end and the UTF-8 trim is skipped. A name whose zeros are all trailing
                // goes through the trim.
                if (beforeDeleteZero > indexZero) {
                    nameByte = HexTool.deleteAt(nameByte, nameByte.length - 1);
                } else {
                    String nameString = HexTool.byteArrayToHexStringSpace(nameByte);
                    String[] nameHex = nameString.split(" ");
                    // The trim is skipped when splitting the name's hex text yields a single empty
                    // element.
                    if (!(nameHex.length == 1 && "".equals(nameHex[0]))) {
                        // drop trailing bytes that do not form a complete UTF-8 sequence
                        int[] nameInt = HexTool.getTemp(nameHex);
                        ArrayList<Integer> incompleteBytes = new ArrayList<>();
                        // incompleteBytes collects the bytes since the run last formed valid UTF-8.
                        // Whatever is left at the end is an incomplete sequence and is cut off. For
                        // example, a name ending in two bytes of a three-byte character loses
                        // those two.
                        for (int i = 0; i < nameInt.length; i++) {
                            incompleteBytes.add(nameInt[i]);
                            if (HexTool.validUtf8(HexTool.listToArray(incompleteBytes)))
                                incompleteBytes.clear();
                        }
                        byte[] newNemByte = new byte[nameByte.length - incompleteBytes.size()];
                        for (int i = 0; i < nameByte.length - incompleteBytes.size(); i++) {
                            newNemByte[i] = nameByte[i];
                        }

                        nameByte = newNemByte;

                    }
                }


                String eachName = new String(nameByte, StandardCharsets.UTF_8);


                nowIndex += 32;
                // The match needs both helpers to render the MAC as identical hex text, since
                // connectMAC comes from the split strings and eachMAC from the raw bytes.
                if (eachMAC.equals(connectMAC)) {
                    device.setCommonDevice(true);
                }
                device.setDeviceAddress(eachMAC);
                device.setDeviceName(eachName);
                btmInfo.add(device);
            }

        } else {
            return null;
        }

        return btmInfo;
    }

    public void getString(byte[] bytes) {
        // The name spans byte 4 up to the second-to-last byte, and the scans below index up to 31,
        // so bytes must be at least 37 long.
        byte[] nameByte = new byte[bytes.length - 5];
        System.arraycopy(bytes, 4, nameByte, 0, nameByte.length);

        int beforeDeleteZero = 0;

        int indexZero = 0;
        for (int i = 31; i > -1; i--) {
            if ((nameByte[i] & 0xff) == 0) {
                indexZero++;
            } else {
                break;
            }
        }

        for (int i = 31; i > -1; i--) {
            if ((nameByte[i] & 0xff) == 0) {
                beforeDeleteZero++;
                nameByte = HexTool.deleteAt(nameByte, i);
            }
        }


        if (beforeDeleteZero > indexZero) {
            nameByte = HexTool.deleteAt(nameByte, nameByte.length - 1);
        }


        String eachName = new String(nameByte, StandardCharsets.UTF_8);
    }

    @Override
    public BTPairedDevice dataBackTransform(byte[] data) {
        return null;
    }

    @Override
    public String getCommand() {
        return BT_PAIRED_DEVICE_COMMAND;
    }
}
