/*
 * Holds one Bluetooth paired device as an address, a name and a common-device flag, with bean
 * accessors and a toString for logging; it is Serializable, so it can be passed whole wherever
 * Java serialization is used.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class BTPairedDevice implements Serializable {
    // 否是常用设备
    private boolean isCommonDevice;
    // 蓝牙配对设备的id
    private String deviceAddress;
    // 蓝牙配对设备的名称
    private String deviceName;

    public boolean isCommonDevice() {
        return isCommonDevice;
    }

    public void setCommonDevice(boolean commonDevice) {
        isCommonDevice = commonDevice;
    }

    @Override
    public String toString() {
        return "BTPairedDevice{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isCommonDevice=" + isCommonDevice +
                '}';
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BTPairedDevice() {
    }

    /**
     * The flag is not a parameter here and keeps its default of false until setCommonDevice is
     * called.
     */
    public BTPairedDevice(String deviceAddress, String deviceName) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }
}
