/*
 * STAND-IN for the key (a device), part of StandInKey: while an LE scan runs, the key's
 * advertisement is found. Registered in robolectric.properties.
 */
package com.zenlevex.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowKeyLeScanner extends ShadowBluetoothLeScanner {

    @Override
    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        ScanResult key = StandInKey.scanResult();
        if (filters == null || filters.stream().anyMatch(filter -> filter.matches(key))) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, key);
        }
    }
}
