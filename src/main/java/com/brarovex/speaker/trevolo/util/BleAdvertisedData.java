/*
 * Immutable holder for the local name that BleUtil.parseAdvertisedData pulls from raw
 * advertisement bytes; ScanResultProcessUtil reads it when the device itself reports no name.
 */
package com.brarovex.speaker.trevolo.util;

/**
 * What BleUtil.parseAdvertisedData found in the raw advertisement.
 */
public class BleAdvertisedData {

    private final String name;

    public BleAdvertisedData(String name) {
        this.name = name;
    }

    /**
     * The complete or shortened local name, or null when the advertisement has none.
     */
    public String getName() {
        return name;
    }
}
