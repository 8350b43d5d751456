/*
 * Parses replies to the "D2" TWS status request into a TwsStatus. A reply must carry AA at byte 0
 * and 96 at byte 3. Byte 4 then selects how the rest is read: a connection state, a Battery for
 * either side, or a two-byte id for either side. The result is null on a wrong header, an unknown
 * selector, or a battery status of 0.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.ble.bean.TwsStatus;

public enum GetTwsStatusCommand implements AbstractCommand<TwsStatus> {
    INSTANCE;

    private static final String TAG = GetTwsStatusCommand.class.getSimpleName();

    private static final String GET_TWS_STATUS="D2";

    public static final String TWS_CONNECTION_STATUS = "00";
    public static final String TWS_MASTER_BATTERY_STATUS = "01";
    public static final String TWS_SLAVE_BATTERY_STATUS = "02";

    public static final String TWS_MASTER_ID = "03";
    public static final String TWS_SALVE_ID = "04";

    @Override
    public String getCommand() {
        return GET_TWS_STATUS;
    }

    @Override
    public TwsStatus dataBackTransform(byte[] data) {
        // Each byte becomes one hex token, compared against uppercase literals such as "AA". A
        // reply shorter than the highest index a branch reads throws
        // ArrayIndexOutOfBoundsException instead of returning null.
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"96".equals(hex[3])) {
            return null;
        }
        final TwsStatus twsStatus = new TwsStatus();
        // The type is stored for every selector, so a caller can tell which branch filled the
        // object.
        twsStatus.setType(Integer.parseInt(hex[4], 16));
        if (hex[4].equals(TWS_CONNECTION_STATUS)) {
            Log.d(TAG, "dataBackTransform: " + HexTool.byteArrayToHexStringSpace(data));
            twsStatus.setTwsStatus(Integer.parseInt(hex[5], 16));
        } else if (hex[4].equals(TWS_MASTER_BATTERY_STATUS) ||
                hex[4].equals(TWS_SLAVE_BATTERY_STATUS)) {
            Battery battery = new Battery();
            battery.setStatus(Integer.parseInt(hex[5], 16));
            // A zero battery status discards the whole reply rather than returning a TwsStatus
            // with an empty battery.
            if (battery.getStatus() == 0) {
                return null;
            }
            battery.setLevel(Integer.parseInt(hex[8], 16));
            // Voltage is big-endian over bytes 6 and 7, so 0F A0 joins to "0FA0" and parses as
            // 4000.
            battery.setVoltage(Integer.parseInt(hex[6] + hex[7], 16));
            twsStatus.setBattery(battery);
        } else if (hex[4].equals(TWS_MASTER_ID) ||
                hex[4].equals(TWS_SALVE_ID)) {
            // The unspaced hex string uses two characters per byte, so characters 10 to 14 are
            // bytes 5 and 6; a reply with 12 34 there gives "1234".
            String deviceName = HexTool.byteArrayToHexString(data).substring(10, 14);
            twsStatus.setTwsDeviceName(deviceName);
        } else {
            return null;
        }
        return twsStatus;
    }
}
