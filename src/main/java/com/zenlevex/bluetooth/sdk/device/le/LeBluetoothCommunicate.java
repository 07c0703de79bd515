/*
 * Manages one BLE GATT connection. It opens the link, discovers services and reports state changes
 * to a connection callback on the main thread. It also switches on notifications, sends data in
 * segments, and hands each received notification to a receive callback on a background thread.
 * initBtConnect must run first, because it stores the context and creates the main-thread and
 * background handlers that btConnect, setConnectionState and the GATT callback use without null
 * checks. A send blocks its caller: the descriptor write and each segment write are issued under a
 * lock and waited on for up to five seconds, and the matching GATT callback, or destroyBtConnect
 * during teardown, wakes the waiter. Every disconnect and failure path ends in destroyBtConnect,
 * which closes the GATT object, resets the per-connection flags and quits the background thread.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙设备通用类<BR>
 * 用于发送数据和接收数据
 */
@SuppressLint("NewApi")
public class LeBluetoothCommunicate {
    private final String TAG = this.getClass().getSimpleName();
    private final String COMM_TAG = "COMM";
    /**
     * A notification whose bytes equal exactly this pair is dropped in onCharacteristicChanged and
     * never reaches the receive callback.
     */
    private final byte[] BONDEDTAG = {0x50, 0x03};//判断是否发了已配对帧.无妨不接收

    private Context mContext;
    private IBluetoothConnCallback mBtConnChangedCallback;

    private BluetoothGatt mBluetoothGatt;
    /**
     * Written only through setConnectionState, apart from the reset in initBtConnect, so every
     * other change is also reported to the connection callback.
     */
    private BluetoothConnState mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
    /**
     * The reason sent with DISCONNECTING and DISCONNECTED reports. establishConnectionFail sets
     * CONNECT_FAIL just before teardown, and btConnect and btDisconnect reset it to DISCONNECT.
     */
    private BluetoothDisConnReason mDisconnectReason  = BluetoothDisConnReason.DISCONNECT;
    private BaseBluetoothDevice baseBluetoothDevice;
    /**
     * Filled from the GATT object when discovery succeeds. It is null before that, and
     * destroyBtConnect does not clear it.
     */
    private List<BluetoothGattService> gattServices;

    private IBluetoothRecvCallback mBtRecvDataCallback;
    private LeBluetoothCommUuids mCommunicateUuids;
    private Handler mUiHandler;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Each lock pairs with the flag of the same name below. The GATT callback stores the outcome
     * in the flag and then notifies, and the waiting sender reads the flag once woken. A wait that
     * times out, or is woken by destroyBtConnect, finds the flag still false and treats it as
     * failure.
     */
    private Object sendDataLock = new Object();
    private Object setNotificationLock = new Object();
    private boolean sendDataSuccess = false;
    private boolean setNotificationSuccess = false;
    /**
     * Last notification target that was enabled successfully on the current connection. A send to
     * the same service, characteristic and descriptor skips the descriptor write. destroyBtConnect
     * clears it, since a new connection starts with notifications off.
     */
    private boolean isNotificationEnabled = false;
    private UUID notifyService;
    private UUID notifyCharacteristic;
    private UUID notifyDescriptors;
    /**
     * True from a successful STATE_CONNECTED callback until destroyBtConnect. btDisconnect uses it
     * to choose between asking the stack to disconnect and tearing down at once.
     * onServicesDiscovered rejects a discovery result that arrives while it is false.
     */
    private boolean isSystemConnected = false;

