/*
 * Holds the fields parsed from one speaker's scan advertisement, plus the list of speakers grouped
 * with it. ScanResultProcessUtil fills it through the setters; prepareListData then uses deviceId
 * as the map key and groupAddress to find a member's main speaker, adding members through
 * updateGroupInfo. Several values have setters but no getter here, so they are only stored.
 */
package com.brarovex.speaker.trevolo.models;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * One speaker seen in a scan, parsed from its advertisement (see ScanResultProcessUtil.addSpeaker).
 * A main speaker's group info holds the speakers of its group, itself included.
 */
public class BLESpeaker {
    /**
     * The key in the scan map and the identity updateGroupInfo compares: a hex string from the
     * advertisement, or the Bluetooth address.
     */
    private String deviceId;
    private String name;
    private BluetoothDevice btDevice;
    private int rssi;
    /**
     * Empty by default; for a member it equals the main speaker's deviceId, so a map lookup on it
     * finds that speaker.
     */
    private String groupAddress = "";
    /**
     * Adjusted role, compared against 0, 1, 5, 7, 8 and 99 when the display list is built.
     */
    private int groupStatus;
    private byte featureValue;
    private int beaconCategory;
    private int batteryValue;
    private byte[] mAddress;
    /**
     * Final and created with the object, so the list getGroupInfo hands out is the same one
     * updateGroupInfo changes.
     */
    private final List<BLESpeaker> groupInfo = new ArrayList<>();

    public BLESpeaker() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getGroupAddress() {
        return groupAddress;
    }

    public void setGroupAddress(String groupAddress) {
        this.groupAddress = groupAddress;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public void setFeatureValue(byte featureValue) {
        this.featureValue = featureValue;
    }

    public void setBeaconCategory(int beaconCategory) {
        this.beaconCategory = beaconCategory;
    }

    public void setBatteryValue(int batteryValue) {
        this.batteryValue = batteryValue;
    }

    public void setmAddress(byte[] mAddress) {
        this.mAddress = mAddress;
    }

    /**
     * Never null; empty until updateGroupInfo is called.
     */
    public List<BLESpeaker> getGroupInfo() {
        return groupInfo;
    }

    /**
     * Adds the speaker to the group, or replaces the member with the same device id in its place,
     * so repeated calls with the same speaker never grow the group.
     */
    public void updateGroupInfo(BLESpeaker speaker) {
        for (int i = 0; i < groupInfo.size(); i++) {
            // Compares by device id, not by object, so a fresh object for a known speaker takes
            // the old one's place. Example: group [A, B] updated with a new B becomes [A, new B]
            // in the same order.
            if (groupInfo.get(i).getDeviceId().equals(speaker.getDeviceId())) {
                groupInfo.set(i, speaker);
                return;
            }
        }
        groupInfo.add(speaker);
    }
}
