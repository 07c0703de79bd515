/*
 * Tests the rules the scans rely on, without a device. BluetoothScanFilter.Builder must reject bad
 * RSSI bounds and addresses. LeBluetoothParsedScanRecord.parseFromBytes must extract the name,
 * service UUIDs and manufacturer data from raw advertisement bytes, and return null for missing or
 * malformed input.
 */
package com.zenlevex.bluetooth.sdk.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothParsedScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the scans rest on: filter checks and advertisement parsing. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    @Test
    public void filterBuilderRefusesBadRssiAndAddresses() {
        BluetoothScanFilter.Builder builder = new BluetoothScanFilter.Builder();
        // Refused cases: a first bound below the second, a value above 0, a value below -100, and
        // an address in lowercase hex.
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(-80, -40));
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(1, -40));
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(-40, -101));
        assertThrows(IllegalArgumentException.class, () -> builder.setDeviceAddress("a0:b1:c2:d3:e4:f5"));
        // Equal bounds are accepted. A null address is allowed and leaves the filter without an
        // address.
        BluetoothScanFilter filter = builder.setRssi(-40, -40).setDeviceAddress(null).build();
        assertEquals(-40, filter.getDeviceMinRssi());
        assertNull(filter.getDeviceAddress());
    }

    @Test
    public void parsesNameUuidsAndManufacturerData() {
        // A sequence of length-type-data structures, each length counting the type byte and the
        // data, followed by zero padding that the parser must stop at.
        byte[] record = {
                2, 0x01, 0x06,
                4, 0x09, 'F', 'T', '_',
                5, 0x03, 0x0F, 0x18, 0x0A, 0x18,
                17, 0x07, 0x45, 0x46, 0x41, 0x53, 0x54, 0x46, 0x00, 0x00, (byte) 0xC4, 0x00, 0x02, 0x00, 0x01, 0x00, 0x54, 0x46,
                5, (byte) 0xFF, 0x6E, 0x09, 0x46, 0x54,
                0, 0, 0};
        LeBluetoothParsedScanRecord parsed = LeBluetoothParsedScanRecord.parseFromBytes(record);
        assertEquals("FT_", parsed.getDeviceName());
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("46540001-0002-00c4-0000-465453414645")), parsed.getServiceUuids());
        // For type 0xFF, the first two data bytes form the id, read low byte first, so 0x6E, 0x09
        // gives 0x096E. The rest is the data.
        assertArrayEquals(new byte[]{0x46, 0x54}, parsed.getManufacturerSpecificData(0x096E));
        // An id that does not appear in the record yields null.
        assertNull(parsed.getManufacturerSpecificData(0x004C));
    }

    @Test
    public void malformedOrMissingBytesGiveNoRecord() {
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(null));
        // The second structure claims 9 bytes, but only 2 remain, so the whole record is rejected.
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 9, 0x09, 'F'}));
    }
}
