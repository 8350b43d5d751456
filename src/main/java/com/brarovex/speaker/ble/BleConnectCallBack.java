package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Package-private, so only classes in this package can implement it. onReady means characteristics
 * were found and data can now be exchanged.
 */
interface BleConnectCallBack {
    /**
     * 连接成功
     *
     * @param device 设备
     */
    void onConnected(BluetoothDevice device);

    /**
     * 连接断开
     */
    void onDisconnected(BluetoothDevice device);

    /**
     * 特征发现，可以开始进行数据通讯
     *
     * @param device 设备
     */
    void onReady(BluetoothDevice device);

    /**
     * 接收到 ble server 返回的信息
     *
     * @param device 设备
     * @param data   返回信息
     */
    void onReceiver(BluetoothDevice device, byte[] data);

    void onError(BluetoothDevice device, int errorCode);

    /**
     * 找不到对应服务
     *
     * @param device 设备
     */
    void onServiceCannotFind(BluetoothDevice device);
}
