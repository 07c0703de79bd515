/*
 * Static helpers over the default Bluetooth adapter: listing and removing bonded devices, checking
 * that Bluetooth is present and enabled, and checking for BLE support.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothUtil {

	public static Set<BluetoothDevice> getBondedDevices() throws Exception{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null)
			throw new Exception("This device does not support bluetooth!");

		return mBluetoothAdapter.getBondedDevices();
	}

	/**
	 * Calls removeBond, found by reflection, on each bonded device. It returns false at the first
	 * device that returns false or cannot be called, and devices already handled stay unbonded. An
	 * empty or null bonded set returns true.
	 */
	public static boolean removeAllBondedDevices() throws Exception{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null)
			throw new Exception("This device does not support bluetooth!");
		Set<BluetoothDevice> mDeviceSet = mBluetoothAdapter.getBondedDevices();
		if(mDeviceSet!=null && mDeviceSet.size()>0){
			for ( BluetoothDevice btd : mDeviceSet ){

				try {
					Method md;
					md = btd.getClass().getMethod("removeBond", (Class<?>[])null);
					Boolean returnValue = (Boolean) md.invoke(btd, (Object[])null);
					if(!returnValue){
						return returnValue;
					}
				} catch (NoSuchMethodException
						| IllegalAccessException
						| IllegalArgumentException
						| InvocationTargetException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null adapter returns FT_BT_NOT_SUPPORT before the enabled state is read. A disabled
	 * adapter returns FT_BT_NOT_ENABLED, and otherwise the result is FT_SUCCESS.
	 */
	public static BluetoothErrCode checkBluetoothEnv()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			return BluetoothErrCode.FT_BT_NOT_SUPPORT;
		}
		else if(!adapter.isEnabled()) {
			return BluetoothErrCode.FT_BT_NOT_ENABLED;
		}
		return BluetoothErrCode.FT_SUCCESS;
	}

	@SuppressLint("InlinedApi")
	public static boolean isSystemSupportBLE(Context mContext) {
		boolean ret = false;

		// Below Android 4.3 the result is always false, because the BLE feature flag is only
		// queried from that level on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ret = mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return ret;
	}
}
