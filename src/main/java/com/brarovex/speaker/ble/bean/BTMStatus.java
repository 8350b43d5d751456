/*
 * Plain Serializable holder for one BTM event from the speaker. It keeps an integer event type
 * and, for the linked-device event, a database index stored as two-hex-digit text.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class BTMStatus implements Serializable {
    // BTM 事件类型, 0x15 carries the linked-device database
    private int type;
    // 连接设备的数据库序号, two hex digits such as "00"
    private String linkedDataBase;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLinkedDataBase() {
        return linkedDataBase;
    }

    public void setLinkedDataBase(String linkedDataBase) {
        this.linkedDataBase = linkedDataBase;
    }

    /**
     * The index stays text, so leading zeros such as "00" survive in the log line.
     */
    @Override
    public String toString() {
        return "BTMStatus{" +
                "type=" + type +
                ", linkedDataBase='" + linkedDataBase + '\'' +
                '}';
    }
}
