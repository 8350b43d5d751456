package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 用来转发 gatt.write() 指令，保证 BLE 命令的串行操作
 */
class SingleCmdDispatcher {

    /**
     * Non-empty while a written command waits for its reply. It is volatile so that clearing it
     * from the reply thread is seen by the waiting loop.
     */
    private volatile String tmpPostCmd = "";
    private static SingleCmdDispatcher dispatcher;
    /**
     * One thread, so the posted tasks run one at a time in the order posted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Writes and waits for each command's reply, so that the task posted on executor can time it
     * out; on executor itself the write would queue behind the task that waits for it.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private SingleCmdDispatcher() {

    }

    public static SingleCmdDispatcher getDispatcher() {
        if (dispatcher == null) {
            synchronized (SingleCmdDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new SingleCmdDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public void postCmd(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] data) {
        executor.execute(() -> {
            Future<?> submit = writer.submit(() -> {
                // With a null characteristic nothing is written and the task ends at once.
                if (characteristic != null) {
                    Log.d("CmdDispatcher", gatt.getDevice().getName() + " post = " + HexTool.byteArrayToHexString(data));
                    tmpPostCmd = HexTool.byteArrayToHexString(data);
                    characteristic.setValue(data);
                    if (gatt != null) gatt.writeCharacteristic(characteristic);
                    while (!TextUtils.isEmpty(tmpPostCmd)) {
                        // 等待接收指令，若超时则抛出异常，并取消任务
                    }
                }
            });
            try {
                // Waits at most 3 seconds per command. On timeout or failure the pending mark is
                // cleared so the next command is not blocked.
                submit.get(3, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log.e("CmdDispatcher", "超时的命令" + HexTool.byteArrayToHexString(data));
                tmpPostCmd = "";
            } finally {
                submit.cancel(true);
            }
        });

    }

    /**
     * Call when a reply arrives; it ends the wait for the current command.
     */
    public void onBack() {
        tmpPostCmd = "";
    }

    /**
     * The next getDispatcher call then builds a fresh instance with its own executors.
     */
    public void shutdown() {
        executor.shutdown();
        writer.shutdown();
        dispatcher = null;
    }
}
