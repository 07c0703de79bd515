package com.zenlevex.bluetooth.sdk;

/**
 * Kind of Bluetooth link: classic (RFCOMM) or low energy (GATT).
 */
public enum BluetoothDeviceType {
	BLUETOOTH_CLASSIC,
	BLUETOOTH_LE
}
