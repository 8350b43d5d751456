/*
 * Stand-in (test class path only) for the Bluetooth LE speaker the app talks to, for Robolectric
 * 4.18.1 at sdk >= 26 (the GATT shadows need it; the tests run at 35). Written from the app's own
 * protocol code (ble layer): it advertises service data 0xFEDA through
 * ShadowBluetoothLeScanner, serves the GATT service with the TX notify characteristic (+ CCCD) and
 * the RX write characteristic, joins the frames the app writes, answers every query from its
 * SpeakerState, applies every set command to it, and pushes the events the app's flows wait for.
 *
 * Nothing has to be registered with @Config: the stand-in hooks in through
 * ShadowBluetoothDevice.setGattConnectionInterceptor and puts a relay in front of the app's
 * BluetoothGattCallback, which sees every write the shadow accepts and every CCCD write.
 *
 * Use (main thread; the phone's adapter must be on, e.g. shadowOf(adapter).setEnabled(true)):
 *   StandInSpeaker spk = StandInSpeaker.create(context, "00:11:22:33:AB:12", "Speaker AB12");
 *   spk.getState().batteryLevel = 60;   // arrange, before or after connecting
 *   spk.switchOn();                     // advertises; a scan started later finds it at once
 *   ... app scans, connects to ScanResult.getDevice() (== spk.getDevice()) ...
 *   shadowOf(getMainLooper()).idle() / idleFor(...)   // replies and events arrive on the main looper
 *   spk.getState().learnMode            // what the app set
 * Like a one-link peripheral it stops advertising while the app holds its link, and advertises
 * again when the link ends. Two speakers created with the same context see each other: after
 * 02 00 F4 + 02 00 E0 on one and 02 00 F4 + 02 00 E1 on the other they form a TWS pair, advertise
 * the grouped form, and the master pushes TWS status 1 after TWS_LINK_MS. When the pair ends
 * (D0 04 00 or ungroup(): both single again; a partner switched off: both keep their last mode) a
 * linked speaker pushes TWS status 0.
 */
