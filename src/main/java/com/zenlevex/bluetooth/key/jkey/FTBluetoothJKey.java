/*
 * Drives a Bluetooth key through the com.zenlevex SDK: it scans for classic or LE keys, connects,
 * tracks the connections and exchanges data, exposing each key as an FTBluetoothDevice handle
 * mapped to an SDK BaseBluetoothDevice. One instance is shared through getInstance.
 * ftBTKeyComm_Initialize must run first, because it creates the three device maps that the
 * connect, disconnect, status and send paths read. Scan results fill scanedDevMap, which
 * ftBTKeyComm_Connect draws from. The shared bluetoothConnCallback then fills or empties
 * connectedDevMap and reverseConnectedDevMap as state changes arrive, retrying failed connects
 * while reConnectTimes allows. Every send goes through the synchronized sendDataAsync, which picks
 * the packet size and GATT UUIDs by device type, and ftBTKeyComm_Finalize undoes Initialize and
 * drops the shared instance.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;

import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.FTBtKeyRecvDataCallback;
import com.zenlevex.bluetooth.key.FTBtKeyRecvSyncHelper;
import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothStateReceiver;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothSwitch;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommUuids;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FTBluetoothJKey implements IFTBluetoothKeyInterface {
    private static final String TAG = "FTBluetoothJKey";

    public static final int FT_COMMTYPE_BT3 = 0x03;// 蓝牙2.1 经典蓝牙,3.0，3.1，3.2
    public static final int FT_COMMTYPE_BT4 = 0x04;// 蓝牙4.0 低功耗 BLE

    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 2000;
    private static final int CLASSIC_BUFFER_SIZE = 1024;
    /**
     * Package size handed to communicate for LE devices in sendDataAsync; classic devices get
     * CLASSIC_BUFFER_SIZE instead.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    private static final String SDK_VERSION = "2.0.17.0401";
    /**
     * Static, so it is shared by whatever instance exists; getInstance overwrites it with each
     * newer Context and ftBTKeyComm_Finalize sets it to null.
     */
    private static Context mContext;
    private static  BaseBluetoothDevice connectedDevice;
    private IFTConnectEventCallback mFTConnectEventCallback ;
    /**
     * Filled by the scan callback with one entry per reported device and cleared at each scan
     * start; ftBTKeyComm_Connect can only connect devices found here.
     */
    private HashMap<FTBluetoothDevice, BaseBluetoothDevice> scanedDevMap;
    /**
     * Holds links confirmed by a STATE_CONNECTED event; the disconnect, status and both send calls
     * look devices up here.
     */
    private HashMap<FTBluetoothDevice, BaseBluetoothDevice> connectedDevMap;
    /**
     * Inverse of connectedDevMap, needed because disconnect events carry only the SDK device; both
     * maps are changed together in bluetoothConnCallback.
     */
    private HashMap<BaseBluetoothDevice, FTBluetoothDevice> reverseConnectedDevMap;
    private static FTBluetoothJKey mFTBluetoothJKey = null;
    private final int MANUF_ID = 0x6e09;
    private BluetoothStateReceiver btStateChangedReceiver;
    /**
     * Connect attempts left for the current target, lowered by each CONNECT_FAIL event; reset to 5
     * after a connect or a reported outcome, and set to 0 to stop retries.
     */
    private int reConnectTimes = 2;
    /**
     * Device of the most recent ftBTKeyComm_Connect or ftBTKeyComm_ConnectDirectly call;
     * connection events are reported against it, whichever SDK device sent them.
     */
    private FTBluetoothDevice connectDevice = null;
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

    private FTBluetoothJKey(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates the shared instance; later calls return the existing one and only replace the
     * stored Context. Nothing here is synchronized.
     */
    public static FTBluetoothJKey getInstance(Context context) {
        if (mFTBluetoothJKey == null) {
            mFTBluetoothJKey = new FTBluetoothJKey(context);
        } else {
            mContext = context;
        }
        return mFTBluetoothJKey;
    }

    @Override
    public void ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "btCommInitialize enter");
        // register Bluetooth state change broadcast
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateChangedReceiver = new BluetoothStateReceiver();
        // Registered on the application context, and ftBTKeyComm_Finalize unregisters it on the
        // same application context.
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, filter);
        // Fresh maps on each call, so calling Initialize again drops every tracked device without
        // disconnecting it.
        scanedDevMap = new HashMap<>();
        connectedDevMap = new HashMap<FTBluetoothDevice, BaseBluetoothDevice>(10);
        reverseConnectedDevMap = new HashMap<BaseBluetoothDevice, FTBluetoothDevice>(10);
    }

    @Override
    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "btCommFinalize enter");
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }
        BluetoothScan.btCommstopScan();
        // With the counter at 0, a CONNECT_FAIL arriving after this point takes it below 1 and
        // reports failure instead of reconnecting.
        reConnectTimes = 0;
        // disconnect every connected device, then clear the device maps
        if (connectedDevMap != null && connectedDevMap.isEmpty() == false) {
            for (BaseBluetoothDevice btDevice : connectedDevMap.values()) {
                if(btDevice !=null){
                    btDevice.disconnect();
                }
            }
        }
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }
        if (connectedDevMap != null) {
            connectedDevMap.clear();
        }
        if (reverseConnectedDevMap != null) {
            reverseConnectedDevMap.clear();
        }
        // With the singleton gone, the next getInstance builds a new object, which needs
        // ftBTKeyComm_Initialize again.
        mFTBluetoothJKey = null;
        mContext = null;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_StartScan(int commType,  final int timeoutSeconds, final IFTScanCallback btScanCallback) {
        BluetoothDeviceType deviceType;
        // The environment is checked before the arguments, so a Bluetooth problem is reported even
        // when the parameters are also invalid; the SDK code is translated by its numeric value.
        BluetoothErrCode btResult = BluetoothUtil.checkBluetoothEnv();
        if (btResult != BluetoothErrCode.FT_SUCCESS){
            return FTBtKeyErrCode.mapErrorCode(btResult.getValue());
        }
        if(commType == FT_COMMTYPE_BT3) {
            deviceType =  BluetoothDeviceType.BLUETOOTH_CLASSIC;
        }else if(commType == FT_COMMTYPE_BT4) {
            deviceType = BluetoothDeviceType.BLUETOOTH_LE;
        }else{
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        if (btScanCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        int scanTime = timeoutSeconds;
        // Zero or a negative value means the 30-second default; for example -1 scans for 30
        // seconds, while 10 scans for 10.
        if (timeoutSeconds <= 0) {
            scanTime = 30;
        }
        // Cleared so that a device seen in an earlier scan is reported again and its stale SDK
        // object is replaced.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }
        //add ble firmware service uuid,and scan device start with name FT_
        List<BluetoothScanFilter> bleFilters = new ArrayList<>();
        UUID[] uuids = {FTBleKeyUUIDs.NEW_C3_SERVICE};
        BluetoothScanFilter c3ServicUUIDFilter = new BluetoothScanFilter.Builder().setServiceUuids(uuids).build();
        UUID[] c4Uuids = {FTBleKeyUUIDs.C4_SERVICE};
        BluetoothScanFilter c4ServicUUIDFilter = new BluetoothScanFilter.Builder().setServiceUuids(c4Uuids).build();
        UUID[] icbcuuids = {FTBleKeyUUIDs.ICBC_SERVICE};
        BluetoothScanFilter jKeyServicUUIDFilter = new BluetoothScanFilter.Builder().setServiceUuids(icbcuuids).build();
        BluetoothScanFilter ftnameFilter = new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").build();
        bleFilters.add(c3ServicUUIDFilter);
        bleFilters.add(c4ServicUUIDFilter);
        bleFilters.add(jKeyServicUUIDFilter);
        bleFilters.add(ftnameFilter);

        // The same filter list is passed for both types; deviceType decides whether a classic or
        // an LE scan runs. The wrapper forwards start and stop unchanged.
        btResult = BluetoothScan.btCommStartScan(mContext, deviceType, scanTime, bleFilters,
                new IBluetoothScanCallback() {

                    @Override
                    public void onScanStarted() {
                        btScanCallback.onScanStarted();
                    }

                    @Override
                    public void onScanDevice(BaseBluetoothDevice btDevice) {
                        if (null != btDevice) {
                            // The platform device is wrapped so it can serve as the map key. A
                            // device already keyed is neither stored nor reported again, so the
                            // first SDK object found for it is the one later connected.
                            FTBluetoothDevice dev = new FTBluetoothDevice.Builder(btDevice.getBluetoothDevice()).build();
                            if (scanedDevMap == null || !scanedDevMap.containsKey(dev)) {
                                scanedDevMap.put(dev, btDevice);
                                btScanCallback.onScanDevice(dev);
                            }
                        }
                    }

                    @Override
                    public void onScanStopped() {
                        btScanCallback.onScanStopped();
                    }
                });
        return FTBtKeyErrCode.mapErrorCode(btResult.getValue());
    }

    @Override
    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice connectDevice, IFTConnectEventCallback mFTConnectEventCallback) {
        if (connectDevice == null || mFTConnectEventCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // Only devices from the latest scan can be connected, and the map must already exist, so
        // ftBTKeyComm_Initialize has to have run.
        BaseBluetoothDevice sdkdevice = scanedDevMap.get(connectDevice);
        if (sdkdevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // Stored before connecting because the callback reports against these fields; a new call
        // replaces the target, so only one connect is tracked at a time.
        this.mFTConnectEventCallback =  mFTConnectEventCallback;
        this.connectDevice = connectDevice;
        //connect device
        BluetoothErrCode btConnResult = sdkdevice.connect(mContext,bluetoothConnCallback);

        return FTBtKeyErrCode.mapErrorCode(btConnResult.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice device) {
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // if connectedDevMap is empty return error code
        if (connectedDevMap != null && connectedDevMap.isEmpty() == true) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // if not contain device
        if (connectedDevMap.containsKey(device) == false) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        BaseBluetoothDevice sdkDevice = connectedDevMap.get(device);
        if (sdkDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // Zeroing the counter keeps a late CONNECT_FAIL from reconnecting. The map entries are
        // removed only when the DISCONNECT event arrives, not here.
        reConnectTimes = 0;
        sdkDevice.disconnect();
        // Success means the disconnect was requested, not that it has completed.
        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean useBt) {
        BluetoothErrCode result = BluetoothUtil.checkBluetoothEnv();
        if (result != BluetoothErrCode.FT_SUCCESS) {
            // Only the not-enabled case is repaired, and only when useBt is true; every other
            // failure is mapped and returned as it is.
            if ((result == BluetoothErrCode.FT_BT_NOT_ENABLED) && useBt) {
                BluetoothSwitch btSwitch = new BluetoothSwitch(mContext);
                btSwitch.turnOnBt();
                // get() reports whether Bluetooth came on: true turns the result into success,
                // false into FT_ENABLE_BT_FAIL.
                if (btSwitch.get()){
                    result = BluetoothErrCode.FT_SUCCESS;
                }else{
                    result = BluetoothErrCode.FT_ENABLE_BT_FAIL;
                }
            }
        }
        return FTBtKeyErrCode.mapErrorCode(result.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_IsConnected(FTBluetoothDevice device) {
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // if connectedDevMap is empty
        if (connectedDevMap != null && (connectedDevMap.isEmpty() == true)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // if connectedDevMap not contains device
        if (connectedDevMap.containsKey(device) == false) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // if connectedDevMap exist, then judge connect status
        BaseBluetoothDevice sdkDevice = connectedDevMap.get(device);
        if (sdkDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // Being in connectedDevMap is not enough: the SDK state must still read STATE_CONNECTED to
        // return FT_BTKey_ALREADY_CONNECTED.
        BluetoothConnState sdkState = sdkDevice.getState();
        if (sdkState == BluetoothConnState.STATE_CONNECTED) {
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        }
        return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int connectType, String macAddress, int timeoutMiliseconds, IFTConnectEventCallback callback) {
        // checkBluetoothAddress accepts only an upper-case, colon-separated six-byte address and
        // rejects null, so malformed input fails before any device is built.
        if (callback == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // The key is built from its address alone, without a scan, as the type asks.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        BaseBluetoothDevice sdkdevice;
        // connectType selects the SDK device class; any other value returns a parameter error
        // before any field is changed.
        if (connectType == FT_COMMTYPE_BT3) {
            sdkdevice = new ClassicBluetoothDevice.ClassicBuilder(device)
                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC).build();
        } else if (connectType == FT_COMMTYPE_BT4) {
            sdkdevice = new LeBluetoothDevice.LeBuilder(device)
                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE).build();
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // From here on as ftBTKeyComm_Connect: this becomes the tracked attempt.
        this.mFTConnectEventCallback = callback;
        // A new wrapper becomes the tracked target. Callers send to it through the handle passed
        // to onFTBtConnected, since that handle is the key stored in connectedDevMap.
        this.connectDevice = new FTBluetoothDevice.Builder(device).build();
        BluetoothErrCode btConnResult = sdkdevice.connect(mContext, bluetoothConnCallback);
        return FTBtKeyErrCode.mapErrorCode(btConnResult.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice device, byte[] data, int bufferSize){
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        if (connectedDevMap != null && connectedDevMap.isEmpty() == true) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        if (connectedDevMap.containsKey(device) == false) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        BaseBluetoothDevice sdkdevice = connectedDevMap.get(device);
        if (sdkdevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // bufferSize is handed on as the number of bytes to send, and a fresh
        // FTBtKeyRecvDataCallback receives any reply; the return only reflects whether sending
        // started.
        return sendDataAsync(sdkdevice,data,bufferSize,new FTBtKeyRecvDataCallback());

    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvSync(FTBluetoothDevice device, byte[] sendData, final int sendLenth, byte[] recvRet,
                                                      int[] recvLength, final int timeoutMiliseconds) {
        if (device == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // connectedDevMap is empty
        if (connectedDevMap != null && connectedDevMap.isEmpty() == true) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // if not contain device
        if (connectedDevMap.containsKey(device) == false) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        BaseBluetoothDevice sdkdevice = connectedDevMap.get(device);
        if (sdkdevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        // Zero or a negative value falls back to DEFAULT_TIMEOUT_MILLISECONDS; for example, 0
        // waits 2000 ms.
        int timeout = timeoutMiliseconds;
        if (timeoutMiliseconds <= 0) {
            timeout = DEFAULT_TIMEOUT_MILLISECONDS;
        }
        // The helper is both the receive callback and the future waited on below, so a reply
        // delivered to it unblocks get.
        FTBtKeyRecvSyncHelper recvHelper = new FTBtKeyRecvSyncHelper();
        FTBtKeyErrCode commResult = sendDataAsync(sdkdevice, sendData, sendLenth, recvHelper );
        // If sending fails to start, the method returns before the try block, so stopRecvData is
        // not called on this path.
        if (commResult != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            return commResult;
        }
        try {
            FTBtKeyRecvSyncHelper.RecvData recvData = recvHelper.get(timeout, TimeUnit.MILLISECONDS);
            FTBtKeyErrCode retVal = recvData.getResultCode();
            if (retVal != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                return retVal;
            }
            // The reply must fit in recvRet: a 100-byte reply aimed at a 64-byte array returns
            // FT_BTKey_RECV_BUF_SMALL and leaves recvLength unchanged.
            if (recvRet.length < recvData.getResultLength()) {
                return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL;
            }
            System.arraycopy(recvData.getResultData(), 0, recvRet, 0, recvData.getResultLength());
            // recvLength is a one-element out parameter that receives the number of bytes copied.
            recvLength[0] = recvData.getResultLength();
            return retVal;
        } catch (InterruptedException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
        } catch (ExecutionException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
        } catch (TimeoutException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT;
        } finally {
            // Runs on every outcome once sending has started, including a timeout, so reception is
            // stopped before the method returns.
            sdkdevice.stopRecvData();
        }
    }

    /**
     * Synchronized on this instance, so only one send at a time sets the shared FTBleKeyUUIDs
     * fields and starts communicate. LE devices get 20-byte packages and the matched GATT UUIDs;
     * classic devices get 1024 and a null UUID set.
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice sdkdevice, byte[] sendData, final int sendLength, IBluetoothRecvCallback recvCallback) {
        LeBluetoothCommUuids leUuid = null;
        int packageSize = CLASSIC_BUFFER_SIZE;
        if (sdkdevice.getBtType() ==  BluetoothDeviceType.BLUETOOTH_LE) {
            // The cast assumes that any device typed BLUETOOTH_LE is a LeBluetoothDevice.
            LeBluetoothDevice leDevice = (LeBluetoothDevice) sdkdevice;
            List<BluetoothGattService> mGattService = leDevice.getGattService();
            // configUUIDs must run before the FTBleKeyUUIDs fields are read below, since it picks
            // them from these GATT services. If none matches, nothing is sent.
            if (!FTBleKeyUUIDs.configUUIDs(mGattService)) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
            // The matched service UUID fills two slots and two slots stay null; the write
            // characteristic, notify characteristic and notify descriptor come from the match just
            // made.
            leUuid = new LeBluetoothCommUuids(FTBleKeyUUIDs.serviceUUID, null, FTBleKeyUUIDs.serviceUUID,
                    FTBleKeyUUIDs.writeCharUUID, null, FTBleKeyUUIDs.notifyCharUUID, FTBleKeyUUIDs.notifyDescUUID);
            packageSize = BLE_PACKAGE_SIZE;
        }
        // The returned SDK code only says whether the exchange began; the reply arrives through
        // recvCallback.
        BluetoothErrCode retVal = sdkdevice.communicate(sendData,sendLength,recvCallback,packageSize,leUuid);
        return FTBtKeyErrCode.mapErrorCode(retVal.getValue());
    }


    @Override
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }

    @Override
    public void ftBTKeyComm_SetBondResult(FTBluetoothDevice device, boolean bSuc, int nRet) {
    }


    /**
     * One callback object serves every connection, so it tells devices apart only by btSender;
     * events without a platform device are ignored.
     */
    private final IBluetoothConnCallback bluetoothConnCallback = new IBluetoothConnCallback() {

        @Override
        public void onBtConnectionStateChanged(BaseBluetoothDevice btSender, BluetoothConnState btState, BluetoothDisConnReason btDisConnReason) {
            if (btSender == null || btSender.getBluetoothDevice() == null) {
                return;
            }
            switch (btState) {
                // Nothing in this case runs unless a connect call has stored an event callback, so
                // the maps and the retry counter change here only after that.
                case STATE_DISCONNECTED: {
                    if (mFTConnectEventCallback != null) {
                        // A DISCONNECT ends an established link: the counter is reset and the
                        // device is removed from both maps, with the reverse map supplying the
                        // handle the caller knows.
                        if(btDisConnReason == BluetoothDisConnReason.DISCONNECT) {
                            reConnectTimes = 5;
                            FTBluetoothDevice disDevice  = reverseConnectedDevMap.remove(btSender);
                            connectedDevMap.remove(disDevice);
                            mFTConnectEventCallback.onFTBtDisconnected(disDevice, FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN);
                        }else if( btDisConnReason == BluetoothDisConnReason.CONNECT_FAIL) {
                            // With the initial value 2, the first failure leaves 1 and reconnects,
                            // and the second leaves 0 and reports FT_BTkey_CONNECT_FAILED. From
                            // the reset value 5, four reconnects run before the fifth failure is
                            // reported.
                            reConnectTimes--;
                            if(reConnectTimes > 0) {
                                BtLog.e(TAG,"reconnect");
                                // Retries reuse the same SDK device and this callback, so the next
                                // result re-enters this switch.
                                btSender.connect(mContext,bluetoothConnCallback);
                            }else{
                                //connect failed 
                                reConnectTimes = 5;
                                // The failure is reported against connectDevice, the latest
                                // target, and the counter is reset for the next attempt.
                                mFTConnectEventCallback.onFTBtDisconnected(connectDevice, FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED);
                            }
                        }
                    }
                    break;
                }
                case STATE_CONNECTING: {
                    if (mFTConnectEventCallback != null) {
                        // Reported against the latest target rather than against btSender.
                        mFTConnectEventCallback.onFTBtConnecting(connectDevice);
                    }
                    break;
                }
                case STATE_CONNECTED: {
                    // Pairs btSender with connectDevice in both maps, so a link is registered
                    // under the handle from the most recent connect call.
                    reConnectTimes = 5;
                    if (connectedDevMap != null) {
                        connectedDevMap.put(connectDevice, btSender);
                    }
                    if (reverseConnectedDevMap != null) {
                        reverseConnectedDevMap.put(btSender, connectDevice);
                    }
                    if (mFTConnectEventCallback != null) {
                        mFTConnectEventCallback.onFTBtConnected(connectDevice);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
