/*
 * Runs a Bluetooth LE device scan for a caller and reports each accepted device on the main
 * thread. startBtScan checks the context, callback and adapter, builds the scan callback for the
 * API level, starts the platform scan and, for a positive duration, posts a timeout that ends it;
 * stopBtScan can end it sooner. Both ways end in cancelDiscovery, which stops the platform scan,
 * clears the shared fields and calls onScanStopped. Each advertisement is checked against the
 * caller's filters, wrapped in an LeBluetoothDevice and posted to the main-thread handler, where
 * onScanDevice runs only while a callback is still set.
 */
package com.zenlevex.bluetooth.sdk.scan.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.Arrays;
import java.util.List;

/**
 * One scan at a time per instance: the fields below hold the current scan's state, set by
 * startBtScan and cleared by cancelDiscovery.
 */
@SuppressLint("NewApi")
public final class LeBluetoothScan implements IBluetoothScan {

    /**
     * Log tag taken from the runtime class, which is LeBluetoothScan since the class is final.
     */
    private final String TAG = getClass().getSimpleName();

    // manufacturer id used to extract the manufacturer specific data from advertisements
    private final int FT_MANU_ID = 2414;

    /**
     * Set by startBtScan and set back to null by cancelDiscovery, so they are non-null only while
     * a scan runs.
     */
    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    /**
     * True from the end of a successful startBtScan until cancelDiscovery; a second start or stop
     * in the same state does nothing and returns FT_SUCCESS.
     */
    private boolean isScanning;
    private Handler mUiHandler;

    /**
     * Pending timeout posted on mUiHandler, kept so stopBtScan can remove it before it fires.
     */
    private Runnable scanRunnable;

    // ble scan callback
    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback oldLeScanCallback;
    /**
     * Only one of the two callbacks is built, chosen by API level in initLeScanCallback; it is
     * kept as a field because the same instance passed to start must be passed to stop.
     */
    @SuppressWarnings("NewApi")
    private ScanCallback newLeScanCallback;

    private IBluetoothScanCallback mBtScanCallback;
    /**
     * Null or empty means every advertisement is reported; otherwise a device is reported when it
     * matches at least one filter.
     */
    private List<BluetoothScanFilter> mBtScanFilter;

