/*
 * Wraps the Bluetooth SDK for a native layer: it scans for devices advertising the key service
 * UUID, connects to one by address, and exchanges data with it by handle. Initialize registers a
 * Bluetooth state receiver and creates the two device maps, so it has to run before scan, connect
 * or send calls, and Finalize undoes it and disconnects each connected device. Scan results go
 * into scanedDevMap keyed by address and are reported to native code through FTBtKeyNativeApi.
 * Connect looks a device up in that map, blocks until its callback reports a result, and records
 * the device in connectedDevMap under its hashCode, which is the handle the caller gets back.
 * Sends choose packet size and GATT UUIDs by device type in sendDataAsync, and the synchronous
 * send then waits on a helper future for the reply.
 */
package com.zenlevex.bluetooth.key.ckey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.FTBtKeyRecvDataCallback;
import com.zenlevex.bluetooth.key.FTBtKeyRecvSyncHelper;
import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothPermissionEnable;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothPermissionsUtil;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothStateReceiver;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommUuids;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FTBluetoothKey {

    private static final String TAG                 = "FTBluetoothJKey";
    /**
     * Packet size passed to communicate for LE devices; classic devices get CLASSIC_BUFFER_SIZE
     * instead.
     */
    private static final int    BLE_PACKAGE_SIZE    = 20;
    private static final int    CLASSIC_BUFFER_SIZE = 1024;

    /**
     * Values of nType accepted by StartScan: 3 selects a classic scan and 4 an LE scan, and any
     * other value returns a parameter error.
     */
    private static final int     FT_COMMTYPE_BT3      = 3;
    private static final int     FT_COMMTYPE_BT4      = 4;

    /**
     * Receive timeout SendAndRecvSync uses when nRecvTimeOut is zero or negative.
     */
    private final static int DEFAULT_TIMEOUT_MS = 2000;

    /**
     * Retry budget shared by all connect attempts on this instance. A CONNECT_FAIL disconnect
     * retries while it is above zero and decrements it after the retry starts, so with 2 a device
     * gets up to three attempts (2 to 1, 1 to 0, then give up). Success, a dropped link or giving
     * up restore it to RECONNECT_TIMES, while Finalize, CancelConnect and Disconnect set it to 0
     * so no retry follows.
     */
    private int reConnectTimes = 2;
    private static final int RECONNECT_TIMES = 2;

    private static final String SDK_VERSION = "2.0.18.0719";

    private Context mContext;

    /**
     * Scan results keyed by Bluetooth address. Created by Initialize and cleared at each
     * StartScan, so Connect and CancelConnect only find devices from the latest scan.
     */
    private Map<String, BaseBluetoothDevice> scanedDevMap;

    /**
     * Connected devices keyed by device hashCode, the handle handed to callers and native code.
     * Entries are added on STATE_CONNECTED and removed on a DISCONNECT-reason disconnection.
     */
    private Map<Integer, BaseBluetoothDevice> connectedDevMap;

    private BluetoothStateReceiver btStateChangedReceiver;
	
	/**
	 * Monitor checkBlePermission waits on until the bonding callback reports success or failure.
	 */
	private Object mBondLock = new Object();

    public FTBluetoothKey(Context context) {
        mContext = context;
    }

    /**
     * Registers the receiver and creates both maps before any check, so a failing environment or
     * permission result still leaves the receiver registered for Finalize to remove.
     */
    public int ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "ftBTKeyComm_Initialize enter");
        /**
         * 注册蓝牙广播
         */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, filter);

        scanedDevMap = new ConcurrentHashMap<String, BaseBluetoothDevice>();
        connectedDevMap = new ConcurrentHashMap<Integer, BaseBluetoothDevice>(10);
        reConnectTimes = RECONNECT_TIMES;

        // SDK error codes are translated into the key error-code space by mapErrorCode.
        BluetoothErrCode result = BluetoothUtil.checkBluetoothEnv();
        if (result != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(result.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "ftBTKeyComm_Finalize enter");
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }

        // Setting the budget to zero before disconnecting means a CONNECT_FAIL reported during the
        // disconnects below takes the give-up branch instead of reconnecting.
        reConnectTimes = 0;
        /**
         * 停止扫描并断开所有连接
         */
        BluetoothScan.btCommstopScan();

        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
            for (BaseBluetoothDevice device : connectedDevMap.values()) {
                if (null != device) {
                    device.disconnect();
                }
            }

        }

        /** 清空扫描和已连接设备记录 **/
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }

        if (connectedDevMap != null) {
            connectedDevMap.clear();
        }
        mContext = null;
    }

    /**
     * nScanTime is passed unchanged to the SDK scan, and repeatable decides whether addresses
     * already seen in this scan are reported again. The SDK's result value is returned directly,
     * without mapErrorCode.
     */
    public int ftBTKeyComm_StartScan(int nType, boolean repeatable, int nScanTime) {
        BtLog.i(TAG, "ftBTKeyComm_StartScan enter");
        BluetoothErrCode result = BluetoothUtil.checkBluetoothEnv();
        if (result != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(result.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }

        BluetoothDeviceType bluetoothDeviceType = null;
        if (nType == FT_COMMTYPE_BT3) {
            bluetoothDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (nType == FT_COMMTYPE_BT4) {
            bluetoothDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // Clearing here makes every device reported at least once per scan, and it limits Connect
        // to addresses found by this scan.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }

        // Only devices advertising the C4 service UUID pass; the same filter is handed over for
        // both scan types.
        List<BluetoothScanFilter> filters = new ArrayList<BluetoothScanFilter> ();
        UUID[] uuids = new UUID[1];
        uuids[0] = FTBleKeyUUIDs.C4_SERVICE;
        BluetoothScanFilter bluetoothScanFilter = new BluetoothScanFilter.Builder().setServiceUuids(uuids).build();
        filters.add(bluetoothScanFilter);
        /**
         * 启动扫描
         */
        BluetoothErrCode mBluetoothErrCode = BluetoothScan.btCommStartScan(mContext, bluetoothDeviceType, nScanTime, filters, new IBluetoothScanCallback() {
            @Override
            public void onScanStarted() {
                // Start and stop events carry no name or address and use -100 as the RSSI value.
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_START, null, null, -100);
            }

            @Override
            public void onScanDevice(final BaseBluetoothDevice newDevice) {
                if (newDevice == null) {
                    return;
                }
                String strAddress = newDevice.getBluetoothDevice().getAddress();
                int nRssi =  newDevice.getDeviceRssi();
                // Example: a device seen three times in one scan gives one SCAN_ING callback when
                // repeatable is false and three when it is true.
                if (scanedDevMap != null && scanedDevMap.containsKey(strAddress)) {
                    if (repeatable) {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, newDevice.getDeviceName(), strAddress, nRssi);
                    }

                } else {
                    // The device is stored before native code hears of it, so the address is
                    // already valid for Connect when the callback arrives.
                    scanedDevMap.put(strAddress, newDevice);
                    FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, newDevice.getDeviceName(), strAddress, nRssi);
                }
            }

            @Override
            public void onScanStopped() {
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_STOP, null, null, -100);
            }
        });

        return mBluetoothErrCode.getValue();
    }

    public void ftBTKeyComm_StopScan() {
        // scanedDevMap is kept, so devices found before the stop stay connectable.
        BluetoothScan.btCommstopScan();
    }

    /**
     * pDeviceId must be an address found by the current scan. Blocks the calling thread until this
     * attempt's callback has a result, or for at most nTimeOut ms when nTimeOut is positive. On
     * success pHandle[0] holds the handle.
     */
    public int ftBTKeyComm_Connect(final String pDeviceId, final int []pHandle, int nTimeOut) {
        if (TextUtils.isEmpty(pDeviceId)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        BaseBluetoothDevice device = scanedDevMap.get(pDeviceId);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        BtLog.e("线程ID","ID:"+Thread.currentThread().getId());
        // This attempt's own result, written by its callback under the device's lock before it
        // notifies; null while the attempt is pending.
        final AtomicReference<FTBtKeyErrCode> connectResult = new AtomicReference<FTBtKeyErrCode>();
        // This same callback object is passed back to connect on each retry, so every retry
        // started by this call reports into this call's connectResult.
        BluetoothErrCode errCode = device.connect(mContext, new IBluetoothConnCallback() {
            @Override
            public void onBtConnectionStateChanged(final BaseBluetoothDevice newDevice, BluetoothConnState newState, BluetoothDisConnReason reason) {
                if (newDevice == null || newDevice.getBluetoothDevice() == null) {
                    return;
                }
                switch (newState) {
                    case STATE_CONNECTED:
                        reConnectTimes = RECONNECT_TIMES;  //连接成功后，重置重连次数
                        // The handle is the device's hashCode, the same key used in
                        // connectedDevMap, and it is written before the result is published, so
                        // the caller can read it as soon as Connect returns success.
                        pHandle[0] = newDevice.hashCode();

                        if (connectedDevMap != null) {
                            connectedDevMap.put(newDevice.hashCode(), newDevice);
                        }
                        synchronized(newDevice) {
                            connectResult.set(FTBtKeyErrCode.FT_BTKey_SUCCESS);
                            newDevice.notify();
                        }
                        break;
                    case STATE_CONNECTING:
                        BtLog.e(TAG, "STATE_CONNECTING");
                        break;
                    case STATE_DISCONNECTING:
                        BtLog.e(TAG, "STATE_DISCONNECTING");
                        break;
                    case STATE_DISCONNECTED:
                        BtLog.e(TAG, "STATE_DISCONNECTED");
                        // A link that was up has dropped. Remove it, tell the native layer, and
                        // wake this device's Connect if it still waits.
                        if  (reason == BluetoothDisConnReason.DISCONNECT) { //连接断开
                            reConnectTimes = RECONNECT_TIMES;
                            // Removing the entry before notifying native code means a later
                            // IsConnected, send or Disconnect on this handle reports not
                            // connected.
                            connectedDevMap.remove(newDevice.hashCode());
                            FTBtKeyNativeApi.native_onConnectionBroken(newDevice.hashCode(), newDevice.getDeviceName(), newDevice.getBluetoothDevice().getAddress());
                            synchronized (newDevice) {
                                // If Connect has already returned, nothing reads this value; only
                                // an attempt still waiting gets CONNECTION_BROKEN.
                                connectResult.set(FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN);
                                newDevice.notify();
                            }
                        } else if (reason == BluetoothDisConnReason.CONNECT_FAIL) {  //连接失败，尝试重连
                            // With the budget at 0 no reconnect is tried, and if the reconnect
                            // call itself fails, the attempt also ends with CONNECT_FAILED.
                            if (reConnectTimes > 0 && newDevice.connect(mContext, this) == BluetoothErrCode.FT_SUCCESS) {
                                reConnectTimes--;
                            } else {
                                reConnectTimes = RECONNECT_TIMES;
                                synchronized (newDevice) {
                                    connectResult.set(FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED);
                                    newDevice.notify();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // connect refused the attempt at once, so its mapped error is returned without waiting.
        if (errCode != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(errCode.getValue()).getValue();
        }
        // Paired with the notify on the device in the callback. A result set before the wait
        // starts is seen by the loop, so it is not lost.
        long deadline = System.currentTimeMillis() + nTimeOut;
        synchronized (device) {
            try {
                long left = nTimeOut;
                while (connectResult.get() == null && (nTimeOut <= 0 || left > 0)) {
                    device.wait(nTimeOut <= 0 ? 0 : left);
                    left = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
            	BtLog.e(TAG, e.toString(), e);
            }
        }
        // When interrupted or out of time, drop the attempt and report failure.
        if (connectResult.get() == null) {
            device.disconnect();
            return FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED.getValue();
        }
        // 返回连接状态回调中记录的连接结果
        return connectResult.get().getValue();
    }

    /**
     * The notify only wakes a waiting Connect; that loop keeps waiting while its result is unset
     * and time remains. The budget is set to 0 before disconnecting, so a CONNECT_FAIL report for
     * this attempt ends it instead of reconnecting.
     */
    public int ftBTKeyComm_CancelConnect(String pDeviceId) {
        if (TextUtils.isEmpty(pDeviceId)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        BaseBluetoothDevice device = scanedDevMap.get(pDeviceId);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        synchronized(device) {
            device.notify();
        }
        reConnectTimes = 0;
        device.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * Returns success once the disconnect is requested; the entry leaves connectedDevMap only when
     * the Connect callback later reports a DISCONNECT-reason disconnection.
     */
    public int ftBTKeyComm_Disconnect(int nHandle) {
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        if (!connectedDevMap.containsKey(nHandle)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        // ConcurrentHashMap holds no null values, so null here means the entry was removed between
        // containsKey and get, for example by a disconnect callback on another thread.
        BaseBluetoothDevice device = connectedDevMap.get(nHandle);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        reConnectTimes = 0;
        device.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * Uses the context passed in rather than mContext, so it can run before Initialize. Checks run
     * in order (Bluetooth environment, BLE support, location permission), and the first failure is
     * returned.
     */
    public int ftBTKeyComm_CheckBtEnv(Context context) {
        BluetoothErrCode result = BluetoothUtil.checkBluetoothEnv();
        if (result == BluetoothErrCode.FT_SUCCESS) {
            if (!BluetoothUtil.isSystemSupportBLE(context)) {
                return FTBtKeyErrCode
                        .mapErrorCode(BluetoothErrCode.FT_BLE_NOT_SUPPORT.getValue()).getValue();
            }
        } else {
            return FTBtKeyErrCode.mapErrorCode(result.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(context)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * True only when the handle is in connectedDevMap and the SDK still reports STATE_CONNECTED;
     * an entry can outlive the link, since removal happens only on DISCONNECT-reason callbacks.
     */
    public boolean ftBTKeyComm_IsConnected(int nHandle){
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return false;
        }

        if (!connectedDevMap.containsKey(nHandle)) {
            return false;
        }

        BaseBluetoothDevice device = connectedDevMap.get(nHandle);
        if (device == null || device.getState() != BluetoothConnState.STATE_CONNECTED) {
            return false;
        }
        return true;
    }

    /**
     * Returns as soon as the send is started; any reply is handled by a new
     * FTBtKeyRecvDataCallback and is not returned here.
     */
    public int ftBTKeyComm_SendAndRecvAsync(int nHandle, byte []pSendData, int nTimeOut) {
        BtLog.e(TAG, "ftBTKeyComm_SendAndRecvAsync");

        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        if (!connectedDevMap.containsKey(nHandle)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        BaseBluetoothDevice device = connectedDevMap.get(nHandle);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        return sendDataAsync(device, pSendData, nTimeOut, new FTBtKeyRecvDataCallback()).getValue();
    }


    /**
     * nTimeOut goes to the send and nRecvTimeOut bounds the wait for the reply. On success,
     * pRecvBuffer holds the reply and pRecvLen[0] its length.
     */
    public int ftBTKeyComm_SendAndRecvSync(int nHandle, byte[] pSendData, int nTimeOut,
                                           byte[] pRecvBuffer, int[] pRecvLen, int nRecvTimeOut) {
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        if (!connectedDevMap.containsKey(nHandle)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        BaseBluetoothDevice device = connectedDevMap.get(nHandle);
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        if (nRecvTimeOut <= 0) {
            nRecvTimeOut = DEFAULT_TIMEOUT_MS;
        }
        // The helper is both the receive callback handed to the device and the future waited on
        // below.
        FTBtKeyRecvSyncHelper helper = new FTBtKeyRecvSyncHelper();
        FTBtKeyErrCode result = sendDataAsync(device, pSendData, nTimeOut, helper);
        if (result != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            return result.getValue();
        }

        try {
            FTBtKeyRecvSyncHelper.RecvData returnData =
                    helper.get(nRecvTimeOut, TimeUnit.MILLISECONDS);
            result = returnData.getResultCode();
            if (result == FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                byte []data = returnData.getResultData();
                // Example: a 64-byte reply with a 32-byte pRecvBuffer returns RECV_BUF_SMALL, and
                // pRecvLen is left unchanged.
                if (pRecvBuffer.length < returnData.getResultLength()) {
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();
                }
                System.arraycopy(data, 0, pRecvBuffer, 0, returnData.getResultLength());
                pRecvLen[0] = returnData.getResultLength();
            }
            return result.getValue();
        } catch (InterruptedException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
        } catch (ExecutionException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
        } catch (TimeoutException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT.getValue();
        } finally {
            // Runs on every path after the send started, including timeouts and the small-buffer
            // return.
            device.stopRecvData();
        }
    }

    /**
     * synchronized on this, so setup and the communicate call of concurrent sends, on any devices,
     * run one at a time. LE devices send with the key's service, write and notify UUIDs in 20-byte
     * packets; classic devices pass null UUIDs and 1024.
     */
    private synchronized FTBtKeyErrCode sendDataAsync(final BaseBluetoothDevice device, byte[] pSendData, int nTimeOut,
                                                      IBluetoothRecvCallback callback) {
        LeBluetoothCommUuids bluetoothCommUuids = null;
        int nPackageSize = CLASSIC_BUFFER_SIZE;
        if (device.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            // configUUIDs reads the device's GATT service on every send and fills the static
            // FTBleKeyUUIDs fields used next; on failure nothing is sent.
            if (!FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice)device).getGattService())) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }

            bluetoothCommUuids = new LeBluetoothCommUuids(FTBleKeyUUIDs.serviceUUID, null,
                    FTBleKeyUUIDs.serviceUUID, FTBleKeyUUIDs.writeCharUUID,
                    null, FTBleKeyUUIDs.notifyCharUUID, FTBleKeyUUIDs.notifyDescUUID);
            nPackageSize = BLE_PACKAGE_SIZE;
        }

        BluetoothErrCode errCode = device.communicate(pSendData, nTimeOut, callback, nPackageSize, bluetoothCommUuids);
        return FTBtKeyErrCode.mapErrorCode(errCode.getValue());
    }

    /**
     * Bonds with the device when it is not already bonded, blocking the calling thread until a
     * callback reports. Returns false only when bonding reported failure. The receiver is
     * registered before the bond check and unregistered on both return paths.
     */
    private synchronized boolean checkBlePermission(BluetoothDevice device) {
        final AtomicBoolean hasError = new AtomicBoolean(false);
        BluetoothPermissionEnable permissionEnable = new BluetoothPermissionEnable(mContext.getApplicationContext(), 30000, new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
            @Override
            public void onEnableSuccess() {
                BtLog.i(TAG, "bond success");
                synchronized (mBondLock) {
                    mBondLock.notify();
                }
            }

            @Override
            public void onEnableFail() {
            	BtLog.e(TAG, "bond fail");
                hasError.set(true);
                synchronized (mBondLock) {
                    mBondLock.notify();
                }
            }

        });
        permissionEnable.registerReceiver();
        if (!permissionEnable.getBleBondState(device.getAddress())) {
        	BtLog.e(TAG, "未配对");
			permissionEnable.createBond(device.getAddress());
			try {
				synchronized (mBondLock) {
					// Blocks until one of the two callbacks notifies mBondLock; hasError tells
					// which one fired.
					mBondLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            if (hasError.get()) {
                permissionEnable.unregisterReceiver();
                return false;
            }
        }
        permissionEnable.unregisterReceiver();
        return true;
    }

    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }
}
