/*
 * Builds payload strings for command "ED". setSpecifiedDevice and changeDeviceName each start with
 * their type code and the address, then append their own field. dataBackTransform always returns
 * null, so no reply is parsed here.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.BTPairedDevice;

import java.nio.charset.StandardCharsets;

public enum SetBTPairedListCommand implements AbstractCommand<String> {
    INSTANCE;

    private static final String Set_BT_Paired_List = "ED";
    private static final String TYPE_SET_SPECIFIED_DEVICE = "00";
    private static final String TYPE_CHANGE_NAME = "01";



    @Override
    public String getCommand() {
        return Set_BT_Paired_List;
    }

    @Override
    public String dataBackTransform(byte[] data) {
        return null;
    }

    public static String setSpecifiedDevice(BTPairedDevice btPairedDevice) {
        // The flag is 01 when the device is not common and 00 when it is.
        String spec = !btPairedDevice.isCommonDevice() ?
                "01" : "00";
        // The address is concatenated as given, so its hex form must already match what the device
        // expects.
        return TYPE_SET_SPECIFIED_DEVICE + btPairedDevice.getDeviceAddress() + spec;
    }


    public static String changeDeviceName(String btAddress, String deviceName) {
        // The name is UTF-8 encoded and then hex-encoded, so "Hi" becomes "4869". The payload is
        // then "01" + address + "4869" + "00", with the closing 00 ending the name.
        String hexDeviceName = HexTool.byteArrayToHexString(deviceName.getBytes(StandardCharsets.UTF_8));
        Log.d("SetBTPairedListCommand", "changeDeviceName: " + hexDeviceName);
        return TYPE_CHANGE_NAME + btAddress + hexDeviceName + "00";
    }

}