    /**
     * Returns FT_SUCCESS at once while a scan runs, keeping the first scan's filters and callback.
     * Otherwise the checks run in order, so a null context or callback gives FT_INVALID_PARAMETER
     * before any adapter check, and a disabled adapter gives FT_BT_NOT_ENABLED only once BLE
     * support is confirmed. The callbacks are rebuilt on each start because cancelDiscovery nulls
     * them.
     */
    @Override
    public BluetoothErrCode startBtScan(final Context mContext, final int scanDurationSeconds, List<BluetoothScanFilter> mBtScanFilter, IBluetoothScanCallback mBtScanCallback) {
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

        if (!BluetoothUtil.isSystemSupportBLE(mContext))
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;

        if (!mBtAdapter.isEnabled())
            return BluetoothErrCode.FT_BT_NOT_ENABLED;

        // Must run before startScan or startLeScan below, which pass the callback field it fills.
        initLeScanCallback();

        isScanning = false;
        this.mContext = mContext;
        this.mBtScanFilter = mBtScanFilter;
        this.mBtScanCallback = mBtScanCallback;
        // Bound to the main looper, so the timeout and the onScanDevice calls run on the main
        // thread whatever thread calls this method.
        mUiHandler = new Handler(mContext.getMainLooper());
        // cancel the scan after given seconds
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDiscovery();
            }
        };

        // Lollipop and later use BluetoothLeScanner with no platform filters, so every
        // advertisement reaches onScanResult and all filtering happens there; low-latency mode
        // scans most often at the cost of power.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mBtAdapter.getBluetoothLeScanner().startScan(null, settings, newLeScanCallback);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Path for API 18 to 20, which hands raw scan record bytes to onLeScan.
            mBtAdapter.startLeScan(oldLeScanCallback);
        }

        // Zero or negative means no timeout, so the scan runs until stopBtScan. Example: 10
        // seconds posts the runnable 10000 ms ahead.
        if (scanDurationSeconds > 0)
            mUiHandler.postDelayed(scanRunnable, scanDurationSeconds * 1000);

        // Set only after the platform scan was started, so any early return above leaves the
        // object idle.
        isScanning = true;
        // Called on the caller's thread, unlike onScanDevice, which is posted to the main thread.
        mBtScanCallback.onScanStarted();

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * Removing the pending runnable first keeps the timeout from firing after this stop;
     * cancelDiscovery then does the teardown and calls onScanStopped.
     */
    @Override
    public synchronized BluetoothErrCode stopBtScan() {
        BtLog.i(TAG, "stopBtScan enter");
        if (!isScanning)
            return BluetoothErrCode.FT_SUCCESS;

        if (scanRunnable != null)
        {
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        cancelDiscovery();

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * Synchronized, as stopBtScan is, because both the main-thread timeout and stopBtScan on the
     * caller's thread can reach here; the one that comes second finds the scan stopped and returns.
     * It clears every field, so the next startBtScan must rebuild the callbacks and handler.
     */
    private synchronized void cancelDiscovery() {
        if (!isScanning)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // stopScan is skipped when the adapter gives no scanner object, but the callback field
            // is still dropped.
            if (mBtAdapter.getBluetoothLeScanner() != null)
                mBtAdapter.getBluetoothLeScanner().stopScan(newLeScanCallback);
            newLeScanCallback = null;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            mBtAdapter.stopLeScan(oldLeScanCallback);
            oldLeScanCallback = null;
        }

        isScanning = false;
        mBtScanFilter = null;
        mUiHandler = null;
        mBtAdapter = null;
        mContext = null;
        // The callback is read before it is nulled, so onScanStopped runs once; onScanDevice
        // runnables already posted then find a null callback and do nothing.
        mBtScanCallback.onScanStopped();
        mBtScanCallback = null;
    }

    /**
     * Builds only the callback the running API level uses; below API 18 neither is built. Both
     * variants apply the same rules: within one filter every non-null criterion must hold, the
     * RSSI bounds are checked for every filter, and the first filter that matches posts the device
     * once and ends the loop.
     */
    @SuppressLint("NewApi")
    private void initLeScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BtLog.i(TAG, "onScanResult enter : ThreadId : " + Thread.currentThread().getName());
                    if (result == null)
                        return;

                    // Device, RSSI and scan record come from the platform's already parsed result.
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    ScanRecord sr = result.getScanRecord();

                    // get the uuid of the scanRecord
                    List<ParcelUuid> uuidsList = sr.getServiceUuids();
                    BtLog.e(TAG, "radioUuids : " + uuidsList);
                    // get the name of the scanRecord
                    String radioName = sr.getDeviceName();
                    BtLog.e(TAG, "radioName : " + radioName);
                    // Trimmed so a name padded with spaces still equals a filter name or starts
                    // with its prefix.
                    if (radioName != null)
                        radioName = radioName.trim();

                    // Payload for this one manufacturer id; null when the advertisement has none,
                    // so any filter that gives manufacturer data then rejects it.
                    final byte[] ftManuSpecData = sr.getManufacturerSpecificData(FT_MANU_ID);

                    if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                        // Filters are alternatives: a failing criterion moves on to the next
                        // filter with continue.
                        for (BluetoothScanFilter scanFilter : mBtScanFilter) {

                            String givenDeviceName = scanFilter.getDeviceName();
                            String deviceNamePrefix = scanFilter.getDeviceNamePrefix();
                            String deviceAddress = scanFilter.getDeviceAddress();
                            byte[] givenManuSpecData = scanFilter.getManufacturerData();
                            List<ParcelUuid> givenServiceUuids = scanFilter.getServiceUuids();
                            int maxRssi = scanFilter.getDeviceMaxRssi();
                            // Both bounds are ints checked for every filter; example: with min -90
                            // and max -40, an RSSI of -70 passes and -95 is skipped.
                            int minRssi = scanFilter.getDeviceMinRssi();

                            // name matching
                            if (givenDeviceName != null && !givenDeviceName.equals(radioName))
                                continue;

                            // address matching
                            if (deviceAddress != null && !deviceAddress.equals(device.getAddress()))
                                continue;

                            // manufacturer matching
                            if (givenManuSpecData != null && !Arrays.equals(givenManuSpecData, ftManuSpecData))
                                continue;

                            // service uuid matching: the advertisement must carry every given uuid
                            if (givenServiceUuids != null && !givenServiceUuids.isEmpty()
                                    && (uuidsList == null || !uuidsList.containsAll(givenServiceUuids)))
                                continue;

                            //RSSI matching
                            if (rssi > maxRssi || rssi < minRssi)
                                continue;

                            // name prefix matching
                            if (deviceNamePrefix != null && (radioName == null || !radioName.startsWith(deviceNamePrefix)))
                                continue;

                            // The raw bytes are parsed only for a device that has passed a filter.
                            LeBluetoothParsedScanRecord scanRecord = LeBluetoothParsedScanRecord.parseFromBytes(sr.getBytes());
                            final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                    .setBtDevRssi(rssi)
                                    .setBleParsedScanRecord(scanRecord)
                                    .build();

                            // mUiHandler is null once the scan was cancelled, so results arriving
                            // after stop are dropped. It is read once, as a stop may clear it.
                            Handler uiHandler = mUiHandler;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The callback is read when the runnable runs on the main
                                        // thread, so a device posted just before a stop is not
                                        // delivered.
                                        if (mBtScanCallback != null)
                                            mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                });
                            }
                            // Ending at the first matching filter reports a device that matches
                            // several filters once per advertisement.
                            break;
                        }
                    } else {
                        // With no filters every advertisement is parsed and reported.
                        LeBluetoothParsedScanRecord scanRecord = LeBluetoothParsedScanRecord.parseFromBytes(sr.getBytes());
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(scanRecord)
                                .build();

                        Handler uiHandler = mUiHandler;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtScanCallback != null)
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Failures are only logged; the caller's callback is not called.
                    BtLog.e(TAG, "onScanFailed errorCode = " + errorCode);
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 to 20 gives the raw record, so it is parsed first and the name, manufacturer
            // data and uuids come from that parse.
            oldLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    BtLog.i(TAG, "onLeScan enter");
                    LeBluetoothParsedScanRecord record = LeBluetoothParsedScanRecord.parseFromBytes(scanRecord);
                    // A record that fails to parse is dropped before any filter is tried.
                    if (record == null)
                        return;
                    // Unlike the Lollipop path, the name is not trimmed before matching.
                    String radioName = record.getDeviceName();
                    final byte[] ftManuSpecData = record.getManufacturerSpecificData(FT_MANU_ID);
                    final List<ParcelUuid> radioUuids = record.getServiceUuids();
                    if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                        for (BluetoothScanFilter scanFilter : mBtScanFilter) {

                            String givenDeviceName = scanFilter.getDeviceName();
                            String deviceNamePrefix = scanFilter.getDeviceNamePrefix();
                            String deviceAddress = scanFilter.getDeviceAddress();
                            byte[] givenManuSpecData = scanFilter.getManufacturerData();
                            List<ParcelUuid> givenServiceUuids = scanFilter.getServiceUuids();
                            int maxRssi = scanFilter.getDeviceMaxRssi();
                            int minRssi = scanFilter.getDeviceMinRssi();

                            // name matching
                            if (givenDeviceName != null && !givenDeviceName.equals(radioName))
                                continue;

                            // address matching
                            if (deviceAddress != null && !deviceAddress.equals(device.getAddress()))
                                continue;

                            // manufacturer matching
                            if (givenManuSpecData != null && !Arrays.equals(givenManuSpecData, ftManuSpecData))
                                continue;

                            // service uuid matching
                            if (givenServiceUuids != null && !givenServiceUuids.isEmpty()
                                    && (radioUuids == null || !radioUuids.containsAll(givenServiceUuids)))
                                continue;

                            // RSSI matching
                            if (rssi > maxRssi || rssi < minRssi)
                                continue;

                            // prefix matching
                            if (deviceNamePrefix != null && (radioName == null || !radioName.startsWith(deviceNamePrefix)))
                                continue;

                            // Reuses the parse made above instead of parsing the bytes again.
                            final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                    .setBtDevRssi(rssi)
                                    .setBleParsedScanRecord(record)
                                    .build();
                            // Same single read of mUiHandler as in the Lollipop path, for the same
                            // reason.
                            Handler uiHandler = mUiHandler;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mBtScanCallback != null)
                                            mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        // With no filters every parsed record is reported.
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(record)
                                .build();

                        Handler uiHandler = mUiHandler;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtScanCallback != null)
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                }
                            });
                        }
                    }
                }
            };
        }
    }
}
