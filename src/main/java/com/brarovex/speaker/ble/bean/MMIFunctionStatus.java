/*
 * Serializable holder for one MMI function report: which function the speaker describes and
 * whether it is on, both kept as the integers from the reply.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class MMIFunctionStatus implements Serializable {
    // 功能类型: 0 audio tone, 1 auto power off, 5 sound-mode restoration
    private int typeCode;
    // 0 off, anything else on
    private int status;

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Shows the raw codes, e.g. typeCode=1, status=0 for auto power off being off.
     */
    @Override
    public String toString() {
        return "MMIFunctionStatus{" +
                "typeCode=" + typeCode +
                ", status=" + status +
                '}';
    }
}