    /**
     * 蓝牙通信回调方法
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BtLog.i(TAG, "STATE_CONNECTED enter");
                if (status == BluetoothGatt.GATT_SUCCESS){
                    isSystemConnected = true;
                    // Discovery starts 600 ms later on the main looper, not inside this callback.
                    // Because onServicesDiscovered checks isSystemConnected, a result that arrives
                    // after teardown has cleared the flag counts as a failure.
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    }, 600);
                } else {
                    // A connected state with a non-success status is treated as a failed attempt:
                    // CONNECT_FAIL is set and the connection is torn down.
                    establishConnectionFail();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // These two statuses are reported as CONNECT_FAIL and skip the cache refresh. Any
                // other disconnect refreshes the cache first and is reported with the reason
                // currently set, normally DISCONNECT.
                if (status == 133 || status == 137) {//0x85/0x89
                    BtLog.i(TAG,"DISCONNECTED: 0x85 || 0x89");
                    establishConnectionFail();
                } else {
                    BtLog.i(TAG,"STATE_DISCONNECTED enter");
                    refreshDeviceCache(gatt);
                    destroyBtConnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BtLog.i(TAG, "onServicesDiscovered enter");
            if (status == BluetoothGatt.GATT_SUCCESS){
                if (isSystemConnected){
                    // The state becomes CONNECTED only after the service list is stored, so
                    // services can be looked up as soon as the callback hears of the connection.
                    gattServices =  mBluetoothGatt.getServices();
                    setConnectionState(BluetoothConnState.STATE_CONNECTED);
                } else {
                    establishConnectionFail();
                }
            } else {
                establishConnectionFail();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {}

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BtLog.i(TAG, "onCharacteristicWrite enter");
            // The outcome is stored before the lock is taken. The writer set the flag to false
            // under that same lock before issuing the write, so this value is what it reads once
            // woken.
            sendDataSuccess = status == BluetoothGatt.GATT_SUCCESS;
            synchronized (sendDataLock){
                sendDataLock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BtLog.i(TAG, "onCharacteristicChanged enter");
            final byte[] data = characteristic.getValue();
            BtLog.i(COMM_TAG, "recv len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));
            if (Arrays.equals(data, BONDEDTAG)){
                return;
            }
            // Delivery runs on the background thread, and the callback field is read only when the
            // task runs, so calling stopRecvData before then drops the data. After
            // destroyBtConnect quits that thread, posted tasks do not run until initBtConnect
            // creates a new handler.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBtRecvDataCallback != null) {
                        mBtRecvDataCallback.onDataAvailable(baseBluetoothDevice, data, data.length);
                    }
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BtLog.i(TAG, "onDescriptorWrite enter");
            // The same hand-off as in onCharacteristicWrite, for the notification descriptor write
            // that setCharacteristicNotification waits on.
            setNotificationSuccess = status == BluetoothGatt.GATT_SUCCESS;
            synchronized (setNotificationLock){
                setNotificationLock.notify();
            }
        }
    };

    /**
     * Returns the service list from the last successful discovery, or null if no discovery has
     * succeeded yet.
     */
    public List<BluetoothGattService> getGattService(){
        return gattServices;
    }

