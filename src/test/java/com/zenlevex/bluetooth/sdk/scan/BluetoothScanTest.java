/*
 * Tests BluetoothScan's static start and stop entry points for LE and classic scans. The scan
 * callback turns each event into a string: "started", "stopped", or the device class, name and
 * RSSI. A timeout argument of 2 lets the scan stop itself within 2 seconds of Phone.run. Scans
 * started with 0 are stopped by the test itself. The @After method stops any scan still running so
 * it cannot feed events into the next test. found() runs one filtered scan and reports whether the
 * key appeared.
 */
package com.zenlevex.bluetooth.sdk.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** LE and classic scans through BluetoothScan, against the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    /**
     * Matches the format onScanDevice records for an LE result, for example "LeBluetoothDevice",
     * then the key's name and its RSSI.
     */
    private static final String KEY_FOUND_LE = "LeBluetoothDevice " + StandInKey.NAME + " " + StandInKey.RSSI;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final IBluetoothScanCallback callback = new IBluetoothScanCallback() {
        @Override public void onScanStarted() { events.add("started"); }
        @Override public void onScanDevice(BaseBluetoothDevice device) {
            events.add(device.getClass().getSimpleName() + " " + device.getDeviceName() + " " + device.getDeviceRssi());
        }
        @Override public void onScanStopped() { events.add("stopped"); }
    };

    @Before
    public void bluetoothOn() {
        Phone.bluetoothOn();
    }

    @After
    public void stopScan() {
        BluetoothScan.btCommstopScan();
    }

    @Test
    public void leScanReportsTheKeyUntilItsTimeout() {
        assertEquals(BluetoothErrCode.FT_SUCCESS,
                BluetoothScan.btCommStartScan(context, BluetoothDeviceType.BLUETOOTH_LE, 2, null, callback));
        // After one second the key has been reported once and the 2-second timeout has not yet
        // fired, so there is no "stopped" yet.
        Phone.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("started", KEY_FOUND_LE), events);
        // One more second reaches the timeout, and "stopped" must be appended exactly once.
        Phone.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("started", KEY_FOUND_LE, "stopped"), events);
    }

    @Test
    public void stopEndsTheScanAtOnce() {
        BluetoothScan.btCommStartScan(context, BluetoothDeviceType.BLUETOOTH_LE, 0, null, callback);
        // "stopped" is checked with no Phone.run, so btCommstopScan must report it before
        // returning.
        BluetoothScan.btCommstopScan();
        assertEquals(Arrays.asList("started", "stopped"), events);
    }

    @Test
    public void bluetoothOffIsReported() {
        // With the adapter off, both scan types must be refused before starting. A null type gives
        // FT_INVALID_PARAMETER even while the adapter is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothErrCode.FT_BT_NOT_ENABLED,
                BluetoothScan.btCommStartScan(context, BluetoothDeviceType.BLUETOOTH_LE, 2, null, callback));
        assertEquals(BluetoothErrCode.FT_BT_NOT_ENABLED,
                BluetoothScan.btCommStartScan(context, BluetoothDeviceType.BLUETOOTH_CLASSIC, 2, null, callback));
        assertEquals(BluetoothErrCode.FT_INVALID_PARAMETER,
                BluetoothScan.btCommStartScan(context, null, 2, null, callback));
    }

    @Test
    public void classicDiscoveryReportsTheKeyAsAClassicDevice() {
        assertEquals(BluetoothErrCode.FT_SUCCESS,
                BluetoothScan.btCommStartScan(context, BluetoothDeviceType.BLUETOOTH_CLASSIC, 2, null, callback));
        Phone.run(Duration.ofSeconds(2));
        // Classic discovery must wrap the same key as a ClassicBluetoothDevice and stop at its
        // 2-second timeout.
        assertEquals(Arrays.asList("started", "ClassicBluetoothDevice " + StandInKey.NAME + " " + StandInKey.RSSI, "stopped"), events);
    }

    /**
     * Exactly 3 events means "started", the key, and "stopped". A filtered-out key leaves 2, and a
     * second report of the key would make 4, which also reads as false.
     */
    private boolean found(BluetoothDeviceType type, BluetoothScanFilter filter) {
        events.clear();
        BluetoothScan.btCommStartScan(context, type, 0, Collections.singletonList(filter), callback);
        Phone.run(Duration.ofSeconds(1));
        BluetoothScan.btCommstopScan();
        return events.size() == 3;
    }

    @Test
    public void filtersThatDoNotFitHideTheKey() {
        BluetoothDeviceType le = BluetoothDeviceType.BLUETOOTH_LE;
        // Every criterion is set to StandInKey's own values, so all of them must pass together for
        // the key to be reported.
        assertEquals(true, found(le, new BluetoothScanFilter.Builder().setDeviceName(StandInKey.NAME)
                .setDeviceAddress(StandInKey.ADDRESS).setDeviceNamePrefix("FT_").setRssi(-50, -60)
                .setManufacturerData(StandInKey.MANUFACTURER_DATA).setServiceUuids(new UUID[]{StandInKey.SERVICE}).build()));
        // Each following filter changes one criterion alone, so each is shown to exclude the key
        // by itself.
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setDeviceName("FT_OTHER").build()));
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setServiceUuids(new String[]{"0000180f-0000-1000-8000-00805f9b34fb"}).build()));
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setDeviceAddress("00:11:22:33:44:55").build()));
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setManufacturerData(new byte[]{1}).build()));
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setRssi(-20, -40).build()));
        assertEquals(false, found(le, new BluetoothScanFilter.Builder().setDeviceNamePrefix("JK_").build()));

        BluetoothDeviceType classic = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        // In a classic scan the name prefix and RSSI range still apply. A manufacturer-data filter
        // hides the key even when given the key's own data.
        assertEquals(true, found(classic, new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").setRssi(-50, -60).build()));
        assertEquals(false, found(classic, new BluetoothScanFilter.Builder().setManufacturerData(StandInKey.MANUFACTURER_DATA).build()));
        assertEquals(false, found(classic, new BluetoothScanFilter.Builder().setDeviceAddress("00:11:22:33:44:55").build()));
    }
}
