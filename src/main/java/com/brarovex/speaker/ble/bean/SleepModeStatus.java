/*
 * Serializable holder for the speaker's sleep-mode reply: a status code and the remaining time.
 * timeLeft stays 0 unless setTimeLeft is called.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class SleepModeStatus implements Serializable {
    // 1 sleeping
    private int status;
    // 剩余时间, only sent while sleeping
    private int timeLeft;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    @Override
    public String toString() {
        return "SleepModeStatus{" +
                "status=" + status +
                ", timeLeft=" + timeLeft +
                '}';
    }
}
