/*
 * Carries device identification strings: MCU boot and firmware versions, Bluetooth firmware
 * version, voice command IC firmware version and a mode name. They are filled all at once through
 * the five-argument constructor or one at a time with setters, and toString prints all five for
 * logging.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class TreDeviceInfo implements Serializable {
    private String MCUBootVersion;
    private String MCUFWVersion;
    private String BTFWVersion;
    private String voiceCommandICFWVersion;
    /**
     * Held as a String, whereas LearnMode keeps a field of the same name as an int.
     */
    private String modeName;

    @Override
    public String toString() {
        return "TreDeviceInfo{" +
                "MCUBootVersion='" + MCUBootVersion + '\'' +
                ", MCUFWVersion='" + MCUFWVersion + '\'' +
                ", BTFWVersion='" + BTFWVersion + '\'' +
                ", voiceCommandICFWVersion='" + voiceCommandICFWVersion + '\'' +
                ", modeName='" + modeName + '\'' +
                '}';
    }

    public String getVoiceCommandICFWVersion() {
        return voiceCommandICFWVersion;
    }

    public void setVoiceCommandICFWVersion(String voiceCommandICFWVersion) {
        this.voiceCommandICFWVersion = voiceCommandICFWVersion;
    }

    /**
     * All five parameters are Strings, so passing them in the wrong order still compiles; the
     * order is boot, MCU firmware, Bluetooth firmware, voice command IC firmware, mode name.
     */
    public TreDeviceInfo(String MCUBootVersion, String MCUFWVersion, String BTFWVersion, String voiceCommandICFWVersion, String modeName) {
        this.MCUBootVersion = MCUBootVersion;
        this.MCUFWVersion = MCUFWVersion;
        this.BTFWVersion = BTFWVersion;
        this.voiceCommandICFWVersion = voiceCommandICFWVersion;
        this.modeName = modeName;
    }

    public String getMCUBootVersion() {
        return MCUBootVersion;
    }

    public void setMCUBootVersion(String MCUBootVersion) {
        this.MCUBootVersion = MCUBootVersion;
    }

    public String getMCUFWVersion() {
        return MCUFWVersion;
    }

    public void setMCUFWVersion(String MCUFWVersion) {
        this.MCUFWVersion = MCUFWVersion;
    }

    public String getBTFWVersion() {
        return BTFWVersion;
    }

    public void setBTFWVersion(String BTFWVersion) {
        this.BTFWVersion = BTFWVersion;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    /**
     * Leaves every field null, which toString prints as null.
     */
    public TreDeviceInfo() {
    }
}
