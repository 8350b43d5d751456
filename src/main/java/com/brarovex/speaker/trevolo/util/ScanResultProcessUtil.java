/*
 * Works in two steps: addSpeaker decodes one scan result's service data into a BLESpeaker with a
 * device id, and getShowSpeakerList, through prepareListData, turns a map of such speakers into
 * display entries. The map is shared between the steps and changed in place: prepareListData fills
 * each main speaker's group info from the members whose group address points to it, and stores the
 * main speaker back under its device id. Members stay in the map but get no entry of their own,
 * and the returned list is ordered by group size.
 */
package com.brarovex.speaker.trevolo.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.Log;

import com.brarovex.speaker.trevolo.models.BLESpeaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Turns scan records into BLESpeaker objects and builds the list of speakers to show, with the
 * members of a group merged into their main speaker.
 */
public class ScanResultProcessUtil {
    private static final String TAG = ScanResultProcessUtil.class.getSimpleName();

    /**
     * Parses one scan record into a BLESpeaker. Never null, and the device id is never null.
     */
    public static BLESpeaker addSpeaker(BluetoothDevice btDevice, ScanRecord scanRecord, int rssi)

    {
        // Starting at 20 bytes keeps advData non-null when the record has no service data; then
        // isValidMCHPSpeaker stays false and the address branch is taken.
        byte[] advData = new byte[20];

        // scanRecord must not be null; toString is called on it before anything else.
        Log.d(TAG, "SCAN RECORD:" + scanRecord.toString());

        // Set once any service data UUID matches and never cleared inside the loop.
        boolean isValidMCHPSpeaker = false;
        // advData ends up holding the value of the last service data entry iterated, whichever
        // UUID it belongs to. The length checks below apply to that value.
        for (Map.Entry<ParcelUuid, byte[]> entry : scanRecord.getServiceData().entrySet()) {
            ParcelUuid key = entry.getKey();
            advData = entry.getValue();
            StringBuilder sb = new StringBuilder();
            // Builds a spaced hex dump for the log only, for example bytes 0x05 0x00 give "05 00
            // ".
            for (byte b : advData)
                sb.append(String.format("%02X ", b));

            Log.d(TAG, "HEX VALUE " + sb.toString());
            // The UUID is matched on the prefix of its string form. One matching entry is enough
            // to accept the advertisement.
            if (key.toString().startsWith("0000feda")) {
                // A non-matching entry after a matching one leaves the flag set but still replaces
                // advData.
                isValidMCHPSpeaker = true;
            }
        }
        //Check if it is our BLE speaker from the UUID

        if (!isValidMCHPSpeaker) {
            // Logging only; the method still returns a speaker built from the Bluetooth address.
            Log.d(TAG, "Its not MCHP Speaker");
        }

        // One object is filled by whichever branch runs, and its name is set again at the end.
        BLESpeaker newOne = new BLESpeaker();
        // Two byte service data produces a speaker keyed by its Bluetooth address, with no group,
        // status 0, feature value 4 and category 2. So do lengths other than 12 and 17 and an
        // advertisement without the feda service data, so the result is never null.
        if (!isValidMCHPSpeaker || (advData.length != 12 && advData.length != 17)) {
            // This branch leaves battery value and mAddress unset, so they keep 0 and null.
            newOne.setDeviceId(btDevice.getAddress());
            newOne.setName(btDevice.getName());
            newOne.setBtDevice(btDevice);
            newOne.setRssi(rssi);
            newOne.setGroupAddress("");
            newOne.setGroupStatus(0);
            newOne.setFeatureValue((byte) 4);
            newOne.setBeaconCategory(2);
        } else if (advData.length == 12 || advData.length == 17) {
            // Service data: [0] battery, [1] BTM status, [2] multi-speaker role, [3] multi-speaker state, then device id and group id
            int batteryValue;
            int btmStatus;
            int multiSpkRole;
            int multiSpkState;
            int groupStatus = 99;
            // Byte 0 maps to levels: 0 to 0, 1 to 3 to 1, 4 to 6 to 2, 7 to 9 to 3, 0x0a and 0x0b
            // to 4, and 0x0c to 5. Any other value gives 99. For example, 0x05 gives 2.
            if (advData[0] == 0x00)
                batteryValue = 0;
            else if (advData[0] == 0x01 || advData[0] == 0x02 || advData[0] == 0x03)
                batteryValue = 1;
            else if (advData[0] == 0x04 || advData[0] == 0x05 || advData[0] == 0x06)
                batteryValue = 2;
            else if (advData[0] == 0x07 || advData[0] == 0x08 || advData[0] == 0x09)
                batteryValue = 3;
            else if (advData[0] == 0x0a || advData[0] == 0x0b)
                batteryValue = 4;
            else if (advData[0] == 0x0c)
                batteryValue = 5;
            else
                batteryValue = 99;
            // All listed constants are below 0x80, so a byte with its top bit set, which Java
            // reads as negative, always gives 99.
            Log.d(TAG, "battery Level=" + batteryValue);
            // Values 0 to 6 are kept as they are. Anything else becomes 99.
            if (advData[1] == 0x00)
                btmStatus = 0;
            else if (advData[1] == 0x01)
                btmStatus = 1;
            else if (advData[1] == 0x02)
                btmStatus = 2;
            else if (advData[1] == 0x03)
                btmStatus = 3;
            else if (advData[1] == 0x04)
                btmStatus = 4;
            else if (advData[1] == 0x05)
                btmStatus = 5;
            else if (advData[1] == 0x06)
                btmStatus = 6;
            else
                btmStatus = 99;
            Log.d(TAG, "BTM Status=" + btmStatus);
            // 0, 1, 4, 5 and 6 are kept and 0x07 becomes 5. Every other value, 2 and 3 included,
            // becomes 99.
            if (advData[2] == 0x00)
                multiSpkRole = 0;
            else if (advData[2] == 0x01)
                multiSpkRole = 1;
            else if (advData[2] == 0x04)
                multiSpkRole = 4;
            else if (advData[2] == 0x05)
                multiSpkRole = 5;
            else if (advData[2] == 0x06)
                multiSpkRole = 6;
            else if (advData[2] == 0x07)
                multiSpkRole = 5;
            else
                multiSpkRole = 99;
            // Logged before the 8 and 7 adjustments below, so the log shows the unadjusted role.
            Log.d(TAG, "Multi-SPK Role=" + Constants.getSpeakerTypeString(multiSpkRole));

            // Only 0, 1, 2, 3 and 9 are kept. Anything else becomes 99.
            if (advData[3] == 0x00)
                multiSpkState = 0;
            else if (advData[3] == 0x01)
                multiSpkState = 1;
            else if (advData[3] == 0x02)
                multiSpkState = 2;
            else if (advData[3] == 0x03)
                multiSpkState = 3;
            else if (advData[3] == 0x09)
                multiSpkState = 9;
            else
                multiSpkState = 99;
            // The state only decides the two adjustments below; the speaker keeps the role.
            Log.d(TAG, "Multi-SPK state=" + Constants.getMultiSPKstate(multiSpkState));
            // Role 0 with state 2 becomes status 8, and role 5 with state 9 becomes status 7. Raw
            // role 0x07 already maps to 5, so it takes part here too. Both derived values are
            // among the statuses prepareListData lists.
            if ((multiSpkRole == 0) && (multiSpkState == 2))
                multiSpkRole = 8;
            // The two tests cannot both apply, since the first needs role 0 and this one role 5.
            // Example: raw role 0x07 with state 0x09 gives role 5, then status 7.
            if ((multiSpkRole == 5) && (multiSpkState == 9))
                multiSpkRole = 7;
            // groupStatus starts at 99, but in this branch it is always overwritten with the
            // adjusted role.
            groupStatus = multiSpkRole;


            // Device and group ids use the same formatting, so a member's group id equals its main
            // speaker's device id string when the bytes match; prepareListData finds the main
            // speaker by that map lookup.
            StringBuilder deviceID = new StringBuilder();
            StringBuilder groupID = new StringBuilder();
            // The 12 byte layout has the device id in bytes 4 to 7 and the group id in bytes 8 to
            // 11. The 17 byte layout has the device id in bytes 4 to 9, the group id in bytes 10
            // to 15 and the feature value in byte 16.
            if (advData.length == 12) {

                // Each byte becomes two upper case hex digits, with negative bytes printed
                // unsigned. For example, 0x1A 0x2B 0xC3 0x4D gives "1A2BC34D".
                deviceID.append(String.format("%02X", advData[4]));
                deviceID.append(String.format("%02X", advData[5]));
                deviceID.append(String.format("%02X", advData[6]));
                deviceID.append(String.format("%02X", advData[7]));

                // An id made only of zero bytes is replaced by "UNKNOWN_" plus the device address,
                // so each such speaker still gets its own key in mSpeakers.
                if (deviceID.toString().equals("00000000")) {
                    // Replacing the whole length clears the hex digits before the prefix goes in,
                    // giving "UNKNOWN_" followed by the address string.
                    deviceID.replace(0, deviceID.length(), "UNKNOWN_");
                    deviceID.append(btDevice.getAddress());
                }
                Log.d(TAG, "Device Id=" + deviceID.toString());

                // A group id of all zero bytes is kept as "00000000"; it matches no renamed zero
                // device id.
                groupID.append(String.format("%02X", advData[8]));
                groupID.append(String.format("%02X", advData[9]));
                groupID.append(String.format("%02X", advData[10]));
                groupID.append(String.format("%02X", advData[11]));
                Log.d(TAG, "Group Id=" + groupID.toString());

                // Feature value 5 and category 0 mark the 12 byte layout; the 17 byte layout reads
                // its feature value from the data.
                newOne.setFeatureValue((byte) 5);
                newOne.setBeaconCategory(0);
            } else if (advData.length == 17) {

                deviceID.append(String.format("%02X", advData[4]));
                deviceID.append(String.format("%02X", advData[5]));
                deviceID.append(String.format("%02X", advData[6]));
                deviceID.append(String.format("%02X", advData[7]));
                deviceID.append(String.format("%02X", advData[8]));
                deviceID.append(String.format("%02X", advData[9]));
                // Twelve zero digits, the six-byte form of the check above.
                if (deviceID.toString().equals("000000000000")) {
                    deviceID.replace(0, deviceID.length(), "UNKNOWN_");
                    deviceID.append(btDevice.getAddress());
                }
                Log.d(TAG, "Device Id=" + deviceID.toString());

                groupID.append(String.format("%02X", advData[10]));
                groupID.append(String.format("%02X", advData[11]));
                groupID.append(String.format("%02X", advData[12]));
                groupID.append(String.format("%02X", advData[13]));
                groupID.append(String.format("%02X", advData[14]));
                groupID.append(String.format("%02X", advData[15]));
                Log.d(TAG, "Group Id=" + groupID.toString());
                // The raw device id bytes are kept alongside their hex string form.
                newOne.setmAddress(new byte[]{advData[4], advData[5], advData[6], advData[7], advData[8], advData[9]});

                newOne.setFeatureValue(advData[16]);
                // Category 1 marks the 17 byte layout, 0 the 12 byte one and 2 the address
                // fallback.
                newOne.setBeaconCategory(1);
            }
            // deviceID now holds 8 or 12 hex digits, or "UNKNOWN_" plus the address.
            newOne.setDeviceId(deviceID.toString());
            newOne.setName(btDevice.getName());
            newOne.setBtDevice(btDevice);
            newOne.setRssi(rssi);
            newOne.setGroupAddress(groupID.toString());
            newOne.setBatteryValue(batteryValue);
            // This is the adjusted role; a role dropped to 99 is still listed later, since
            // prepareListData lists status 99.
            newOne.setGroupStatus(groupStatus);
        }

        // This decides the final name and overrides the names set above. A null device name falls
        // back to the name parsed from the raw advertisement bytes, or to "unknown" if that name
        // is null or empty.
        if (btDevice.getName() == null) {
            // getBytes gives the whole raw record, which BleUtil walks on its own.
            BleAdvertisedData advertisedData = BleUtil.parseAdvertisedData(scanRecord.getBytes());
            if (advertisedData.getName() != null && !advertisedData.getName().equals(""))
                newOne.setName(advertisedData.getName());
            else
                newOne.setName("unknown");
        } else {
            newOne.setName(btDevice.getName());
        }
        return newOne;
    }

