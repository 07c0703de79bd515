/*
 * Waits for the outcome of one bond attempt using a latch of count one: buildPair registers a
 * bond-state receiver and starts createBond, the receiver stores the result and releases the
 * latch, and get waits with a timeout. The expected order is buildPair, get, then finalize, which
 * unregisters the receiver and cancels a bond left in progress; latchCountDown releases get early
 * with the result as it stands.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CreatBondFuture {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private BluetoothDevice mDevice;
	private volatile CountDownLatch mCountDownLatch;
	private volatile boolean mResult;
	private BondBroadcastReceiver mReceiver;

	public CreatBondFuture(Context context, BluetoothDevice device) {
		mContext = context;
		mDevice = device;
		mResult = false;
		mCountDownLatch = new CountDownLatch(1);
	}

	public boolean get(long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException {
		// Once released, the latch stays open, so repeated calls return at once with the same
		// result.
		if (!mCountDownLatch.await(timeout, unit)) {
			throw new TimeoutException("await() timeout");
		}
		return mResult;
	}

	@SuppressLint("NewApi")
	public boolean buildPair() {
		boolean bRet = false;

		// An already bonded device counts as a success at once, with no receiver registered.
		if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			mResult = true;
			mCountDownLatch.countDown();
			return true;
		}

		final IntentFilter ACTION_BOND_STATE_CHANGED_FILTER = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mReceiver = new BondBroadcastReceiver();
		mContext.getApplicationContext().registerReceiver(mReceiver,
				ACTION_BOND_STATE_CHANGED_FILTER);

		// createBond is public from KITKAT on; older releases reach the same method by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bRet = mDevice.createBond();
		} else {
			Method m;
			try {
				m = mDevice.getClass().getMethod("createBond");
				bRet = (Boolean) m.invoke(mDevice);
			} catch (Exception e) {
				BtLog.e(TAG, e.toString(), e);
			}
		}

		// An attempt that did not start sends no broadcast and is not waited on, so its receiver
		// goes now.
		if (!bRet) {
			mContext.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		return bRet;
	}

	@Override
	public void finalize() {
		if (mReceiver != null) {
			mContext.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		// A bond still pending here, as after a timeout or a cancel, is stopped through the
		// non-public cancelBondProcess.
		if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
			try {
				Method m = BluetoothDevice.class
						.getMethod("cancelBondProcess");
				m.invoke(mDevice);
			} catch (Exception e) {
				BtLog.e(TAG, e.toString(), e);
			}
		}
	}

	public void latchCountDown() {
		if (mCountDownLatch != null) {
			mCountDownLatch.countDown();
		}
	}

	class BondBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				return;
			}

			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				return;
			}

			if (!device.getAddress().equals(mDevice.getAddress())) {
				return;
			}

			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
					-1);
			int prevState = intent.getIntExtra(
					BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			switch (state) {
			case BluetoothDevice.BOND_NONE:
				// Only a fall from BONDING to NONE counts as a failure; NONE after any other state
				// is ignored.
				if (prevState == BluetoothDevice.BOND_BONDING) {
					mResult = false;
					mCountDownLatch.countDown();
				}
				break;
			case BluetoothDevice.BOND_BONDING:
				break;
			case BluetoothDevice.BOND_BONDED:
				// The result is written before the latch opens, so the waiting get reads it.
				mResult = true;
				mCountDownLatch.countDown();
				break;
			// Any other value, including -1 for a missing extra, counts as a failure.
			default:
				mResult = false;
				mCountDownLatch.countDown();
				break;
			}
		}
	}
}