    /**
     * 进行蓝牙连接初始化(在蓝牙连接前需要调用此方法)<br>
     * 1. 蓝牙不能为空<br>
     * 2. 蓝牙必须支持BLE功能
     *
     * @param context 调用sdk的环境
     * @return {@link BluetoothErrCode}
     * FT_SUCCESS:成功
     * FT_BT_NOT_SUPPORT:系统不支持蓝牙
     * FT_BLE_NOT_SUPPORT:系统不支持低功耗蓝牙
     * FT_BT_NOT_ENABLED:系统蓝牙没有打开
     * FT_INVALID_PARAMETER:参数有误
     */
    public BluetoothErrCode initBtConnect(Context context) {
        BtLog.i(TAG,"initBtConnect enter");
        // The checks run in order, so a null context gives FT_INVALID_PARAMETER before any system
        // lookup, and the adapter is queried only once BLE support is confirmed. Nothing is stored
        // unless every check passes.
        if (null == context){
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == bluetoothManager){
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
        if (!BluetoothUtil.isSystemSupportBLE(context)){
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (!adapter.isEnabled()){
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }
        // The main-thread handler carries state reports and the delayed service discovery, and the
        // background handler carries received data. Without them, setConnectionState and
        // onCharacteristicChanged would throw NullPointerException.
        this.mContext = context;
        mUiHandler = new Handler(context.getMainLooper());
        mBackgroundThread = new HandlerThread("Thread handler");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 发起蓝牙连接
     *
     * @param bluetoothDevice  要连接的蓝牙设备
     * @param callback  蓝牙连接状态改变时回调对象
     * @return          {@link  BluetoothErrCode}
     *                  FT_INVALID_PARAMETER:参数有误
     *                  FT_FAILED:连接失败
     *                  FT_SUCCESS:蓝牙连接发起成功
     */
    public BluetoothErrCode btConnect(BaseBluetoothDevice bluetoothDevice, IBluetoothConnCallback callback) {
        BtLog.i(TAG,"btConnect enter");
        if (null == bluetoothDevice || null == callback){
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        if (bluetoothDevice.getBluetoothDevice() == null){
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        // The callback is stored before connectGatt, so state changes caused by this attempt have
        // somewhere to go.
        mBtConnChangedCallback = callback;
        // A new attempt starts with no failure, so a CONNECT_FAIL of an earlier one is not
        // reported for this connection's ordinary disconnect.
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

        // autoConnect is false and the transport is LE. The outcome arrives later in
        // onConnectionStateChange, so FT_SUCCESS here means only that the attempt started.
        mBluetoothGatt = bluetoothDevice.getBluetoothDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mBluetoothGatt == null){
            return BluetoothErrCode.FT_FAILED;
        }

        BtLog.e(TAG, "btConnect: " + bluetoothDevice.getBondState());
        // The device is recorded only once a GATT object exists. It is the device named in every
        // later state report and received-data callback.
        baseBluetoothDevice = bluetoothDevice;
        setConnectionState(BluetoothConnState.STATE_CONNECTING);
        BtLog.e("fs", "connect 1");
        return BluetoothErrCode.FT_SUCCESS;

    }

    /**
     * 蓝牙断开连接
     */
    public void btDisconnect(){
        BtLog.i(TAG,"btDisconnect enter");
        // A disconnect requested by the caller is always reported as DISCONNECT, even after a
        // failure had set CONNECT_FAIL.
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
        // When the link is up, only a disconnect request is sent, and teardown follows in the
        // STATE_DISCONNECTED callback. Otherwise no callback is expected, so teardown happens now.
        if (isSystemConnected){
            if (mBluetoothGatt != null){
                mBluetoothGatt.disconnect();
            }
        } else {
            destroyBtConnect();
        }
    }

    /**
     * 销毁所有蓝牙连接对象
     */
    public void destroyBtConnect(){

        BtLog.i(TAG,"destroyBtConnect enter");
        // Cleared first. On the next connection, the first send then enables notifications again,
        // and btDisconnect takes the direct path until a new connect succeeds.
        isSystemConnected = false;
        isNotificationEnabled = false;
        if (mBluetoothGatt != null){
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        BtLog.i(TAG,"destroyBtConnect enter 1");
        // DISCONNECTED is reported with the reason currently set: CONNECT_FAIL when called from
        // establishConnectionFail, DISCONNECT otherwise.
        setConnectionState(BluetoothConnState.STATE_DISCONNECTED);
        BtLog.i(TAG,"destroyBtConnect enter 2");
        // Wakes a thread blocked in setCharacteristicNotification. Its success flag is still
        // false, so that send fails at once instead of waiting out the five seconds.
        synchronized(setNotificationLock){
            setNotificationLock.notify();
        }
        // Before a connect attempt there is no device, and no bond to cancel.
        if (baseBluetoothDevice != null) {
            baseBluetoothDevice.cancelBondProcess();
        }
        // Does the same for a thread blocked on a segment write in writeData.
        synchronized (sendDataLock){
            sendDataLock.notify();
        }
        BtLog.i(TAG,"destroyBtConnect enter 3");
        if (mBtRecvDataCallback != null){
            BtLog.i(TAG,"destroyBtConnect enter 4");
            mBtRecvDataCallback.onConnectionBroken(baseBluetoothDevice);
        }
        BtLog.i(TAG,"destroyBtConnect enter 5");

        // A HandlerThread cannot be restarted once quit, so initBtConnect must run again before
        // received data can be delivered on a later connection.
        if (mBackgroundThread != null){
            mBackgroundThread.quit();
        }
    }

    /**
     * 请求向BLE发送数据，并且接收返回的数据（按mMtu分段发），使用回调方式等待接收
     * @param data                 发送的数据
     * @param SendFrameLength      发送数据的长度
     * @param mMtu                 每段发送的最大长度
     * @param recvByCallback       接收数据回调方法
     * @param CommuUUIDs           通信UUID
     * @return {@link BluetoothErrCode}
     *
     *FT_SUCCESS:成功
     *
     *FT_SEND_DATA_FAIL:发送数据失败
     *
     *FT_OPEN_NOTIFY_FAIL:打开通知失败
     */
    public BluetoothErrCode sendDataRecvByCallback(byte[] data, int SendFrameLength, int mMtu, IBluetoothRecvCallback recvByCallback, LeBluetoothCommUuids CommuUUIDs) {
        BtLog.i(TAG,"sendDataRecvByCallback enter");
        this.mBtRecvDataCallback = recvByCallback;
        this.mCommunicateUuids = CommuUUIDs;

        // Each call replaces both the UUID set and the receive callback. Notifications are
        // switched on before anything is written, so replies to the data can be received. When the
        // same target is already enabled, this step returns without a GATT round trip.
        if (!setCharacteristicNotification(true)){
           return BluetoothErrCode.FT_OPEN_NOTIFY_FAIL;
        }

        if (!writeData(data, SendFrameLength, mMtu)) {
            return BluetoothErrCode.FT_SEND_DATA_FAIL;
        }
        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 停止接收数据的回调操作
     */
    public void stopRecvData() {
        mBtRecvDataCallback = null;
    }

    /**
     *内部使用发送数据的方法(callback)
     * @param data             发送的数据
     * @param SendFrameLength  发送数据的长度
     * @param mMtu             每段发送的最大长度
     * @return 最后一段是否发送成功
     */
    public boolean writeData(byte[] data, int SendFrameLength, int mMtu ) {
        BtLog.i(TAG, "writeData enter");
        BtLog.i(COMM_TAG, "send len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));

        // Without UUIDs or an open GATT object, nothing is written and the send fails.
        if ((mCommunicateUuids == null || mBluetoothGatt == null)){
            return false;
        }

        UUID mWriteService = mCommunicateUuids.getWriteService();
        UUID mWriteCharacteristic = mCommunicateUuids.getWriteCharacteristic();

        BluetoothGattService service = mBluetoothGatt.getService(mWriteService);
        if (null == service) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mWriteCharacteristic);
        if (null == characteristic) {
            return false;
        }

        // Write-without-response is chosen whenever the characteristic allows it.
        // onCharacteristicWrite is still waited on for every segment in either mode.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        int written = 0;

        // Segments are cut at mMtu bytes up to SendFrameLength. With SendFrameLength 50 and mMtu
        // 20, the ranges are 0-20, 20-40 and 40-50, and written moves through 20, 40 and 60, which
        // ends the loop. If SendFrameLength exceeds data.length, Arrays.copyOfRange pads the
        // missing bytes with zeros.
        while (written < SendFrameLength) {
            int next = written + mMtu;
            byte[] tempdata = Arrays.copyOfRange(data, written, Math.min(next, SendFrameLength));

            // The write is issued while holding the lock, so onCharacteristicWrite cannot notify
            // before this thread waits. wait releases the lock, and the callback has to acquire it
            // before it can notify.
            synchronized (sendDataLock){
                sendDataSuccess = false;
                // A segment that cannot be queued is not waited on; it leaves sendDataSuccess false,
                // so the send stops there and fails.
                if (characteristic.setValue(tempdata) && mBluetoothGatt != null
                        && mBluetoothGatt.writeCharacteristic(characteristic)){
                    try {
                        // If no callback arrives within five seconds, the flag stays false and the
                        // send ends here.
                        sendDataLock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The interrupt status is restored for the caller. The segment then counts
                        // as failed unless its callback had already set the flag.
                        Thread.currentThread().interrupt();
                    }
                }
                if (!sendDataSuccess){
                    break;
                }
                written = next;
            }
        }
        BtLog.i(TAG,"writeData leave");
        // The loop stops at the first segment that fails, so this is true only when every segment
        // was written.
        return sendDataSuccess;
    }

    /**
     * 接收数据通道打开
     * @param enabled  是否开启通知
     * @return 是否设置成功
     */
    private boolean setCharacteristicNotification(boolean enabled) {
        BtLog.i(TAG,"setCharacteristicNotification enter");
        if (null == mCommunicateUuids){
            return false;
        }
        // The targets are read from the current UUID set on every call, so a change made between
        // sends is picked up here.
        UUID mNotifyService = mCommunicateUuids.getNotifyService();
        UUID mNotifyCharacteristic = mCommunicateUuids.getNotifyCharacteristic();
        UUID mNotifyDescriptors = mCommunicateUuids.getNotifyDescriptors();

        // Skips the descriptor write when notifications were already enabled for exactly these
        // three UUIDs on this connection.
        if (isNotificationEnabled == enabled
                && notifyService != null && notifyService.equals(mNotifyService)
                && notifyCharacteristic != null && notifyCharacteristic.equals(mNotifyCharacteristic)
                && notifyDescriptors != null && notifyDescriptors.equals(mNotifyDescriptors)){
            return true;
        }
        if (mBluetoothGatt != null) {
            BluetoothGattService mGattService = mBluetoothGatt.getService(mNotifyService);
            if (mGattService != null) {
                BluetoothGattCharacteristic characteristic = mGattService.getCharacteristic(mNotifyCharacteristic);

                if (characteristic != null) {
                    // This only registers locally for change callbacks. The descriptor write below
                    // is what asks the device to send notifications.
                    if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {

                        synchronized (setNotificationLock) {
                            setNotificationSuccess = false;
                            // Every early return below leaves the cached target unchanged, so the
                            // next send tries again.
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mNotifyDescriptors);

                            if (descriptor == null) {
                                return false;
                            }

                            byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                            if (!descriptor.setValue(val)) {
                                return false;
                            }

                            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                                return false;
                            }

                            try {
                                // Woken by onDescriptorWrite or destroyBtConnect. After five
                                // seconds without either, the flag is still false.
                                setNotificationLock.wait(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }

                            // The target is cached only on success, so later sends to the same
                            // target go straight to writing.
                            if (setNotificationSuccess){
                                isNotificationEnabled = enabled;
                                notifyService = mNotifyService;
                                notifyCharacteristic = mNotifyCharacteristic;
                                notifyDescriptors = mNotifyDescriptors;
                            }
                            return setNotificationSuccess;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 设置蓝牙连接状态
     *
     * @param newState 新的连接状态
     */
    private synchronized void setConnectionState(final BluetoothConnState newState) {
        // The state and reason are taken when the change is posted, so each change is reported as
        // it was even when a later one follows before the post runs. CONNECTED passes a null
        // reason.
        BtLog.i(TAG,"setConnectionState enter");
        mConnectionState = newState;
        final BluetoothDisConnReason reason = mDisconnectReason;
        // Before btConnect there is no callback to report to.
        if (mBtConnChangedCallback == null) {
            return;
        }
        switch (mConnectionState){
            case STATE_CONNECTING:
            case STATE_DISCONNECTING:
            case STATE_DISCONNECTED:
                // Reports are always posted rather than called inline, so the connection callback
                // runs on the main looper whichever thread changed the state.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BtLog.e(TAG,"更新状态");
                            mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, newState, reason);
                    }
                });
                break;
            case STATE_CONNECTED:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, newState, null);
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * 连接失败处理
     */
    private void establishConnectionFail(){
        // The reason is set before teardown because destroyBtConnect reads it when it reports
        // DISCONNECTED.
        mDisconnectReason = BluetoothDisConnReason.CONNECT_FAIL;
        destroyBtConnect();
    }

    /**
     * 获取当前蓝牙连接状态
     */
    public BluetoothConnState getConnectionState(){
        // Returns the last state set. The posted report of that state may not have reached the
        // callback yet.
        return mConnectionState;
    }

    /**
     * Looks up a public no-argument method named refresh on the GATT object's class by reflection
     * and returns its Boolean result. If the lookup or the call throws, the error is logged and
     * false is returned. It is called only on the disconnect path, on an object that
     * destroyBtConnect then closes.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){

        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
            catch (Exception e) {
                BtLog.e(TAG, e.toString());
            }
        }
        return false;
    }


}