    /**
     * Returns a new list of the speakers to show (see prepareListData), largest group first. Runs
     * prepareListData on mSpeakers first; running it again on the same objects does not grow any
     * group.
     */
    public static List<BLESpeaker> getShowSpeakerList(Map<String, BLESpeaker> mSpeakers) {
        List<String> speakerList = new ArrayList<>();
        List<BLESpeaker> bleSpeakerList = new ArrayList<>();
        // prepareListData clears speakerList first and changes the group info of the map's
        // speakers in place.
        prepareListData(mSpeakers, speakerList);
        // speakerList holds keys that prepareListData took from mSpeakers. A speaker with no group
        // info gets itself as its only member.
        for (int i = 0; i < speakerList.size(); i++) {
            // Each key is a device id, and the lookup finds the same object whose group info
            // prepareListData just filled.
            BLESpeaker speaker = mSpeakers.get(speakerList.get(i));
            if (speaker.getGroupInfo().size() == 0)
                speaker.updateGroupInfo(speaker);
            bleSpeakerList.add(speaker);
        }
        // Sorts by group size, largest first. For example, sizes 1, 2 and 1 come out as 2, 1, 1.
        Collections.sort(bleSpeakerList, new Comparator<BLESpeaker>() {
            @Override
            public int compare(final BLESpeaker speaker1, final BLESpeaker speaker2) {
                // The arguments are swapped for descending order; Collections.sort is stable, so
                // equal sizes keep the order of the keys in speakerList.
                return Integer.compare(speaker2.getGroupInfo().size(), speaker1.getGroupInfo().size());
            }
        });
        return bleSpeakerList;
    }