package com.brarovex.speaker.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StandInSpeaker {
    /** MCU firmware that turns on every feature of the app. */
    public static final String DEFAULT_FIRMWARE = "1.0.10.24";
    /** Time from the second role command to the master's TWS status event. */
    public static final long TWS_LINK_MS = 1000;

    static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -55;

    /** Guards every stand-in's state: writes arrive on the main thread and on the app's Timer threads. */
    static final Object LOCK = new Object();
    /** The stand-ins of the running test (same application context), so two of them can form a TWS pair. */
    private static final List<StandInSpeaker> AIR = new ArrayList<>();

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final SpeakerState state = new SpeakerState();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean on;
    private boolean mute;
    private ScanResult advert;
    private Link link;
    private StandInSpeaker partner;

    /** One GATT connection: its own database, so the CCCD starts off on every link. */
    private class Link {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic tx;
        final Relay relay;
        final ByteArrayOutputStream joined = new ByteArrayOutputStream();
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic tx, Relay relay) {
            this.gatt = gatt;
            this.tx = tx;
            this.relay = relay;
        }
    }

    public static StandInSpeaker create(Context context, String address, String name) {
        return create(context, address, name, DEFAULT_FIRMWARE);
    }

    public static StandInSpeaker create(Context context, String address, String name, String firmware) {
        StandInSpeaker speaker = new StandInSpeaker(context.getApplicationContext(), address, name);
        speaker.state.mcuFirmware = firmware;
        synchronized (LOCK) {
            for (int i = AIR.size() - 1; i >= 0; i--) {
                if (AIR.get(i).context != speaker.context) {
                    // An earlier test's speaker falls silent: that test's leftover timers still write to it.
                    AIR.get(i).mute = true;
                    AIR.remove(i);
                }
            }
            AIR.add(speaker);
        }
        return speaker;
    }

    private StandInSpeaker(Context context, String address, String name) {
        this.context = context;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    // ---------------------------------------------------------------- API for tests and launcher

    /** The device the app finds in the scan and connects to. */
    public BluetoothDevice getDevice() {
        return device;
    }

    public SpeakerState getState() {
        return state;
    }

    /** Powers the speaker on: it advertises (again, with its current state) and accepts connections. */
    public void switchOn() {
        synchronized (LOCK) {
            on = true;
        }
        advertise();
    }

    /** Powers the speaker off: no advert, the link drops, its TWS partner loses it (each keeps its last mode). */
    public void switchOff() {
        synchronized (LOCK) {
            on = false;
            state.nspkEntered = false;
            state.pendingRole = 0;
            StandInSpeaker other = unlink(true);
            if (other != null) {
                other.unlink(true);
            }
        }
        advertise();
        dropLink();
    }

    /** The speakers' own buttons end the pair: both go back to single mode. */
    public void ungroup() {
        synchronized (LOCK) {
            leaveTws(true);
        }
    }

    /**
     * The speakers' own buttons pair this one (master) with the slave: both advertise the pair, and
     * the master pushes TWS status 1 after TWS_LINK_MS.
     */
    public void groupWith(StandInSpeaker slave) {
        synchronized (LOCK) {
            joinTws(slave, 0x02);
            slave.joinTws(this, 0x03);
            sendDelayed(TWS_LINK_MS, 0x96, 0x00, 0x01);
        }
    }

    public boolean isOn() {
        synchronized (LOCK) {
            return on;
        }
    }

    /** True while the app has a GATT link to this speaker. */
    public boolean isConnected() {
        synchronized (LOCK) {
            return link != null;
        }
    }

    /** The speaker ends the link (out of range, button): the app sees a disconnect. */
    public void dropLink() {
        onMain(new Runnable() {
            @Override
            public void run() {
                Link l;
                synchronized (LOCK) {
                    l = link;
                }
                if (l != null) {
                    shadowOf(l.gatt).notifyDisconnection(device.getAddress());
                }
            }
        });
    }

    /** A muted speaker keeps the link and acknowledges writes, but never answers or acts on a frame. */
    public void setMute(boolean mute) {
        synchronized (LOCK) {
            this.mute = mute;
        }
    }

    /** The speaker ends the hearing (listening) test by itself: status 00 event. */
    public void endListenTest() {
        synchronized (LOCK) {
            state.listenTestStatus = 0;
            state.tonePlaying = false;
            send(0x8E, 0x00);
        }
    }

    /** The speaker asks the app to fetch a usage counter (behaviour tracking). */
    public void askUsage(int type) {
        synchronized (LOCK) {
            send(0x93, 0x01, type);
        }
    }

    /** Unsolicited battery report, e.g. after a test changed the level. */
    public void reportBattery() {
        synchronized (LOCK) {
            sendBattery();
        }
    }

    /** Unsolicited BTM status event that picks the linked-device database. */
    public void reportLinkedDataBase() {
        synchronized (LOCK) {
            send(0x01, 0x15, state.linkedDataBase);
        }
    }

    // ---------------------------------------------------------------- advertising

    /** Replaces this speaker's advert in the scanner (none while off or linked) and shows it to running scans. */
    private void advertise() {
        onMain(new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    throw new IllegalStateException("the phone's Bluetooth adapter must be on for the speaker to be seen");
                }
                ShadowBluetoothLeScanner shadow = shadowOf(scanner);
                Set<ScanResult> results = ReflectionHelpers.getField(shadow, "scanResults");
                if (advert != null) {
                    results.remove(advert);
                    advert = null;
                }
                synchronized (LOCK) {
                    if (!on || link != null) {
                        return;
                    }
                    advert = new ScanResult(device, ScanRecord.parseFromBytes(advertBytes()), RSSI, System.nanoTime());
                }
                // Scans started from now on get it from the shadow; running scans get it posted.
                shadow.addScanResult(advert);
                final ScanResult result = advert;
                for (final ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ScanCallback callback = scan.scanCallback();
                            if (advert == result && callback != null && shadow.getActiveScans().contains(scan)
                                    && matches(scan.scanFilters(), result)) {
                                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        }
                    });
                }
            }
        });
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, complete local name, service data 0xFEDA: 2 bytes alone, 17 bytes in a TWS pair. */
    private byte[] advertBytes() {
        byte[] data;
        int battery = state.batteryLevel * 12 / 100;
        if (state.twsLinked && partner != null) {
            StandInSpeaker master = state.twsMode == 0x02 ? this : partner;
            data = new byte[17];
            data[0] = (byte) battery;
            data[1] = 0x02;
            data[2] = (byte) (master == this ? 0x01 : 0x04);
            data[3] = 0x01;
            System.arraycopy(addressBytes(), 0, data, 4, 6);
            System.arraycopy(master.addressBytes(), 0, data, 10, 6);
            data[16] = 0x05;
        } else {
            data = new byte[]{(byte) battery, 0x00};
        }
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        adv.write(data.length + 3);
        adv.write(0x16);
        adv.write(0xDA);
        adv.write(0xFE);
        adv.write(data, 0, data.length);
        return adv.toByteArray();
    }

    private byte[] addressBytes() {
        String[] parts = device.getAddress().split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    // ---------------------------------------------------------------- GATT

    /** Runs inside connectGatt: serve the database, answer the connect request once connectGatt has returned. */
    private void onNewGatt(final BluetoothGatt gatt) {
        synchronized (LOCK) {
            if (!on) {
                return;
            }
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        final Link l = new Link(gatt, tx, new Relay(shadow.getGattCallback()));
        shadow.setGattCallback(l.relay);
        l.relay.link = l;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isOn() && !shadow.isClosed()) {
                    shadow.notifyConnection(device.getAddress());
                }
            }
        });
    }

    /** Sits in front of the app's callback: the speaker's side of every GATT event. */
    private class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        Link link;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (LOCK) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    StandInSpeaker.this.link = link;
                } else if (StandInSpeaker.this.link == link) {
                    StandInSpeaker.this.link = null;
                }
            }
            advertise();
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                synchronized (LOCK) {
                    link.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Taken before the app's callback: that one writes the next chunk into the same characteristic.
            if (RX.equals(characteristic.getUuid())) {
                onWrite(link, characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /** Notifies one frame on TX, posted so replies come in order and never inside the app's write. */
    private void send(int... payload) {
        sendDelayed(0, payload);
    }

    private void sendDelayed(long delayMs, int... payload) {
        final Link l = link;
        if (mute || l == null) {
            return;
        }
        final byte[] frame = frame(payload);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (l != link || !l.notifying) {
                        return;
                    }
                }
                l.tx.setValue(frame);
                l.relay.onCharacteristicChanged(l.gatt, l.tx, frame);
            }
        }, delayMs);
    }

    /** AA, 16-bit length, payload, checksum = two's complement of the bytes after AA. */
    static byte[] frame(int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        int sum = (frame[1] & 0xFF) + (frame[2] & 0xFF);
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) (0x100 - (sum & 0xFF));
        return frame;
    }

    /** Joins the written chunks into frames (length in bytes 1-2) and handles each one. */
    private void onWrite(Link l, byte[] chunk) {
        synchronized (LOCK) {
            if (l != link) {
                return;
            }
            l.joined.write(chunk, 0, chunk.length);
            byte[] buf = l.joined.toByteArray();
            int start = 0;
            while (start < buf.length) {
                if ((buf[start] & 0xFF) != 0xAA) {
                    start++;
                    continue;
                }
                if (buf.length - start < 3) {
                    break;
                }
                int size = ((buf[start + 1] & 0xFF) << 8 | (buf[start + 2] & 0xFF)) + 4;
                if (buf.length - start < size) {
                    break;
                }
                if (!mute) {
                    int[] payload = new int[size - 4];
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = buf[start + 3 + i] & 0xFF;
                    }
                    if (payload.length > 0) {
                        handle(payload);
                    }
                }
                start += size;
            }
            l.joined.reset();
            l.joined.write(buf, start, buf.length - start);
        }
    }

    // ---------------------------------------------------------------- protocol

    private void handle(int[] p) {
        int arg = p.length > 1 ? p[1] : 0;
        switch (p[0]) {
            // queries
            case 0xE9:
                sendBattery();
                break;
            case 0xF0:
                send(0x8B, state.learnMode);
                break;
            case 0xEC:
                if (state.measurementOk) {
                    sendDelayed(state.measureMillis, 0x89, 0x00, state.optimalVolume, state.distance >> 8,
                            state.distance & 0xFF, state.ambientNoise >> 8, state.ambientNoise & 0xFF);
                } else {
                    sendDelayed(state.measureMillis, 0x89, 0x01);
                }
                break;
            case 0xE6:
                if (state.measurementOk) {
                    send(0x85, 0x00, state.ambientNoise >> 8, state.ambientNoise & 0xFF);
                } else {
                    send(0x85, 0x01);
                }
                break;
            case 0xEF:
                sendPairedPhones();
                break;
            case 0x16:
                // Bytes 4 and 5 are 00 whatever database was asked for: the app drops any other reply.
                send(concat(new int[]{0x17, 0x00, 0x00}, utf8(state.linkedPhoneName, Integer.MAX_VALUE)));
                break;
            case 0x0D:
                send(0x1E, state.linkState);
                break;
            case 0xFB:
                sendUsage(arg);
                break;
            case 0xF4:
                send(0x8E, state.listenTestStatus);
                break;
            case 0xD4:
                int[] id = new int[22];
                id[0] = 0x97;
                byte[] ascii = state.speakerId.getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < ascii.length && i < 21; i++) {
                    id[1 + i] = ascii[i] & 0xFF;
                }
                send(id);
                break;
            case 0xD6:
                send(0x98, state.volumeMin, state.volumeMax, state.volume);
                break;
            case 0xF9:
                send(0x91, state.languageType, state.languageCode);
                break;
            case 0xFA:
                int[] languages = new int[2 + state.supportedLanguages.size()];
                languages[0] = 0x92;
                languages[1] = state.supportedLanguages.size();
                for (int i = 0; i < state.supportedLanguages.size(); i++) {
                    languages[2 + i] = state.supportedLanguages.get(i);
                }
                send(languages);
                break;
            case 0xE3:
                sendVersion(arg);
                break;
            case 0xFD:
                if (state.sleeping) {
                    send(0x94, 0x01, state.sleepMinutesLeft >> 8, state.sleepMinutesLeft & 0xFF);
                } else {
                    send(0x94, 0x00);
                }
                break;
            case 0xD1:
                if (arg == 0x00) {
                    send(0x95, 0x00, state.audioTone ? 1 : 0);
                } else if (arg == 0x01) {
                    send(0x95, 0x01, state.autoPowerOff ? 1 : 0);
                } else if (arg == 0x05) {
                    send(0x95, 0x05, state.soundModeRestoration ? 1 : 0);
                    // The app stores this flag without notifying; a battery report follows so its
                    // "prepared" check runs on the main thread.
                    sendBattery();
                }
                break;
            case 0x34:
                send(0x3A, state.twsMode);
                break;
            case 0xD2:
                sendTws(arg);
                break;
            case 0x2B:
                send(0x33, state.twsLinked ? 0x01 : 0x00);
                break;

            // set and action commands
            case 0xD0:
                setting(arg, p.length > 2 ? p[2] : 0);
                break;
            case 0xD3:
                StringBuilder newId = new StringBuilder();
                for (int i = 1; i < p.length && i <= 21; i++) {
                    newId.append((char) p[i]);
                }
                state.speakerId = newId.toString();
                break;
            case 0xD5:
                int volume = 0;
                for (int i = 1; i < p.length; i++) {
                    volume = volume << 8 | p[i];
                }
                state.volume = Math.max(state.volumeMin, Math.min(state.volumeMax, volume));
                break;
            case 0xED:
                editPairedPhone(p);
                break;
            case 0xF8:
                if (p.length > 2) {
                    state.languageType = p[1];
                    state.languageCode = p[2];
                }
                break;
            case 0xF3:
                if (arg == 0x01) {
                    state.listenTestMode = p.length > 2 ? p[2] : 0;
                    if (state.listenTestAllowed) {
                        state.listenTestStatus = 1;
                    } else {
                        state.listenTestStatus = 2;
                        send(0x8E, 0x02);
                    }
                } else {
                    state.listenTestStatus = 0;
                    state.tonePlaying = false;
                }
                break;
            case 0xF5:
                if (p.length > 3) {
                    state.tonePlaying = !(p[1] == 0 && p[2] == 0 && p[3] == 0);
                    if (state.tonePlaying) {
                        state.toneStep = p[1];
                        state.toneLevel = p[2];
                    }
                }
                break;
            case 0xF6:
                if (p.length > 8 && p[1] < 2) {
                    state.eqOn[p[1]] = p[2] == 0x01;
                    for (int i = 0; i < 6; i++) {
                        state.eqTable[p[1]][i] = (byte) p[3 + i];
                    }
                }
                break;
            case 0xFC:
                if (arg == 0x01) {
                    state.sleeping = true;
                    if (p.length > 2) {
                        int minutes = 0;
                        for (int i = 2; i < p.length; i++) {
                            minutes = minutes << 8 | p[i];
                        }
                        state.sleepMinutesLeft = minutes;
                    } else {
                        state.sleepMinutesLeft = state.sleepDefaultMinutes;
                    }
                } else {
                    state.sleeping = false;
                    state.sleepMinutesLeft = 0;
                }
                break;
            case 0x02:
                if (arg == 0x00 && p.length > 2) {
                    role(p[2]);
                }
                break;
            default:
                break;
        }
    }

    private void sendBattery() {
        send(0x87, state.batteryStatus, state.batteryMillivolts >> 8, state.batteryMillivolts & 0xFF, state.batteryLevel);
    }

    /** 8A n favourite-MAC {MAC name(32, zero padded)}×n; the app needs the exact length. */
    private void sendPairedPhones() {
        int n = state.pairedPhones.size();
        int[] reply = new int[8 + 38 * n];
        reply[0] = 0x8A;
        reply[1] = n;
        if (state.favouriteMac != null) {
            putMac(reply, 2, state.favouriteMac);
        }
        for (int i = 0; i < n; i++) {
            SpeakerState.PairedPhone phone = state.pairedPhones.get(i);
            putMac(reply, 8 + 38 * i, phone.mac);
            int[] name = utf8(phone.name, 32);
            System.arraycopy(name, 0, reply, 14 + 38 * i, name.length);
        }
        send(reply);
    }

    private void sendUsage(int type) {
        Long counted = state.usage.get(type);
        long value = counted == null ? 0 : counted;
        if (type == 0x02) {
            send(0x93, 0x00, type, (int) (value >> 24) & 0xFF, (int) (value >> 16) & 0xFF,
                    (int) (value >> 8) & 0xFF, (int) value & 0xFF);
        } else {
            send(0x93, 0x00, type, (int) (value >> 8) & 0xFF, (int) value & 0xFF);
        }
    }

    private void sendVersion(int type) {
        switch (type) {
            case 0x00:
                send(concat(new int[]{0x82, 0x00}, utf8(state.modelName, Integer.MAX_VALUE)));
                break;
            case 0x01:
                send(0x82, 0x01, state.hardwareStage);
                break;
            case 0x02:
                send(concat(new int[]{0x82, 0x02}, version(state.mcuBootVersion, 4)));
                break;
            case 0x03:
                send(concat(new int[]{0x82, 0x03}, version(state.mcuFirmware, 4)));
                break;
            case 0x04:
                int[] bt = version(state.btFirmware, 5);
                send(0x82, 0x04, bt[0], bt[1], bt[2], bt[3], bt[4] >> 8, bt[4] & 0xFF);
                break;
            case 0x05:
                send(concat(new int[]{0x82, 0x05}, version(state.voiceFirmware, 4)));
                break;
            default:
                break;
        }
    }

    /** D2 00 link status, 01/02 master/slave battery, 03/04 master/slave id (last two address bytes). */
    private void sendTws(int type) {
        StandInSpeaker master = null;
        StandInSpeaker slave = null;
        if (state.twsLinked && partner != null) {
            master = state.twsMode == 0x02 ? this : partner;
            slave = master == this ? partner : this;
        }
        if (type == 0x00) {
            send(0x96, 0x00, state.twsLinked ? 0x01 : 0x00);
        } else if (type == 0x01 || type == 0x02) {
            StandInSpeaker member = type == 0x01 ? master : slave;
            if (member == null) {
                send(0x96, type, 0x00, 0x00, 0x00, 0x00);
            } else {
                SpeakerState s = member.state;
                send(0x96, type, s.batteryStatus, s.batteryMillivolts >> 8, s.batteryMillivolts & 0xFF, s.batteryLevel);
            }
        } else if (type == 0x03 || type == 0x04) {
            StandInSpeaker member = type == 0x03 ? master : slave;
            byte[] address = member == null ? new byte[6] : member.addressBytes();
            send(0x96, type, address[4] & 0xFF, address[5] & 0xFF);
        }
    }

    /** D0 tt vv: tone, auto power off, learn mode, TWS tone test, finish TWS, sound-mode restoration. */
    private void setting(int type, int value) {
        switch (type) {
            case 0x00:
                state.audioTone = value != 0;
                break;
            case 0x01:
                state.autoPowerOff = value != 0;
                break;
            case 0x02:
                if (value <= 2) {
                    state.learnMode = value;
                }
                break;
            case 0x03:
                state.twsToneTest = value;
                break;
            case 0x04:
                // ungrouped by the app, which then polls the mode: no status report
                leaveTws(false);
                break;
            case 0x05:
                state.soundModeRestoration = value != 0;
                break;
            default:
                break;
        }
    }

    /** ED 00 MAC 01/00 sets/clears the favourite; ED 01 MAC name 00 renames. */
    private void editPairedPhone(int[] p) {
        if (p.length < 8) {
            return;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            mac.append(String.format("%02X", p[i]));
        }
        SpeakerState.PairedPhone phone = state.findPhone(mac.toString());
        if (phone == null) {
            return;
        }
        if (p[1] == 0x00 && p.length > 8) {
            if (p[8] == 0x01) {
                state.favouriteMac = phone.mac;
            } else if (phone.mac.equals(state.favouriteMac)) {
                state.favouriteMac = null;
            }
        } else if (p[1] == 0x01) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            for (int i = 8; i < p.length && p[i] != 0 && name.size() < 32; i++) {
                name.write(p[i]);
            }
            phone.name = new String(name.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** 02 00 F4 enters NSPK, then E0/E1 picks master/slave; a master and a slave nearby form a pair. */
    private void role(int action) {
        if (action == 0xF4) {
            state.nspkEntered = true;
        } else if ((action == 0xE0 || action == 0xE1) && state.nspkEntered) {
            state.pendingRole = action;
            StandInSpeaker master = null;
            StandInSpeaker slave = null;
            for (StandInSpeaker s : AIR) {
                if (s.on && !s.state.twsLinked && s.state.nspkEntered) {
                    if (s.state.pendingRole == 0xE0 && master == null) {
                        master = s;
                    } else if (s.state.pendingRole == 0xE1 && slave == null) {
                        slave = s;
                    }
                }
            }
            if (master != null && slave != null) {
                master.joinTws(slave, 0x02);
                slave.joinTws(master, 0x03);
                master.sendDelayed(TWS_LINK_MS, 0x96, 0x00, 0x01);
            }
        }
    }

    private void joinTws(StandInSpeaker other, int mode) {
        partner = other;
        state.twsLinked = true;
        state.twsMode = mode;
        state.nspkEntered = false;
        state.pendingRole = 0;
        advertise();
    }

    /** Both speakers of a pair go back to single mode; role commands start over. */
    private void leaveTws(boolean report) {
        state.nspkEntered = false;
        state.pendingRole = 0;
        state.twsMode = 0x00;
        StandInSpeaker other = unlink(report);
        if (other != null) {
            other.leaveTws(report);
        }
    }

    /**
     * Ends the pair on this side, keeping the last mode; a speaker that was linked reports TWS
     * status 0 when asked to (as it reports 1 when the pair forms). Returns the partner if it still has this one.
     */
    private StandInSpeaker unlink(boolean report) {
        StandInSpeaker other = partner;
        partner = null;
        if (state.twsLinked) {
            state.twsLinked = false;
            if (on && report) {
                send(0x96, 0x00, 0x00);
            }
        }
        advertise();
        return other != null && other.partner == this ? other : null;
    }

    // ---------------------------------------------------------------- helpers

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            main.post(runnable);
        }
    }

    private static void putMac(int[] into, int at, String mac) {
        for (int i = 0; i < 6; i++) {
            into[at + i] = Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** UTF-8 bytes of text, cut to max bytes, padded with zeros to max when max is a record size. */
    private static int[] utf8(String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] out = new int[max == Integer.MAX_VALUE ? bytes.length : max];
        for (int i = 0; i < bytes.length && i < out.length; i++) {
            out[i] = bytes[i] & 0xFF;
        }
        return out;
    }

    /** "a.b.c.d" (and ".build" for BT firmware) as bytes; the last part of five is 16-bit. */
    private static int[] version(String text, int parts) {
        String[] split = text.split("\\.");
        int[] out = new int[parts];
        for (int i = 0; i < parts && i < split.length; i++) {
            out[i] = Integer.parseInt(split[i]);
        }
        return out;
    }

    private static int[] concat(int[] head, int[] tail) {
        int[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }
}
