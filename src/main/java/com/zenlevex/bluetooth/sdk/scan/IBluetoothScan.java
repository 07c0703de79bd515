package com.zenlevex.bluetooth.sdk.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import java.util.List;

/**
 * One kind of Bluetooth scan (classic discovery or LE scan).
 */
public interface IBluetoothScan {
	BluetoothErrCode startBtScan(Context context, int scanDurationSeconds,
			List<BluetoothScanFilter> scanFilters, IBluetoothScanCallback scanCallback);

	BluetoothErrCode stopBtScan();
}
