/*
 * One queued GATT write: the characteristic, its payload bytes and the wait in milliseconds before
 * TransactionQueue moves on. The constructor always marks it a write.
 */
package com.brarovex.speaker.ble.send;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT write waiting in a TransactionQueue. The queue moves on after timeout ms if no
 * onConsumed arrives for it.
 */
public class GattTransaction {
    public BluetoothGattCharacteristic chr;
    public byte[] value;
    public boolean isWrite;
    public int timeout;

    public GattTransaction(BluetoothGattCharacteristic chr, byte[] value, int timeout) {
        this.chr = chr;
        this.value = value;
        this.isWrite = true;
        this.timeout = timeout;
    }
}
