/*
 * Holds a parsed response array and derives a connected flag from its fifth element whenever the
 * array is set.
 */
package com.brarovex.speaker.ble.bean;

import java.io.Serializable;
import java.util.Arrays;

public class LinkStatus implements Serializable {
    private String[] result;
    private boolean isConnect = false;

    public String[] getResult() {
        return result;
    }

    public void setResult(String[] result) {
        this.result = result;
        //1:disconnecting 2:discover target device 3: disconnect 4:BR/EDR connected 5:LE connected 6:LE&BR/EDR connected
        int code = Integer.valueOf(result[4], 16);
        isConnect = code == 6 || code == 4;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    @Override
    public String toString() {
        return "LinkStatus{" +
                "result=" + Arrays.toString(result) +
                ", isConnect=" + isConnect +
                '}';
    }
}
