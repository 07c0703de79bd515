/*
 * Bonds with one remote device and reports the outcome through a callback with two methods, one
 * for success and one for failure. createBond records the address and asks the system to bond. The
 * result arrives later as bond-state broadcasts, and those reach the receiver only after
 * registerReceiver has been called, so registration must come first. The receiver keeps only
 * events for the recorded address, starts a timeout when bonding begins and cancels it on a final
 * state. unregisterReceiver undoes the registration and stops any pending timer.
 */
package com.zenlevex.bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

public class BluetoothPermissionEnable {

	private static final String TAG = "BluetoothBondEnable";
	private Context mContext;
	private int mBondTimeout = TIME_OUT;
	private static final int TIME_OUT = 30000;

	private CountDownTimer mTimer;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;

	private BlehPermissionEnableCallback mBlehPermissionEnableCallback;
	/**
	 * Address given to createBond: only bond changes of that device reach the callback.
	 */
	private String mBondAddress;

	public BluetoothPermissionEnable(Context context, int bondTimeout, BlehPermissionEnableCallback callback) {
		mContext = context;
		// The timeout never drops below TIME_OUT: a request of 10000 becomes 30000, while 45000 is
		// kept as it is.
		mBondTimeout = bondTimeout <= TIME_OUT ? TIME_OUT : bondTimeout;
		mBlehPermissionEnableCallback = callback;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

	}

	/**
	 * Only devices currently connected over GATT are searched, not the adapter's bonded list. A
	 * bonded device that is not connected therefore gives false.
	 */
	public boolean getBleBondState(String address) {
		List<BluetoothDevice> bondedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

		for (BluetoothDevice device : bondedDevices) {
			if (TextUtils.equals(device.getAddress(), address) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
				return true;
			}
		}
		return false;
	}

	public void createBond(String address) {
		mBondAddress = address;
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);

		// Below KitKat this fails at once through the callback. The device is looked up before
		// this check, so an invalid address throws IllegalArgumentException from getRemoteDevice
		// first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mBlehPermissionEnableCallback.onEnableFail();
			return;
		}

		// A true return only means bonding has started. Success or failure is reported later by
		// the receiver or by the timeout, so no success callback is made here.
		if (!bluetoothDevice.createBond()) {
			mBlehPermissionEnableCallback.onEnableFail();
			return;
		}

	}

	@Deprecated
	public void removeBond(String address) {
		mBluetoothAdapter.getRemoteDevice(address);
	}


	/**
	 * register broadcast
	 */
	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.setPriority(1000);
		// Must run before createBond, or the BONDED or NONE broadcast is missed and no callback
		// fires.
		mContext.registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 *  unregister broadcast
	 */
	public void unregisterReceiver() {
		// The context throws IllegalArgumentException if this receiver is not registered, so call
		// this only once after each registerReceiver.
		if (mContext != null && broadcastReceiver != null) {
			broadcastReceiver.setOrderedHint(false);
			mContext.unregisterReceiver(broadcastReceiver);

		}
		// A bond still in progress reports nothing once the caller has stopped listening.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a bond state are ignored, and so are those of other devices.
			if (intent == null || !intent.hasExtra(BluetoothDevice.EXTRA_BOND_STATE)) {
				BtLog.e(TAG, "receiver is null or extra is empty");
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || !TextUtils.equals(device.getAddress(), mBondAddress)) {
				return;
			}
			// A missing state falls back to ERROR, which matches no case in handleStateChanged and
			// is ignored.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			handleStateChanged(bondState);
		}

		void handleStateChanged(int state) {
			switch (state) {
				case BluetoothDevice.BOND_BONDING:
					Log.d(TAG, "BOND_BONDING");
					// The timer is built on the main looper so that its onFinish always runs
					// there, whichever thread delivered the broadcast.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The interval equals the total, so only onFinish matters: failure is
							// reported if no final bond state arrives within mBondTimeout ms. A
							// timer from an earlier BONDING is cancelled first.
							if (mTimer != null) {
								mTimer.cancel();
							}
							mTimer = new CountDownTimer(mBondTimeout, mBondTimeout) {
								@Override
								public void onTick(long millisUntilFinished) {
								}

								@Override
								public void onFinish() {
									BtLog.d(TAG, "====>>> onFinish");
									if (mBlehPermissionEnableCallback == null) {
										return;
									}
									mBlehPermissionEnableCallback.onEnableFail();
								}
							};
							mTimer.start();
						}
					});
					break;

				case BluetoothDevice.BOND_BONDED:
					Log.d(TAG, "BOND_BONDED");
					// Cancelling here keeps onFinish from also reporting failure after success.
					if (mTimer != null) {
						mTimer.cancel();
					}
					if (mBlehPermissionEnableCallback == null) {
						return;
					}
					mBlehPermissionEnableCallback.onEnableSuccess();
					break;

				case BluetoothDevice.BOND_NONE:
					Log.d(TAG, "BOND_NONE");
					// Any return to the unbonded state counts as failure. The timer is cancelled
					// so that the timeout cannot report the failure a second time.
					if (mTimer != null) {
						mTimer.cancel();
					}
					if (mBlehPermissionEnableCallback == null) {
						return;
					}
					mBlehPermissionEnableCallback.onEnableFail();
					break;
			}
		}
	};


	/**
	 * onEnableFail comes from three places: an immediate failure in createBond, BOND_NONE, or the
	 * timeout. onEnableSuccess comes only from BOND_BONDED.
	 */
	public interface BlehPermissionEnableCallback {
		void onEnableSuccess();
		void onEnableFail();
	}
}
