/*
 * Parses raw LE advertisement bytes into a local name, a list of service UUIDs and manufacturer
 * data keyed by company id. parseFromBytes walks the structures and dispatches on each type byte,
 * handing UUID lists to parseUuids, which expands each one through parseUuid. The getters return
 * the parsed collections themselves, not copies.
 */
package com.zenlevex.bluetooth.sdk.scan.le;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An LE advertisement parsed from its raw bytes: a run of AD structures, each a length byte, a
 * type byte and length - 1 bytes of data. Multi-byte fields are little endian.
 */
public final class LeBluetoothParsedScanRecord {

    /**
     * Only these types are read; any other structure is skipped by its length.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** 16- and 32-bit UUIDs are short forms of this base UUID. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * A short UUID value goes into the upper 32 bits of the most significant half, next to this
     * constant: 0x180D becomes 0000180D-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_MSB_LOW = 0x1000L;

    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;
    private final Map<Integer, byte[]> manufacturerSpecificData;

    private LeBluetoothParsedScanRecord(String deviceName, List<ParcelUuid> serviceUuids,
                                        Map<Integer, byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Complete or shortened local name, or null when the advertisement carries none.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The data that follows the given 16-bit company id, or null.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        // Keys are the two bytes after the type, read little endian. The array is the stored one,
        // not a copy.
        return manufacturerSpecificData.get(manufacturerId);
    }

    /**
     * UUIDs appear in advertisement order, duplicates kept.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Returns null for null bytes, or when a structure runs past the end of the bytes. A zero length
     * byte ends the significant part, as in the padding of a 31-byte advertisement.
     */
    public static LeBluetoothParsedScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String name = null;
        List<ParcelUuid> uuids = new ArrayList<>();
        Map<Integer, byte[]> manufacturerData = new HashMap<>();

        int pos = 0;
        while (pos < scanRecord.length) {
            // Masking keeps lengths above 127 positive.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // The length covers the type byte plus the data. For a 31-byte array, a structure
            // whose length byte is at index 28 may have length 2, ending at index 30.
            if (pos + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos] & 0xFF;
            int start = pos + 1;
            // A length of 1 leaves no data: the name becomes empty, no UUIDs are added and
            // manufacturer data is ignored.
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 2, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 4, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 16, uuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // Decoded with the platform default charset. A later name structure, short or
                    // complete, replaces an earlier one.
                    name = new String(scanRecord, start, dataLength);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (dataLength >= 2) {
                        // Bytes 0x59 0x00 at start give id 0x0059; the data is whatever follows
                        // them. A repeated id keeps the last value.
                        int id = ((scanRecord[start + 1] & 0xFF) << 8) | (scanRecord[start] & 0xFF);
                        manufacturerData.put(id, Arrays.copyOfRange(scanRecord, start + 2, start + dataLength));
                    }
                    break;
                default:
                    break;
            }
            // pos sits on the type byte, so adding the length lands on the next length byte.
            pos += length;
        }
        return new LeBluetoothParsedScanRecord(name, uuids, manufacturerData);
    }

    private static void parseUuids(byte[] bytes, int start, int dataLength, int uuidLength,
                                   List<ParcelUuid> uuids) {
        // Trailing bytes that make up less than a whole UUID are ignored: five data bytes of
        // 16-bit UUIDs give two UUIDs.
        for (int offset = start; offset + uuidLength <= start + dataLength; offset += uuidLength) {
            uuids.add(new ParcelUuid(parseUuid(bytes, offset, uuidLength)));
        }
    }

    private static UUID parseUuid(byte[] bytes, int offset, int uuidLength) {
        if (uuidLength == 16) {
            long lsb = 0;
            long msb = 0;
            // Little endian over 16 bytes: byte offset+15 becomes the top byte of msb, and byte
            // offset becomes the bottom byte of lsb.
            for (int i = 7; i >= 0; i--) {
                lsb = (lsb << 8) | (bytes[offset + i] & 0xFF);
                msb = (msb << 8) | (bytes[offset + 8 + i] & 0xFF);
            }
            return new UUID(msb, lsb);
        }
        // Bytes 0x0D 0x18 give 0x180D.
        long shortUuid = 0;
        for (int i = uuidLength - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (bytes[offset + i] & 0xFF);
        }
        return new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
    }
}
