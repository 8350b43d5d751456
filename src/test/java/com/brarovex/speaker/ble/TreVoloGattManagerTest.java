/*
 * Tests TreVoloGattManager and its handler against Robolectric's shadow GATT, with no speaker
 * behind it. Setup builds a service with a notifying characteristic tx and a writable
 * characteristic rx, connects, and idles the main looper until onReady. Outgoing checks read the
 * last bytes written to the shadow GATT; incoming checks frame a payload with reply, feed it
 * through onCharacteristicChanged, and read the type and bean onDataBack stored. Frames both ways
 * are 0xAA, 0x00, a length byte, the payload and a checksum byte.
 */
package com.brarovex.speaker.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.brarovex.speaker.ble.bean.BTPairedDevice;
import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.ble.bean.TreDeviceInfo;
import com.brarovex.speaker.ble.bean.TwsStatus;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.GetMMIFunctionCommand;
import com.brarovex.speaker.ble.command.LinkStatusCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A speaker connected through the manager to Robolectric's GATT: frames written and replies parsed. */
@RunWith(RobolectricTestRunner.class)
public class TreVoloGattManagerTest {
    private TreVoloGattManager manager;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Notifying characteristic: replies are fed in by setting its value and calling the handler
     * with it.
     */
    private BluetoothGattCharacteristic tx;
    /**
     * Writable characteristic the manager and the dispatcher write command frames to.
     */
    private BluetoothGattCharacteristic rx;
    private boolean ready;
    /**
     * Type and bean of the latest onDataBack; reply clears lastType before each frame.
     */
    private CommandType lastType;
    private Serializable lastData;

