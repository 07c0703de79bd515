package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.scan.BluetoothScan;

/**
 * Registered by the key APIs for ACTION_STATE_CHANGED. When the adapter goes off, the running scan
 * is stopped, so its caller hears onScanStopped.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
				&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
			BluetoothScan.btCommstopScan();
		}
	}
}
