/*
 * Gives the app one shared handle on the device's Bluetooth adapter and runs at most one tracked
 * BLE scan at a time. getInstance builds it lazily. startBleScan first stops any scan whose
 * callback is held in mScanCallback, then starts the new one and records its callback. stopBleScan
 * clears that callback, so the next start begins without a tracked scan. The scanner is fetched
 * from the adapter on the first start and reused after that.
 */
package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class BleUtils {
    private static final String TAG = "BleUtils";
    private BluetoothAdapter mBltAdapter;
    private static BleUtils mBleUtils;

    private BluetoothLeScanner mBleScanner;
    private ScanCallback mScanCallback;

    private BleUtils(Context context) {
        // getAdapter returns null on hardware without Bluetooth, and isEnabled checks for that
        // before any scan.
        mBltAdapter = ((BluetoothManager)context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Double-checked locking: once the instance exists, the context passed on later calls is
     * ignored.
     */
    public static BleUtils getInstance(Context context) {
        if (mBleUtils == null) {
            synchronized (BleUtils.class) {
                if (mBleUtils == null) {
                    mBleUtils = new BleUtils(context);
                }
            }
        }
        return mBleUtils;
    }

    /**
     * 蓝牙是否开启
     *
     * @return 蓝牙是否开启
     */
    private boolean isEnabled() {
        return mBltAdapter != null && mBltAdapter.isEnabled();
    }

    public boolean startBleScan(List<ScanFilter> scanFilters, ScanSettings scanSettings, final ScanCallback scanCallback) {
        if (!isEnabled()) return false;
        // Stops any tracked scan, so the branch below is always taken and the method returns
        // true whenever Bluetooth is on.
        if (mScanCallback != null) stopBleScan();
        if (mScanCallback == null) {
            // Fetched lazily on the first scan and kept; both stopBleScan variants call through
            // this field.
            if (mBleScanner == null)
                mBleScanner = mBltAdapter.getBluetoothLeScanner();
            mScanCallback = scanCallback;
            mBleScanner.startScan(scanFilters, scanSettings, scanCallback);
            Log.d(TAG, "start Scan ~");
            return true;
        }
        return false;
    }

    public synchronized void stopBleScan() {
        if (mScanCallback != null) {
            Log.d(TAG, "stop Scan ~");
            mBleScanner.stopScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * Stops the scan of the given callback, whichever scan is tracked, and always clears the
     * tracked one. Errors are logged and swallowed, such as the scanner never having been fetched.
     */
    public void stopBleScan(ScanCallback scanCallback) {
        try {
            Log.d(TAG, "stop Scan ~");
            mBleScanner.stopScan(scanCallback);
            mScanCallback = null;
        } catch (Exception e) {
            Log.d(TAG, "stopBleScan: " + e);
        }
    }
}