    @Before
    public void connect() throws Exception {
        // Clearing the singleton by reflection makes getInstance build a manager bound to this
        // test's context instead of reusing an earlier one.
        Field instance = TreVoloGattManager.class.getDeclaredField("treVoloGattManager");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // getRemoteDevice only builds a device object for the address; nothing is really
        // contacted.
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        manager = TreVoloGattManager.getInstance(context);
        manager.connectBle(device, new OnTreGattCallback() {
            public void onConnected(BluetoothDevice d) { }
            public void onDisconnected(BluetoothDevice d) { }
            public void onReady(BluetoothDevice d) { ready = true; }
            public void onDataBack(BluetoothDevice d, byte[] data, CommandType type, Serializable bean) {
                lastType = type;
                lastData = bean;
            }
            public void onError(BluetoothDevice d, int errorCode) { }
            public void onServiceCannotFind(BluetoothDevice d) { }
        });

        // These UUIDs have to match the ones the manager looks for, or it never reaches onReady
        // and the assertion below fails.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"), PROPERTY_NOTIFY, PERMISSION_READ);
        // The standard client characteristic configuration descriptor, which turning on
        // notifications for tx writes to.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE));
        service.addCharacteristic(tx);
        rx = new BluetoothGattCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"), PROPERTY_WRITE, PERMISSION_WRITE);
        service.addCharacteristic(rx);
        // connectBle created exactly one BluetoothGatt for the device, so index 0 is that link.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Added before the connection is reported so the delayed discovery finds the service.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // discovery 1 s after the link, READY 0.5 s after the MTU exchange
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ready);
    }

    @Test
    public void commandsAreWrittenAsHeaderLengthPayloadChecksum() {
        manager.postCommand(device, BatteryCommand.INSTANCE);
        // Matches the reply layout: after AA 00 02 come two payload bytes and the checksum 0x15,
        // since 2 + 0xE9 + 0x00 = 235 and -235 wraps to 0x15.
        assertEquals("AA0002E90015", written());
        manager.postCommand(device, LinkStatusCommand.INSTANCE, "0000");
        // The string argument becomes payload bytes: length 3, and 3 + 0x16 + 0 + 0 = 25, whose
        // negation wraps to 0xE7.
        assertEquals("AA0003160000E7", written());
        manager.postCommand(device, GetMMIFunctionCommand.INSTANCE, GetMMIFunctionCommand.GET_SOUND_MODE_RESTORATION_STATUS);
        // Length 2, and 2 + 0xD1 + 0x05 = 216, whose negation wraps to 0x28.
        assertEquals("AA0002D10528", written());
    }

    @Test
    public void dispatcherWritesACommandAtOnce() throws Exception {
        SingleCmdDispatcher dispatcher = SingleCmdDispatcher.getDispatcher();
        try {
            byte[] frame = HexTool.hexString2Bytes("AA0002E90015");
            dispatcher.postCmd(gatt, rx, frame);
            // The dispatcher writes from its own thread, so the test polls up to 20 times 50 ms,
            // one second in all, and stops as soon as the bytes match.
            for (int t = 0; t < 20 && !Arrays.equals(frame, shadowOf(gatt).getLatestWrittenBytes()); t++) {
                Thread.sleep(50);
            }
            assertArrayEquals(frame, shadowOf(gatt).getLatestWrittenBytes());
        } finally {
            // Runs even when the wait fails, so the shared dispatcher returned by getDispatcher is
            // not left running after this test.
            dispatcher.onBack();
            dispatcher.shutdown();
        }
    }

    @Test
    public void aFailedLinkIsClosedBeforeItsRetry() {
        // Calling the handler directly simulates a disconnect with status 133 without waiting for
        // the shadow; the test expects the old link closed and a second BluetoothGatt opened for
        // the retry.
        manager.getGattHandler(device).onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void repliesReachTheirTypeAndBean() {
        Battery battery = (Battery) reply("87 01 0FA0 50", CommandType.BATTERY);
        assertEquals(1, battery.getStatus());
        assertEquals(80, battery.getLevel());

        // The four version bytes 01 00 0A 18 are expected back as dotted decimals, 1.0.10.24.
        TreDeviceInfo info = (TreDeviceInfo) reply("82 03 01000A18", CommandType.GET_FW_VERSION);
        assertEquals("1.0.10.24", info.getMCUFWVersion());

        String phone = "001A7DDA7113";
        // The payload carries a leading six-byte address, then for each of the two devices a
        // six-byte address and a 32-byte name; the entry whose address equals the leading one is
        // expected to report isCommonDevice true.
        List<?> paired = (List<?>) reply("8A 02" + phone + phone + name("Pixel 7") + "3C2EF0123456" + name("MacBook"), CommandType.PAIRED_DEVICES);
        assertEquals(2, paired.size());
        BTPairedDevice first = (BTPairedDevice) paired.get(0);
        BTPairedDevice second = (BTPairedDevice) paired.get(1);
        assertEquals(phone + " Pixel 7 true", first.getDeviceAddress() + " " + first.getDeviceName() + " " + first.isCommonDevice());
        assertEquals("3C2EF0123456 MacBook false", second.getDeviceAddress() + " " + second.getDeviceName() + " " + second.isCommonDevice());

        assertEquals(1, ((TwsStatus) reply("96 00 01", CommandType.TWS_STATUS)).getTwsStatus());
        // The same 0x96 code with a different second byte is expected to report a different
        // command type carrying a battery bean.
        assertEquals(75, ((TwsStatus) reply("96 02 01 0FA0 4B", CommandType.TWS_SALVE_BATTERY)).getBattery().getLevel());
    }

    private String written() {
        return HexTool.byteArrayToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Sends AA 00 L payload C as one notification and returns what the manager reported. */
    private Serializable reply(String payload, CommandType expected) {
        byte[] p = HexTool.hexString2Bytes(payload.replace(" ", ""));
        // Four bytes more than the payload: header, zero byte, length and checksum; the zero byte
        // is left at its default.
        byte[] frame = new byte[p.length + 4];
        frame[0] = (byte) 0xAA;
        frame[2] = (byte) p.length;
        System.arraycopy(p, 0, frame, 3, p.length);
        // The checksum covers the length byte and every payload byte as unsigned values; for 96 00
        // 01 that is 3 + 150 + 0 + 1 = 154, and -154 cast to a byte is 0x66.
        int sum = p.length;
        for (byte b : p) {
            sum += b & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        // Cleared first so a frame the manager ignores fails the type check instead of matching
        // the previous reply.
        lastType = null;
        tx.setValue(frame);
        // The handler is called directly with tx holding the frame, as it would be on a real
        // notification.
        manager.getGattHandler(device).onCharacteristicChanged(gatt, tx);
        // Idling runs anything the handler posted to the main looper, so onDataBack has fired
        // before lastType is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, lastType);
        return lastData;
    }

    /** A paired-device name: UTF-8 padded with zeros to 32 bytes. */
    private static String name(String name) {
        StringBuilder hex = new StringBuilder(HexTool.byteArrayToHexString(name.getBytes()));
        // 64 hex digits make 32 bytes; names already longer are not cut short.
        while (hex.length() < 64) {
            hex.append("00");
        }
        return hex.toString();
    }
}
