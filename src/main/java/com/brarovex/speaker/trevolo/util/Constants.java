/*
 * Maps the numeric role and state codes that ScanResultProcessUtil derives into short labels used
 * only in log lines.
 */
package com.brarovex.speaker.trevolo.util;

/**
 * Log text for the multi-speaker fields of the scan advertisement.
 */
public class Constants {

    /**
     * Names the role (group status) parsed from byte 2 of the service data, after the adjustments
     * that make 8 and 7.
     */
    public static String getSpeakerTypeString(int role) {
        // Roles 7 and 8 never come from the byte itself: addSpeaker makes them from role and state
        // pairs. Any code not listed, such as 99, falls to the default.
        switch (role) {
            case 0:
                return "single";
            case 1:
                return "master (1)";
            case 4:
                return "member (4)";
            case 5:
                return "master (5)";
            case 6:
                return "member (6)";
            case 7:
                return "master (5, state 9)";
            case 8:
                return "single (state 2)";
            default:
                return "unknown (" + role + ")";
        }
    }

    /**
     * Names the multi-speaker state parsed from byte 3 of the service data; 99 means unknown.
     */
    public static String getMultiSPKstate(int state) {
        // 99 is what addSpeaker assigns to any state byte it does not keep.
        if (state == 99) {
            return "unknown";
        }
        return "state " + state;
    }
}
