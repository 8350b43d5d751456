/*
 * Carries one TWS status report: a type, a status integer, a Battery value and the name of the TWS
 * paired device. Equality and hashing cover all four fields, with null-tolerant comparison for
 * battery and name.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * TWS状态数据返回的实体
 */
public class TwsStatus implements Serializable {

    /**
     * Five type constants from 0x00 to 0x04; setType does not check its argument against them.
     */
    public static final int TWS_STATUS = 0x00;
    public static final int TWS_MASTER_BATTERY = 0x01;
    public static final int TWS_SALVE_BATTERY = 0x02;
    public static final int TWS_MASTER_ID = 0x03;
    public static final int TWS_SALVE_ID = 0x04;
    // 类型
    private int type;
    // TWS状态
    private int twsStatus;
    // 电池信息
    private Battery battery;
    // TWS配对设备的名称
    private String twsDeviceName;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTwsStatus() {
        return twsStatus;
    }

    public void setTwsStatus(int twsStatus) {
        this.twsStatus = twsStatus;
    }

    public Battery getBattery() {
        return battery;
    }

    public void setBattery(Battery battery) {
        this.battery = battery;
    }

    public String getTwsDeviceName() {
        return twsDeviceName;
    }

    public void setTwsDeviceName(String twsDeviceName) {
        this.twsDeviceName = twsDeviceName;
    }

    @Override
    public String toString() {
        return "TwsStatus{" +
                "type=" + type +
                ", twsStatus=" + twsStatus +
                ", battery=" + battery +
                ", twsDeviceName='" + twsDeviceName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TwsStatus twsStatus1 = (TwsStatus) o;
        // Battery is compared through Objects.equals, so two reports holding distinct Battery
        // objects match only if Battery's own equals says so.
        return type == twsStatus1.type && twsStatus == twsStatus1.twsStatus && Objects.equals(battery, twsStatus1.battery) && Objects.equals(twsDeviceName, twsStatus1.twsDeviceName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal reports get equal hashes.
        return Objects.hash(type, twsStatus, battery, twsDeviceName);
    }
}
