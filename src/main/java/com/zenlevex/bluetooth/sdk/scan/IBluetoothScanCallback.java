package com.zenlevex.bluetooth.sdk.scan;

import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;

/**
 * Scan events, delivered on the main thread.
 */
public interface IBluetoothScanCallback {
	void onScanStarted();

	void onScanDevice(BaseBluetoothDevice device);

	void onScanStopped();
}
