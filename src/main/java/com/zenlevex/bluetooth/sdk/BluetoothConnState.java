package com.zenlevex.bluetooth.sdk;

/**
 * Connection state of a device link, reported through IBluetoothConnCallback.
 */
public enum BluetoothConnState {
	STATE_DISCONNECTED,
	STATE_CONNECTING,
	STATE_CONNECTED,
	STATE_DISCONNECTING
}
