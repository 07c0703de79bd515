/*
 * Turns the Bluetooth adapter on and lets a caller block until the outcome is known. turnOnBt
 * registers a state receiver and either settles the result at once or leaves it to the receiver.
 * get waits on a one-shot latch, unregisters the receiver and returns the result. turnOnBt must
 * come before get. get must not run on the thread that delivers broadcasts, by default the main
 * thread, or the wait never ends.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;

public class BluetoothSwitch {

	private CountDownLatch mSwitchLatch;
	private volatile boolean mSwitchResult;
	private Context mContext;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) return;
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					mSwitchResult = true;
					mSwitchLatch.countDown();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_OFF:
					mSwitchResult = false;
					mSwitchLatch.countDown();
					break;
				// Any other state, including the -1 fallback for a missing extra, counts as
				// failure.
				default:
					mSwitchResult = false;
					mSwitchLatch.countDown();
					break;
			}
		}
	};

	public BluetoothSwitch(Context ctx) {
		mContext = ctx;
		mSwitchLatch = new CountDownLatch(1);
		mSwitchResult = false;
	}

	public void turnOnBt() {
		mContext.registerReceiver(mReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter.isEnabled()) {
			mSwitchResult = true;
			mSwitchLatch.countDown();
		}
		else {
			boolean result = bluetoothAdapter.enable();
			if (result) mSwitchResult = false;
			else {
				mSwitchResult = false;
				mSwitchLatch.countDown();
			}
		}
	}

	public boolean get() {
		try {
			mSwitchLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mContext.unregisterReceiver(mReceiver);
		return mSwitchResult;
	}

}
