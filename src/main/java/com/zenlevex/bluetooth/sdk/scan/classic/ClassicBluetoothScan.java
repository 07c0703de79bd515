/*
 * Runs classic Bluetooth discovery. startBtScan checks its arguments and the adapter, registers a
 * receiver for ACTION_FOUND, starts discovery and can post a timeout. The receiver filters each
 * found device and reports matches to the callback. Either stopBtScan or the timeout ends the scan
 * through cancelDiscovery, which cancels discovery, unregisters the receiver, clears all per-scan
 * state and reports onScanStopped. isScanning keeps a second start or a second stop from acting.
 */
package com.zenlevex.bluetooth.sdk.scan.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

/**
 * Classic discovery. Found devices arrive as ACTION_FOUND broadcasts on the main thread and are
 * matched against the filters as LeBluetoothScan does; classic devices carry no manufacturer data,
 * so a filter that asks for some matches none of them. One instance runs one scan at a time.
 */
public final class ClassicBluetoothScan implements IBluetoothScan {

    private final String TAG = getClass().getSimpleName();

    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    /**
     * Set last in startBtScan and cleared only in cancelDiscovery.
     */
    private boolean isScanning;
    private Handler mUiHandler;
    private Runnable scanRunnable;

    private IBluetoothScanCallback mBtScanCallback;
    private List<BluetoothScanFilter> mBtScanFilter;

    /**
     * Filters are alternatives: a device is reported when any one filter passes all of its
     * non-null conditions. A null or empty list reports every device.
     */
    private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The callback is null once the scan has stopped, so a late broadcast is dropped.
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) || mBtScanCallback == null)
                return;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
                return;
            // A missing RSSI reads as -32768, which fails any filter whose minimum is above that.
            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            String radioName = device.getName();
            // Trimmed, so an advertised "Key " matches a filter name of "Key".
            if (radioName != null)
                radioName = radioName.trim();

            if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                boolean matched = false;
                for (BluetoothScanFilter scanFilter : mBtScanFilter) {
                    if (scanFilter.getDeviceName() != null && !scanFilter.getDeviceName().equals(radioName))
                        continue;
                    if (scanFilter.getDeviceAddress() != null && !scanFilter.getDeviceAddress().equals(device.getAddress()))
                        continue;
                    if (scanFilter.getManufacturerData() != null)
                        continue;
                    // Both bounds are inclusive: with minimum -80 and maximum -40, an RSSI of -60
                    // passes and -85 fails.
                    if (rssi > scanFilter.getDeviceMaxRssi() || rssi < scanFilter.getDeviceMinRssi())
                        continue;
                    if (scanFilter.getDeviceNamePrefix() != null
                            && (radioName == null || !radioName.startsWith(scanFilter.getDeviceNamePrefix())))
                        continue;
                    matched = true;
                    break;
                }
                if (!matched)
                    return;
            }
            mBtScanCallback.onScanDevice(new ClassicBluetoothDevice.ClassicBuilder(device)
                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC)
                    .setBtDevRssi(rssi)
                    .build());
        }
    };

    @Override
    public BluetoothErrCode startBtScan(Context mContext, int scanDurationSeconds, List<BluetoothScanFilter> mBtScanFilter, IBluetoothScanCallback mBtScanCallback) {
        if (isScanning)
            return BluetoothErrCode.FT_SUCCESS;

        if (mContext == null || mBtScanCallback == null)
            return BluetoothErrCode.FT_INVALID_PARAMETER;

        BluetoothManager mBtManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null)
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;

        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null)
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;

        if (!mBtAdapter.isEnabled())
            return BluetoothErrCode.FT_BT_NOT_ENABLED;

        this.mContext = mContext;
        this.mBtScanFilter = mBtScanFilter;
        this.mBtScanCallback = mBtScanCallback;
        mUiHandler = new Handler(mContext.getMainLooper());
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDiscovery();
            }
        };

        mContext.getApplicationContext().registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter.startDiscovery();

        // Zero or a negative duration posts no timeout, and the scan runs until stopBtScan. A
        // duration of 12 posts the stop after 12000 ms.
        if (scanDurationSeconds > 0)
            mUiHandler.postDelayed(scanRunnable, scanDurationSeconds * 1000);

        isScanning = true;
        // Called on the caller's thread before startBtScan returns.
        mBtScanCallback.onScanStarted();

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * Returns success whether or not a scan was running; a pending timeout is removed first so it
     * cannot fire after the stop.
     */
    @Override
    public synchronized BluetoothErrCode stopBtScan() {
        BtLog.i(TAG, "stopBtScan enter");
        if (!isScanning)
            return BluetoothErrCode.FT_SUCCESS;

        if (scanRunnable != null) {
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        cancelDiscovery();

        return BluetoothErrCode.FT_SUCCESS;
    }

    // Synchronized, as stopBtScan is: of the timeout and a stop, the second finds the scan stopped.
    private synchronized void cancelDiscovery() {
        if (!isScanning)
            return;
        mBtAdapter.cancelDiscovery();
        mContext.getApplicationContext().unregisterReceiver(mFoundReceiver);

        // Clearing these lets the same instance start a new scan later.
        isScanning = false;
        mBtScanFilter = null;
        mUiHandler = null;
        mBtAdapter = null;
        mContext = null;
        // Runs while the lock is held: on the main thread for a timeout, or on the stopBtScan
        // caller's thread otherwise. The callback is cleared only after being told.
        mBtScanCallback.onScanStopped();
        mBtScanCallback = null;
    }
}
