package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * 原生 BLE 连接回调
 */
public interface OnTreGattCallback {
    /**
     * 连接成功
     *
     * @param device 连接上的设备对象
     */
    void onConnected(BluetoothDevice device);

    /**
     * 连接断开
     *
     * @param device 连接断开的设备对象
     */
    void onDisconnected(BluetoothDevice device);

    /**
     * 获取可通讯的 BluetoothGattCharacteristic, 可以进行读写操作
     *
     * @param device 准备完成连接的设备
     */
    void onReady(BluetoothDevice device);

    /**
     * @param device 返回数据的设备
     * @param data   返回数据
     */
    void onDataBack(BluetoothDevice device, byte[] data, CommandType cmdType, Serializable obj);

    /***
     * @param device 发生错误的设备
     */
    void onError(BluetoothDevice device, int errorCode);

    /**
     * 未能找到可使用的 BluetoothGattService
     *
     * @param device 待查找的设备
     */
    void onServiceCannotFind(BluetoothDevice device);
}
