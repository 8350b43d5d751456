/*
 * Sends "0D 00" and, for a reply with AA at byte 0 and 1E at byte 3, hands the split token array
 * to a new LinkStatus; other replies return null.
 */
package com.brarovex.speaker.ble.command;

import android.util.Log;

import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.bean.LinkStatus;

public enum ReadLinkStatusCommand implements AbstractCommand<LinkStatus> {
    INSTANCE;
    private ReadLinkStatusCommand() {
    }

    private final static String Read_Link_Status = "0D 00";

    @Override
    public String getCommand() {
        return Read_Link_Status;
    }

    @Override
    public LinkStatus dataBackTransform(byte[] data) {
        String[] hex = HexTool.byteArrayToHexStringSpace(data).split(" ");
        if (!"AA".equals(hex[0]) || !"1E".equals(hex[3]))
        {
            return null;
        }
        Log.d("ReadLinkStatusCommand", "dataBackTransform: " + HexTool.byteArrayToHexString(data));
        LinkStatus linkStatus = new LinkStatus();
        // The array still holds the header tokens, so positions in it match byte positions in the
        // raw frame.
        linkStatus.setResult(hex);
        return linkStatus;
    }
}
