package com.zenlevex.bluetooth.sdk;

/**
 * Why a link went to STATE_DISCONNECTED: an established link ended, or the attempt never came up.
 */
public enum BluetoothDisConnReason {
	DISCONNECT,
	CONNECT_FAIL
}
