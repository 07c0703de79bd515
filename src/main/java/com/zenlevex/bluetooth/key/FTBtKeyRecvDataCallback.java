package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.key.ckey.FTBtKeyNativeApi;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

/**
 * Hands the replies of an asynchronous send to the native layer, under the device's handle (its
 * hashCode, as FTBluetoothKey gives it).
 */
public class FTBtKeyRecvDataCallback implements IBluetoothRecvCallback {

    @Override
    public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int dataLen) {
        FTBtKeyNativeApi.native_onRecvData(device.hashCode(), data, dataLen);
    }

    /**
     * Only logged: the connection callback already tells the native layer.
     */
    @Override
    public void onConnectionBroken(BaseBluetoothDevice device) {
        BtLog.e("FTBtKeyRecvDataCallback", "onConnectionBroken enter");
    }
}
