/*
 * Walks a raw advertisement record one structure at a time: each starts with a length byte that
 * counts the type byte and the data after it, so the next structure begins at index + length + 1.
 * Only the 16-bit and 128-bit service-list types are examined, and 16-bit entries are widened to
 * full UUIDs with the Bluetooth base UUID before comparison. The one instance from getParser keeps
 * the latest result in mIsValidSensor, so isValidSensor must be read straight after
 * decodeDeviceAdvData.
 */
package com.renlania.ble.scanner;

import java.util.UUID;

/**
 * Decodes an advertisement's AD structures (length, type, data) and tells whether its list of
 * service UUIDs holds the one asked for.
 */
public class ScannerServiceParser {

    private static final int SERVICES_MORE_AVAILABLE_16_BIT = 0x02;
    private static final int SERVICES_COMPLETE_LIST_16_BIT = 0x03;
    private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
    private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x07;
    /** The low half of the Bluetooth base UUID, 0000xxxx-0000-1000-8000-00805F9B34FB. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private static ScannerServiceParser mParser;
    private boolean mIsValidSensor = false;

    public static synchronized ScannerServiceParser getParser() {
        if (mParser == null) {
            mParser = new ScannerServiceParser();
        }
        return mParser;
    }

    public boolean isValidSensor() {
        return mIsValidSensor;
    }

    /**
     * Throws IllegalArgumentException when a structure runs past the end of the record.
     */
    public void decodeDeviceAdvData(byte[] data, UUID service) {
        // Cleared first, so a record with no match reports false even after an earlier record
        // matched.
        mIsValidSensor = false;
        int index = 0;
        while (index < data.length) {
            int length = data[index] & 0xFF;
            // A zero length ends the walk; any bytes after it are treated as padding.
            if (length == 0) {
                break;
            }
            // The structure's last byte is at index + length and must lie inside the array; with 5
            // bytes, length 4 at index 0 fits, while length 5 throws.
            if (index + length >= data.length) {
                throw new IllegalArgumentException("AD structure at " + index + " runs past the record");
            }
            int type = data[index + 1] & 0xFF;
            int end = index + length + 1;
            if (type == SERVICES_MORE_AVAILABLE_16_BIT || type == SERVICES_COMPLETE_LIST_16_BIT) {
                for (int i = index + 2; i + 2 <= end; i += 2) {
                    // Two bytes, low byte first: 0x09 then 0x18 give 0x1809.
                    long uuid16 = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
                    // Shifting into bits 32 to 47 and adding 0x1000 builds the high half
                    // 0x0000xxxx00001000; for 0x1809 the result is
                    // 00001809-0000-1000-8000-00805f9b34fb.
                    if (service.equals(new UUID((uuid16 << 32) | 0x1000L, BASE_UUID_LSB))) {
                        mIsValidSensor = true;
                    }
                }
            } else if (type == SERVICES_MORE_AVAILABLE_128_BIT || type == SERVICES_COMPLETE_LIST_128_BIT) {
                // Only whole 16-byte entries are read and a short tail is skipped; a length of 1,
                // type only, reads no entries in either loop.
                for (int i = index + 2; i + 16 <= end; i += 16) {
                    // little-endian: the last byte is the most significant
                    long lsb = 0;
                    long msb = 0;
                    for (int k = 0; k < 8; k++) {
                        lsb |= (data[i + k] & 0xFFL) << (8 * k);
                        msb |= (data[i + 8 + k] & 0xFFL) << (8 * k);
                    }
                    // A match sets the flag and the walk carries on; later entries never clear it.
                    if (service.equals(new UUID(msb, lsb))) {
                        mIsValidSensor = true;
                    }
                }
            }
            index = end;
        }
    }
}
