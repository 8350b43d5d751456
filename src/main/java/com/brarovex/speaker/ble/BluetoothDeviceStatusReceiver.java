/*
 * Turns Bluetooth system broadcasts into calls on one listener. register builds a receiver,
 * subscribes it to six adapter and device actions, registers it on the given context and returns
 * it so the caller can unregister it. onReceive matches the action, logs it and forwards it to the
 * listener when the listener is non-null. Pairing-request and pairing-cancel broadcasts are
 * subscribed but match no branch, so they produce no callback.
 */
package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class BluetoothDeviceStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothDevice";
    /**
     * May be null; every forward checks it first, so broadcasts are then only logged.
     */
    private final OnBluetoothDeviceStatusListener onBluetoothDeviceStatusListener;

    public static BluetoothDeviceStatusReceiver register(Context context, OnBluetoothDeviceStatusListener listener) {
        BluetoothDeviceStatusReceiver bluetoothDeviceStatusReceiver = new BluetoothDeviceStatusReceiver(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_CANCEL);
        context.registerReceiver(bluetoothDeviceStatusReceiver, filter);
        return bluetoothDeviceStatusReceiver;
    }

    public BluetoothDeviceStatusReceiver(OnBluetoothDeviceStatusListener onBluetoothDeviceStatusListener) {
        this.onBluetoothDeviceStatusListener = onBluetoothDeviceStatusListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the adapter-state branch reads this bundle. If it is missing, handling stops
        // without a callback.
        Bundle extras = intent.getExtras();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device with no known name logs as "null" through string concatenation.
            Log.d(TAG, "BLT find device -> devName : " + device.getName() + ",devAddress : " + device.getAddress());
            if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltFindDevice(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(TAG, "BLT discovery finished");
            if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltSearchFinished();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (null == extras) return;
            // Only STATE_ON and STATE_OFF are reported. Transitional states such as turning on or
            // turning off fall into the default branch and are dropped.
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "BLT state on");
                    if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltEnable();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "BLT state off");
                    if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltDisable();
                    break;
                default:
                    break;
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The -1 default, used when the extra is missing, matches no case, so nothing is
            // reported.
            switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                case BluetoothDevice.BOND_NONE:
                    Log.d(TAG, "BLT delete bond -> devName :" + device.getName() + ",devAddress :" + device.getAddress());
                    if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltBondNone(device);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.d(TAG, "BLT bonding -> devName :" + device.getName() + ",devAddress :" + device.getAddress());
                    if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltBonding(device);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d(TAG, "BLT bonded -> devName :" + device.getName() + ",devAddress :" + device.getAddress());
                    if (null != onBluetoothDeviceStatusListener) onBluetoothDeviceStatusListener.onBltBonded(device);
                    break;
            }
        }
    }

    /**
     * Receivers registered on a context receive broadcasts on the main thread by default, so these
     * callbacks run there and should not block.
     */
    public interface OnBluetoothDeviceStatusListener {
        void onBltEnable();

        void onBltDisable();

        void onBltSearchFinished();

        void onBltFindDevice(BluetoothDevice device);

        void onBltBondNone(BluetoothDevice device);

        void onBltBonding(BluetoothDevice device);

        void onBltBonded(BluetoothDevice device);
    }
}
