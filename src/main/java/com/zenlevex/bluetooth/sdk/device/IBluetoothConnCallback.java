package com.zenlevex.bluetooth.sdk.device;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;

/**
 * Link state changes of a device. The reason is set with STATE_DISCONNECTED.
 */
public interface IBluetoothConnCallback {
	void onBtConnectionStateChanged(BaseBluetoothDevice device, BluetoothConnState state,
			BluetoothDisConnReason reason);
}
