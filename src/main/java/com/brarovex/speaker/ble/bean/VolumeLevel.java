/*
 * Serializable holder for one volume reply: the speaker's minimum, maximum and current level. The
 * setters store values as given, with no check that current lies between min and max.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class VolumeLevel implements Serializable {
    private int minValue;
    private int maxValue;
    private int currentValue;

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * Prints all three, e.g. VolumeLevel{minValue=0, maxValue=30, currentValue=12}.
     */
    @Override
    public String toString() {
        return "VolumeLevel{" +
                "minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", currentValue=" + currentValue +
                '}';
    }
}
