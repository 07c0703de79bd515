package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * Link events of FTBluetoothJKey. A lost link and a failed attempt both end in onFTBtDisconnected,
 * told apart by the code.
 */
public interface IFTConnectEventCallback {
    void onFTBtConnecting(FTBluetoothDevice device);

    void onFTBtConnected(FTBluetoothDevice device);

    void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode errCode);
}
