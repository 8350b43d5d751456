/*
 * Carries a single integer type code with a getter, a setter and a logging toString; the code
 * stays 0 until setTypeCode is called.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;

public class ReturnBackData implements Serializable {
    private int typeCode;

    @Override
    public String toString() {
        return "ReturnBackData{" +
                "typeCode=" + typeCode +
                '}';
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }
}
