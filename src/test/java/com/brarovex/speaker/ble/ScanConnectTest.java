package com.brarovex.speaker.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.LearnModeCommand;
import com.brarovex.speaker.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The ble layer against the speaker stand-in: scan, connect, ready, a query and a set command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScanConnectTest {

    /**
     * Last bean per command type from onDataBack; a later reply of the same type overwrites an
     * earlier one, and a missing type yields null, so the casts below fail if no reply came.
     */
    private final Map<CommandType, Serializable> received = new EnumMap<>(CommandType.class);
    /**
     * Set only by onReady; stays false if the connect sequence did not finish within the idled
     * time.
     */
    private boolean ready;

    // The layer's singletons keep the first test's context, adapter and scanner.
    @Before
    @After
    public void resetSingletons() {
        // With the fields null, the next getInstance builds fresh objects bound to this test's
        // context; clearing after the test too leaves nothing behind for other test classes.
        ReflectionHelpers.setStaticField(TreVoloGattManager.class, "treVoloGattManager", null);
        ReflectionHelpers.setStaticField(BleUtils.class, "mBleUtils", null);
    }

    @Test
    public void scanConnectQueryAndSet() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter is reported as on so scanning and connecting are not stopped by a disabled
        // adapter.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        StandInSpeaker speaker = StandInSpeaker.create(context, "00:11:22:33:AB:12", "Speaker AB12");
        // Set before switchOn so the battery reply later carries 64.
        speaker.getState().batteryLevel = 64;
        speaker.switchOn();

        final List<ScanResult> found = new ArrayList<>();
        // A null filter lets every result through; the speaker check inside onScanResult does the
        // filtering.
        BleUtils.getInstance(context).startBleScan(null,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (TreGattHandler.isTreVoloSpeaker(result)) {
                            found.add(result);
                        }
                    }
                });
        // The test expects the results to arrive while startBleScan runs, so stopping at once
        // still leaves found filled; if nothing matched, found.get(0) throws
        // IndexOutOfBoundsException.
        BleUtils.getInstance(context).stopBleScan();
        BluetoothDevice device = found.get(0).getDevice();
        assertEquals(speaker.getDevice(), device);

        TreVoloGattManager manager = TreVoloGattManager.getInstance(context);
        // Only onReady and onDataBack are recorded, so a disconnect or error shows up only as
        // ready staying false or a missing bean.
        manager.connectBle(device, new OnTreGattCallback() {
            @Override
            public void onConnected(BluetoothDevice device) {
            }

            @Override
            public void onDisconnected(BluetoothDevice device) {
            }

            @Override
            public void onReady(BluetoothDevice device) {
                ready = true;
            }

            @Override
            public void onDataBack(BluetoothDevice device, byte[] data, CommandType cmdType, Serializable bean) {
                received.put(cmdType, bean);
            }

            @Override
            public void onError(BluetoothDevice device, int errorCode) {
            }

            @Override
            public void onServiceCannotFind(BluetoothDevice device) {
            }
        });
        // Connect, discovery 1 s later, MTU and notifications, ready 0.5 s after that.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Two seconds covers the 1 s and 0.5 s delays with margin; idleFor runs every task posted
        // for a time inside that span.
        looper.idleFor(Duration.ofSeconds(2));
        assertTrue(ready);

        manager.postCommand(device, BatteryCommand.INSTANCE);
        // The reply is delivered through the main looper, so it must be idled before received is
        // read.
        looper.idle();
        assertEquals(64, ((Battery) received.get(CommandType.BATTERY)).getLevel());

        manager.postCommand(device, AllSettingCommand.INSTANCE, AllSettingCommand.LEARN_MODE_VOICE_COMMAND);
        manager.postCommand(device, LearnModeCommand.INSTANCE);
        looper.idle();
        assertEquals(1, speaker.getState().learnMode);
        assertEquals(1, ((LearnMode) received.get(CommandType.LEARN_MODE)).getModeCode());
    }
}
