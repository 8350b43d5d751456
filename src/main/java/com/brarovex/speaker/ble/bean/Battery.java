/*
 * Serializable holder for one battery reply from the speaker: status, charge level in percent and
 * voltage in millivolts, filled through setters after parsing.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class Battery implements Serializable {
    // 电池状态, 0 for a slave battery reply means no data
    private int status;
    // 电量百分比 0-100
    private int level;
    // 电压 mV
    private int voltage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /**
     * Prints all three fields, e.g. Battery{status=1, level=80, voltage=3900}.
     */
    @Override
    public String toString() {
        return "Battery{" +
                "status=" + status +
                ", level=" + level +
                ", voltage=" + voltage +
                '}';
    }
}
