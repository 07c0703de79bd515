/*
 * Wraps one Android BluetoothDevice as the common base of the SDK's device types: subclasses
 * supply name, RSSI, type, connection and data exchange, while this class handles pairing and
 * unpairing and takes its identity from the wrapped device. bind creates a CreatBondFuture, waits
 * on it with a timeout and finalizes it; cancelBondProcess, called from another thread, releases
 * that wait early. The future is kept in pairFuture only while bind is pairing.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseBluetoothDevice {
	/**
	 * Taken from the runtime class, so each subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	private BluetoothDevice bluetoothDevice;
	private CreatBondFuture pairFuture;

	/**
	 * 构造方法
	 * 
	 * @param device
	 */
	public BaseBluetoothDevice(BluetoothDevice device) {
		this.bluetoothDevice = device;
	}

	/**
	 * 返回当前设备的 <code>BluetoothDevice</code>对象。
	 * 
	 * @return
	 */
	public BluetoothDevice getBluetoothDevice() {
		return this.bluetoothDevice;
	}

	/**
	 * 返回当前设备的蓝牙名称。
	 * 
	 * @return
	 */
	public abstract String getDeviceName();

	/**
	 * 返回当前设备的RSSI。
	 * 
	 * @return
	 */
	public abstract int getDeviceRssi();

	/**
	 * 返回当前设备的类型，经典蓝牙或BTLE。
	 * 
	 * @return
	 */
	public abstract BluetoothDeviceType getBtType();

	@Override
	public abstract String toString();

	/**
	 * 连接当前<code>BaseBluetoothDevice</code>的蓝牙。
	 * 
	 * @param context
	 *            上下文句柄。
	 * @param connCallback
	 *            连接回调。
	 * @return
	 */
	public abstract BluetoothErrCode connect(Context context, IBluetoothConnCallback connCallback);

	/**
	 * 配对引擎绑定。
	 * 
	 * @param context
	 *            上下文句柄；
	 * @param timeout
	 *            配对超时的秒数。
	 * @return
	 */
	public BluetoothErrCode bind(Context context, int timeout) {
		// A device that is already paired returns at once and skips the 500 ms pause below.
		if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			return BluetoothErrCode.FT_SUCCESS;
		}
		pairFuture = new CreatBondFuture(context, bluetoothDevice);

		boolean ret = false;

		// If no attempt starts, ret stays false and bind reports FT_BOND_FAIL without waiting.
		if (pairFuture.buildPair()) {
			try {
				BtLog.d(TAG, "CreatBond start");
				// A timeout or an interrupt leaves ret false, as does a release by
				// cancelBondProcess before any success broadcast.
				ret = pairFuture.get(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				BtLog.d(TAG, e.toString(), e);
			} catch (TimeoutException e) {
				BtLog.d(TAG, e.toString(), e);
			} finally {
				// Unregisters the bond receiver and cancels a bond still in progress, so a
				// timed-out or cancelled attempt stops here.
				pairFuture.finalize();
				pairFuture = null;
			}
		}

		SystemClock.sleep(500);

		return ret ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_BOND_FAIL;
	}

	/**
	 * Calls the non-public removeBond by reflection; a missing method or a failed call is only
	 * logged and yields FT_FAILED.
	 */
	public BluetoothErrCode unbind() {
		if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			return BluetoothErrCode.FT_SUCCESS;
		}

		Method m;
		Boolean ret = false;
		try {
			m = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
			ret = (Boolean) m.invoke(bluetoothDevice, (Object[]) null);
		} catch (NoSuchMethodException e) {
			BtLog.d(TAG, e.toString(), e);
		} catch (IllegalAccessException e) {
			BtLog.d(TAG, e.toString(), e);
		} catch (IllegalArgumentException e) {
			BtLog.d(TAG, e.toString(), e);
		} catch (InvocationTargetException e) {
			BtLog.d(TAG, e.toString(), e);
		}

		return ret ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
	}

	/**
	 * 返回当前设备的配对状态。
	 * 
	 * @return
	 */
	public int getBondState() {
		return bluetoothDevice.getBondState();
	}

	/**
	 * 返回当前设备的蓝牙连接状态。
	 * 
	 * @return
	 */
	public abstract BluetoothConnState getState();

	/**
	 * 发送数据给当前的蓝牙设备，需指定接收数据的回调，<b>这是一个异步的非阻塞调用 </b>。
	 * 
	 * @param apduSend
	 *            APDU指令 。
	 * @param apduSendLen
	 *            APDU指令长度。
	 * @param recvDataCallback
	 *            接收数据的回调。
	 * @return
	 */
	public abstract BluetoothErrCode communicate(byte[] apduSend, int apduSendLen,
			IBluetoothRecvCallback recvDataCallback, int recvTimeout, Object features);

	/**
	 * 断开当前设备的蓝牙连接。
	 */
	public abstract void disconnect();

	/**
	 * 取消发送数据后的接收数据回调。
	 */
	public abstract void stopRecvData();

	@Override
	public boolean equals(Object device) {
		// Two wrappers of the same device are equal even across subclasses, which matches
		// hashCode.
		if (device instanceof BaseBluetoothDevice) {
			return this.bluetoothDevice.equals(((BaseBluetoothDevice) device).getBluetoothDevice());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.bluetoothDevice.hashCode();
	}

	public void cancelBondProcess() {
		// Read once: bind may clear the field between the check and the call.
		CreatBondFuture future = pairFuture;
		if (future != null) {
			// bind's get then returns false unless a success broadcast came first, and bind's
			// finally block cancels a bond left in progress.
			future.latchCountDown();
		}
	}
}
