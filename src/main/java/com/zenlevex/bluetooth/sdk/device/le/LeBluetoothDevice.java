/*
 * Wraps an Android BluetoothDevice found by an LE scan as an SDK device, built through the nested
 * LeBuilder from the scan's device type, RSSI and parsed scan record. All connection state lives
 * in a LeBluetoothCommunicate that connect creates and disconnect drops. getState, getGattService,
 * communicate and stopRecvData all delegate to it, and each treats its absence as not connected.
 * connect must succeed before communicate can send anything. communicate keeps the receive
 * callback so that disconnect can report the broken link to it before tearing down.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothParsedScanRecord;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

public class LeBluetoothDevice extends BaseBluetoothDevice {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Null until connect creates it and again after disconnect; getState reads its presence to
     * report the connection state.
     */
    private LeBluetoothCommunicate bluetoothCommunicate;
    private BluetoothDevice bluetoothDevice;
    private LeBluetoothParsedScanRecord leParsedScanRecord;
    /**
     * RSSI captured when the device was built from a scan; nothing here refreshes it.
     */
    private int btDevRssi;
    /**
     * Set only by an accepted communicate call; disconnect uses it to notify the last receiver.
     */
    private IBluetoothRecvCallback bluetoothRecvCallback;
    private BluetoothDeviceType bluetoothDeviceType;

    /**
     * Private, so instances come only from LeBuilder; any argument whose setter was not called
     * arrives as null, or 0 for the RSSI.
     */
    private LeBluetoothDevice(BluetoothDevice bluetoothDevice, BluetoothDeviceType bluetoothDeviceType,
                              int btDevRssi, LeBluetoothParsedScanRecord leParsedScanRecord) {
        super(bluetoothDevice);
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothDeviceType = bluetoothDeviceType;
        this.leParsedScanRecord = leParsedScanRecord;
        this.btDevRssi = btDevRssi;
    }

    @Override
    public BluetoothDeviceType getBtType() {
        return this.bluetoothDeviceType;
    }

    /**
     * Prefers the name the system reports for the device. If that is null or empty it falls back
     * to the name parsed from the advertisement, and to "" when no scan record was given. Example:
     * a system name of null with a record name of "X" returns "X".
     */
    @Override
    public String getDeviceName() {
        if (bluetoothDevice != null && !TextUtils.isEmpty(bluetoothDevice.getName())) {
            return bluetoothDevice.getName();
        }
        if (leParsedScanRecord == null) {
            return "";
        } else {
            return leParsedScanRecord.getDeviceName();
        }
    }

    @Override
    public int getDeviceRssi() {
        return btDevRssi;
    }

    @Override
    public String toString() {
        return this.getDeviceName() + "\n" + bluetoothDevice.getAddress();
    }

    /**
     * Returns null, not an empty list, while no communicator exists.
     */
    public List<BluetoothGattService> getGattService() {
        if (bluetoothCommunicate == null) {
            return null;
        }
        return bluetoothCommunicate.getGattService();
    }

    @Override
    public BluetoothErrCode connect(Context context, IBluetoothConnCallback
            bluetoothConnCallback) {
        BtLog.i(TAG,"LeBluetoothDevice connect enter");

        // Returns early when a connection exists or is under way, so repeated calls do not create
        // a second communicator.
        if (getState() == BluetoothConnState.STATE_CONNECTED) {
            return BluetoothErrCode.FT_SUCCESS;
        } else if (getState() == BluetoothConnState.STATE_CONNECTING) {
            return BluetoothErrCode.FT_CONNECTING;
        }
        // The environment check and the BLE support check each return their own error code before
        // any communicator is created.
        BluetoothErrCode errCode = BluetoothUtil.checkBluetoothEnv();
        if (errCode != BluetoothErrCode.FT_SUCCESS) {
            return errCode;
        }
        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        // Each attempt replaces any previous communicator, so getState now reports the state of
        // this one.
        bluetoothCommunicate = new LeBluetoothCommunicate();
        errCode = bluetoothCommunicate.initBtConnect(context);
        Log.d(TAG,"初始化"+errCode.getValue());
        if (errCode == BluetoothErrCode.FT_SUCCESS) {
            // The result of the connect request is returned as-is to the caller.
            return bluetoothCommunicate.btConnect(this, bluetoothConnCallback);
        }
        return errCode;
    }

    @Override
    public void disconnect() {
        // The receiver is notified first, while the communicator still exists.
        if (bluetoothRecvCallback != null) {
            bluetoothRecvCallback.onConnectionBroken(this);
        }
        if (bluetoothCommunicate != null) {
            bluetoothCommunicate.btDisconnect();
            // Clearing the field makes getState report STATE_DISCONNECTED and makes communicate
            // return FT_BT_NOT_CONNECTED until connect is called again.
            bluetoothCommunicate = null;
        }
    }

    @Override
    public synchronized BluetoothErrCode communicate(byte[] commandData, int timeOut,
                                                     IBluetoothRecvCallback bluetoothRecvCallback, int expectedRecvLen, Object parameterObj) {
        // Read once: disconnect, which is not synchronized, may clear the field meanwhile.
        LeBluetoothCommunicate communicate = bluetoothCommunicate;
        if (communicate != null) {
            // Any other parameter type, including null, yields FT_INVALID_PARAMETER without
            // sending anything or storing the callback.
            if (parameterObj instanceof LeBluetoothCommUuids) {
                this.bluetoothRecvCallback = bluetoothRecvCallback;
                return communicate.sendDataRecvByCallback(commandData, timeOut,
                        expectedRecvLen, bluetoothRecvCallback, (LeBluetoothCommUuids) parameterObj);
            } else {
                return BluetoothErrCode.FT_INVALID_PARAMETER;
            }
        } else {
            return BluetoothErrCode.FT_BT_NOT_CONNECTED;
        }
    }

    @Override
    public void stopRecvData() {
        if (bluetoothCommunicate != null) {
            bluetoothCommunicate.stopRecvData();
        }
    }

    @Override
    public BluetoothConnState getState() {
        if (bluetoothCommunicate == null) {
            return BluetoothConnState.STATE_DISCONNECTED;
        } else {
            return bluetoothCommunicate.getConnectionState();
        }
    }

    /**
     * Fields left unset default to null, and to 0 for the RSSI.
     */
    public final static class LeBuilder {
        private BluetoothDevice mBluetoothDevice;
        private LeBluetoothParsedScanRecord mBleParsedScanRecord;
        private int mBtDevRssi;
        private BluetoothDeviceType mBluetoothDeviceType;

        public LeBuilder(BluetoothDevice mBluetoothDevice) {
            this.mBluetoothDevice = mBluetoothDevice;
        }

        public LeBuilder setBtDevRssi(int mBtDevRssi) {
            this.mBtDevRssi = mBtDevRssi;
            return this;
        }

        public LeBuilder setBluetoothDeviceType(BluetoothDeviceType bluetoothDeviceType) {
            mBluetoothDeviceType = bluetoothDeviceType;
            return this;
        }

        public LeBuilder setBleParsedScanRecord(LeBluetoothParsedScanRecord leParsedScanRecord) {
            this.mBleParsedScanRecord = leParsedScanRecord;
            return this;
        }

        public LeBluetoothDevice build() {
            return new LeBluetoothDevice(mBluetoothDevice,
                    mBluetoothDeviceType, mBtDevRssi, mBleParsedScanRecord);
        }
    }
}
