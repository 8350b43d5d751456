/*
 * Feeds BLE scan records built by advert into ScanResultProcessUtil.addSpeaker and checks how the
 * length of the 0xFEDA service data decides a speaker's ID, group address and group status.
 * getShowSpeakerList then turns a map of speakers keyed by ID into display rows, merging a pair
 * that shares a group into one row.
 */
package com.brarovex.speaker.trevolo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;

import com.brarovex.speaker.trevolo.models.BLESpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class ScanResultProcessUtilTest {

    @Before
    public void setUp() {
        // Granted before each test, before any device is created or read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void twoByteAdvertIsKeyedByAddress() {
        // With two bytes of service data, the device ID falls back to the Bluetooth address, with
        // an empty group address and status 0; the name comes from the local-name field.
        BLESpeaker speaker = ScanResultProcessUtil.addSpeaker(device("00:11:22:33:44:55"), advert("SPK-A", 0x01, 0x02), -40);
        assertEquals("00:11:22:33:44:55", speaker.getDeviceId());
        assertEquals("", speaker.getGroupAddress());
        assertEquals(0, speaker.getGroupStatus());
        assertEquals("SPK-A", speaker.getName());
    }

    @Test
    public void twelveByteAdvertGivesIdsAndRole() {
        BLESpeaker speaker = ScanResultProcessUtil.addSpeaker(device("00:11:22:33:44:56"),
                advert("SPK-B", 0x05, 0x01, 0x01, 0x00, 0x1A, 0x2B, 0xC3, 0x4D, 0x1A, 0x2B, 0xC3, 0x4D), -40);
        // Both values are the upper-case hex of the four-byte run that appears twice in the
        // payload.
        assertEquals("1A2BC34D", speaker.getDeviceId());
        assertEquals("1A2BC34D", speaker.getGroupAddress());
        assertEquals(1, speaker.getGroupStatus());
    }

    @Test
    public void seventeenBytePairIsOneRowOfTwo() {
        ConcurrentHashMap<String, BLESpeaker> speakers = new ConcurrentHashMap<>();
        // The two pair adverts share their last six-byte run (1 to 6) and their final byte; the
        // third is a plain two-byte advert.
        put(speakers, ScanResultProcessUtil.addSpeaker(device("00:11:22:33:44:57"),
                advert("MAIN", 0x0c, 0x01, 0x05, 0x00, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 0x07), -40));
        put(speakers, ScanResultProcessUtil.addSpeaker(device("00:11:22:33:44:58"),
                advert("MEMBER", 0x0c, 0x01, 0x06, 0x00, 10, 11, 12, 13, 14, 15, 1, 2, 3, 4, 5, 6, 0x07), -40));
        put(speakers, ScanResultProcessUtil.addSpeaker(device("00:11:22:33:44:59"), advert("SINGLE", 0x01, 0x02), -40));

        ScanResultProcessUtil.getShowSpeakerList(speakers);
        // Two rows come back: the pair as one row whose ID is the shared run in hex and which
        // holds both speakers, followed by the single speaker as its own row keyed by its address.
        List<BLESpeaker> shown = ScanResultProcessUtil.getShowSpeakerList(speakers);
        assertEquals(2, shown.size());
        assertEquals("010203040506", shown.get(0).getDeviceId());
        assertEquals(2, shown.get(0).getGroupInfo().size());
        assertEquals("00:11:22:33:44:59", shown.get(1).getDeviceId());
        assertEquals(1, shown.get(1).getGroupInfo().size());
    }

    private static void put(ConcurrentHashMap<String, BLESpeaker> speakers, BLESpeaker speaker) {
        // Keyed by device ID, so two speakers with the same ID would leave only the later one.
        speakers.put(speaker.getDeviceId(), speaker);
    }

    private static BluetoothDevice device(String address) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        // Robolectric's adapter returns a device for any well-formed address.
        return manager.getAdapter().getRemoteDevice(address);
    }

    /**
     * Service data for UUID 0xFEDA followed by a complete local name.
     */
    private static ScanRecord advert(String name, int... serviceData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length byte counts the type byte and the two UUID bytes as well as the data, so two
        // bytes of data give 5.
        out.write(serviceData.length + 3);
        // 0x16 is the Bluetooth AD type for service data with a 16-bit UUID.
        out.write(0x16);
        // The UUID is written low byte first, giving 0xFEDA.
        out.write(0xDA);
        out.write(0xFE);
        for (int b : serviceData) {
            // write keeps only the low eight bits, so values such as 0xC3 go in as single bytes.
            out.write(b);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The length is the name's UTF-8 byte count plus the 0x09 complete-local-name type byte,
        // so SPK-A gives 6.
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return ScanRecord.parseFromBytes(out.toByteArray());
    }
}
