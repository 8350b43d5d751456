/*
 * Parses the raw bytes of a BLE advertisement into a BleAdvertisedData, reading only the local
 * name entries.
 */
package com.brarovex.speaker.trevolo.util;

import java.nio.charset.StandardCharsets;

public class BleUtil {

    private static final int TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Walks the AD structures (length, type, data) of a raw scan record up to a zero length or a
     * structure cut off by the end. A complete local name wins over a shortened one.
     */
    public static BleAdvertisedData parseAdvertisedData(byte[] scanRecordBytes) {
        String name = null;
        int index = 0;
        while (scanRecordBytes != null && index < scanRecordBytes.length) {
            // Masked to 0..255 because Java bytes are signed. The length counts the type byte plus
            // the data.
            int length = scanRecordBytes[index] & 0xFF;
            // Stops when the structure's last byte, at index + length, would lie past the array.
            // Example: length 5 at index 0 needs indices 0 to 5.
            if (length == 0 || index + length >= scanRecordBytes.length) {
                break;
            }
            int type = scanRecordBytes[index + 1] & 0xFF;
            if (type == TYPE_COMPLETE_LOCAL_NAME || (type == TYPE_SHORTENED_LOCAL_NAME && name == null)) {
                // The data starts after the length and type bytes and is length - 1 bytes long.
                name = new String(scanRecordBytes, index + 2, length - 1, StandardCharsets.UTF_8);
            }
            // Skips the length byte and the length bytes after it, landing on the next structure.
            index += length + 1;
        }
        return new BleAdvertisedData(name);
    }
}
