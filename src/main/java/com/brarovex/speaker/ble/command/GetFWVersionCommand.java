/*
 * Decodes device-information replies (AA with 82 at byte 3) into a new TreDeviceInfo. Byte 4
 * selects the single field that is filled, and bytes from 5 on hold its value. type lists the six
 * selector codes in numeric order. Other frames give null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.TreDeviceInfo;

import java.util.Locale;

public enum GetFWVersionCommand implements AbstractCommand<TreDeviceInfo> {

    INSTANCE;
    private static final String TAG = GetFWVersionCommand.class.getSimpleName();
    private static final String GET_FW_VERSION_COMMAND = "E3";
    private static final String MODEL_NAME = "00";
    private static final String HW_STAGE = "01";
    private static final String MCU_BOOT_VERSION = "02";
    private static final String MCU_FW_VERSION = "03";
    private static final String BT_FW_VERSION = "04";
    private static final String VOICE_COMMAND_IC_FW_VERSION = "05";
    public String[] type = new String[]{MODEL_NAME, HW_STAGE, MCU_BOOT_VERSION, MCU_FW_VERSION, BT_FW_VERSION, VOICE_COMMAND_IC_FW_VERSION};

    @Override
    public TreDeviceInfo dataBackTransform(byte[] data) {
        String hexString = HexTool.byteArrayToHexStringSpace(data);
        String[] hex = hexString.split(" ");
        if ("AA".equals(hex[0]) && "82".equals(hex[3])) {
            Log.d(TAG, "dataBackTransform: String" + HexTool.byteArrayToHexStringSpace(data));
            TreDeviceInfo treDeviceInfo = new TreDeviceInfo();
            // Selector 01 and any code not listed leave every field unset, so an empty
            // TreDeviceInfo comes back rather than null.
            switch (hex[4]) {
                case MODEL_NAME:
                    // The model name starts at byte 5, with data.length - 1 passed as the end
                    // bound.
                    treDeviceInfo.setModeName(HexTool.getStringFromAToB(data, 5, data.length - 1));
                    break;
                case MCU_BOOT_VERSION:
                    treDeviceInfo.setMCUBootVersion(String.format(Locale.CHINA, "%d.%d.%d.%d", (data[5] & 0xFF), (data[6] & 0xFF), (data[7] & 0xFF), (data[8] & 0xFF)));
                    break;
                case MCU_FW_VERSION:
                    treDeviceInfo.setMCUFWVersion(String.format(Locale.CHINA, "%d.%d.%d.%d", (data[5] & 0xFF), (data[6] & 0xFF), (data[7] & 0xFF), (data[8] & 0xFF)));
                    break;
                case BT_FW_VERSION:
                    // The build number from bytes 9-10 is appended after the trailing dot. The
                    // %02X format and the hex parse cancel out, so 01 2C gives 300, and bytes 01
                    // 00 03 00 01 2C give "1.0.3.0.300".
                    treDeviceInfo.setBTFWVersion(String.format(Locale.CHINA, "%d.%d.%d.%d.", (data[5] & 0xFF), (data[6] & 0xFF), (data[7] & 0xFF), (data[8] & 0xFF))
                            + Integer.valueOf(String.format("%02X", (data[9] & 0xFF) * 256 + (data[10] & 0xFF)), 16));

                    break;
                case VOICE_COMMAND_IC_FW_VERSION:
                    String voiceCommandICFWVersion = String.format(Locale.CHINA, "%d.%d.%d.%d", (data[5] & 0xFF), (data[6] & 0xFF), (data[7] & 0xFF), (data[8] & 0xFF));
                    Log.d("TAG", "dataBackTransform: voiceCommandICFWVersion " + voiceCommandICFWVersion);
                    treDeviceInfo.setVoiceCommandICFWVersion(voiceCommandICFWVersion);
                    break;
                case HW_STAGE:
                    break;
            }
            return treDeviceInfo;
        } else {
            return null;
        }
    }

    @Override
    public String getCommand() {
        return GET_FW_VERSION_COMMAND;
    }
}