    /**
     * Rebuilds speakerList from mSpeakers and then merges group members into the speaker they
     * point to.
     */
    public static void prepareListData(Map<String, BLESpeaker> mSpeakers, List<String> speakerList) {

        // Cleared so a reused list holds only this pass's entries.
        speakerList.clear();

        Log.d(TAG, "prepareListData");

        // Entries follow the map's own iteration order.
        for (String key : mSpeakers.keySet()) {
            // Values must be non-null; getGroupStatus is called without a check.
            BLESpeaker speaker = mSpeakers.get(key);
            Log.d(TAG, speaker.getName() + " AAstatus=" + Constants.getSpeakerTypeString(speaker.getGroupStatus()));
            // Only statuses 99, 0, 8, 7, 1 and 5 become list entries. Speakers with other statuses
            // stay in mSpeakers and only feed their main device's group info.
            if (speaker.getGroupStatus() == 99
                    || speaker.getGroupStatus() == 0
                    || speaker.getGroupStatus() == 8
                    || speaker.getGroupStatus() == 7
                    || speaker.getGroupStatus() == 1
                    || speaker.getGroupStatus() == 5)
                speakerList.add(speaker.getDeviceId());
        }


        Log.d(TAG, "Sizeof headers =" + speakerList.size());

        // A status 0 speaker builds its group info from itself. Any other speaker is added to the
        // speaker whose device id equals its group address. If that speaker was not seen in this
        // scan, the member adds nothing.
        for (String key : mSpeakers.keySet()) {
            BLESpeaker speaker = mSpeakers.get(key);
            // updateGroupInfo replaces by id, so repeated passes keep the speaker at one entry in
            // its own group.
            if (speaker.getGroupStatus() == 0x00) {
                Log.d(TAG, "Updating groupInfo here for " + speaker.getName());
                speaker.updateGroupInfo(speaker);
                updateSpeaker(mSpeakers, speaker);
            } else {
                // A main speaker whose group address equals its own device id also lands here and
                // adds itself to its own group.
                BLESpeaker maindeviceBLESpeaker = mSpeakers.get(speaker.getGroupAddress());
                if (maindeviceBLESpeaker != null) {
                    // Example: member B whose group address equals A's device id is appended to
                    // A's group, and on a second pass B replaces its old entry in place.
                    maindeviceBLESpeaker.updateGroupInfo(speaker);
                    updateSpeaker(mSpeakers, maindeviceBLESpeaker);
                }
            }
        }

    }

    /**
     * Inserts or replaces by device id. Both branches store the given object.
     */
    private static void updateSpeaker(Map<String, BLESpeaker> mSpeakers, BLESpeaker speaker) {
        String devID = speaker.getDeviceId();
        BLESpeaker existing = mSpeakers.get(devID);
        if (existing == null) {
            mSpeakers.put(devID, speaker);
            Log.d(TAG, "new Speaker1:" + speaker.getName());
        } else {
            mSpeakers.put(devID, speaker);
            Log.d(TAG, "Updating Speaker Info For " + speaker.getName());


        }

    }
}
