/*
 * Holds smart-volume readings: a success flag, a volume level and two raw measurements that the
 * getters turn into coarse levels. Setters store raw values while getRangeValue and getDMICValue
 * return buckets, so a set followed by a get does not give the same number back.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class SmartVolume implements Serializable {
    private boolean isSuccess;
    private int volumeLevel;
    private int rangeValue;
    private int DMICValue;

    @Override
    public String toString() {
        return "SmartVolume{" +
                "isSuccess=" + isSuccess +
                ", volumeLevel=" + volumeLevel +
                ", rangeValue=" + rangeValue +
                ", DMICValue=" + DMICValue +
                '}';
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public int getRangeValue() {
        int returnRangeLevel;
        // Upper bounds are exclusive: 249 gives 1, 250 gives 2, 600 gives 3, and 1000 or more
        // gives 4; negatives fall into 1.
        if (rangeValue < 250) {
            returnRangeLevel = 1;
        } else if (rangeValue < 500) {
            returnRangeLevel = 2;
        } else if (rangeValue < 1000) {
            returnRangeLevel = 3;
        } else {
            returnRangeLevel = 4;
        }
        return returnRangeLevel;
    }

    public void setRangeValue(int rangeValue) {
        this.rangeValue = rangeValue;
    }

    public int getDMICValue() {
        int returnDMICLevel;
        // Three levels: 59 gives 0, 60 to 84 give 1, and 85 and above give 2.
        if (DMICValue < 60) {
            returnDMICLevel = 0;
        } else if (DMICValue < 85) {
            returnDMICLevel = 1;
        } else {
            returnDMICLevel = 2;
        }
        return returnDMICLevel;
    }

    /**
     * Returns the unbucketed DMICValue; range has no such getter, though toString prints both raw
     * fields.
     */
    public int getRealDMICValue() {

        return DMICValue;
    }

    public void setDMICValue(int DMICValue) {
        this.DMICValue = DMICValue;
    }

    public SmartVolume() {
    }

    public SmartVolume(boolean isSuccess, int volumeLevel, int rangeValue, int DMICValue) {
        this.isSuccess = isSuccess;
        this.volumeLevel = volumeLevel;
        this.rangeValue = rangeValue;
        this.DMICValue = DMICValue;
    }
}
