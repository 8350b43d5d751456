/*
 * Serializable holder for one behavior message. It has a reply type saying whether the value is
 * requested or supplied, a two-hex-digit behavior type, and a numeric value.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class BehaviorStatus implements Serializable {
    // 回复类型: "01" the speaker asks for the value, "00" the value follows
    private String replyType;
    // 行为类型, two hex digits
    private String type;
    private long value;

    public String getReplyType() {
        return replyType;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the primitive field boxed as a Long, so callers comparing two results should use
     * equals rather than ==.
     */
    public Long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "BehaviorStatus{" +
                "replyType='" + replyType + '\'' +
                ", type='" + type + '\'' +
                ", value=" + value +
                '}';
    }
}
