package com.zenlevex.bluetooth.sdk.device;

/**
 * Receives the data a device sends back after communicate, chunk by chunk.
 */
public interface IBluetoothRecvCallback {
	/**
	 * Only the first dataLen bytes of data are valid.
	 */
	void onDataAvailable(BaseBluetoothDevice device, byte[] data, int dataLen);

	void onConnectionBroken(BaseBluetoothDevice device);
}
