/*
 * Represents a classic Bluetooth device built through ClassicBuilder, with its RSSI and type fixed
 * at build time. Connection and data exchange go to a ClassicBluetoothCommunicate that each
 * connect creates anew and disconnect drops, and getState reads that object, reporting
 * STATE_DISCONNECTED when there is none. The receive callback given to communicate is kept so that
 * disconnect can tell it the connection is broken.
 */
package com.zenlevex.bluetooth.sdk.device.classic;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

public class ClassicBluetoothDevice extends BaseBluetoothDevice {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Same object as the one passed to the base class.
	 */
	private BluetoothDevice bluetoothDevice;
	private ClassicBluetoothCommunicate bluetoothCommunicate;
	private BluetoothDeviceType bluetoothDeviceType;
	private int btDevRssi;

	private IBluetoothRecvCallback bluetoothRecvCallback;

	private ClassicBluetoothDevice(BluetoothDevice bluetoothDevice,
			BluetoothDeviceType type, int btDevRssi) {
		super(bluetoothDevice);
		this.bluetoothDevice = bluetoothDevice;
		this.bluetoothDeviceType = type;
		this.btDevRssi = btDevRssi;
	}

	@Override
	public BluetoothDeviceType getBtType() {
		return this.bluetoothDeviceType;
	}

	@Override
	public String getDeviceName() {
		// Empty only when no device was given; the platform's getName can itself return null.
		return this.bluetoothDevice == null ? "" : this.bluetoothDevice
				.getName();
	}

	@Override
	public int getDeviceRssi() {
		return this.btDevRssi;
	}

	@Override
	public String toString() {
		return getDeviceName() + "\n" + this.bluetoothDevice.getAddress();
	}

	@Override
	public BluetoothErrCode connect(Context context,
			IBluetoothConnCallback connCallback) {
		BtLog.i(TAG, "LeBluetoothDevice connect enter");

		// Only STATE_CONNECTED skips the work. Any other state starts a new communicator and a new
		// connection attempt; an earlier attempt still in progress is closed first.
		if (getState() == BluetoothConnState.STATE_CONNECTED) {
			return BluetoothErrCode.FT_SUCCESS;
		}

		BluetoothErrCode result = BluetoothUtil.checkBluetoothEnv();
		if (result != BluetoothErrCode.FT_SUCCESS) {
			return result;
		}

		if (bluetoothCommunicate != null) {
			// The previous communicator is torn down, which reports its own DISCONNECTED if it had
			// started connecting and was not already closed.
			bluetoothCommunicate.btDisconnect();
		}
		bluetoothCommunicate = new ClassicBluetoothCommunicate();

		result = bluetoothCommunicate.initBtConnect(context);
		if (result == BluetoothErrCode.FT_SUCCESS) {
			result = bluetoothCommunicate.btConnect(this, connCallback);
		}

		return result;
	}

	@Override
	public void disconnect() {
		// The last receive callback hears of the break before teardown, whether or not a link is
		// up; it is not cleared, so each call notifies it again.
		if (bluetoothRecvCallback != null) {
			bluetoothRecvCallback.onConnectionBroken(this);
		}
		if (bluetoothCommunicate != null) {
			bluetoothCommunicate.btDisconnect();
			// Dropping the communicator makes getState report STATE_DISCONNECTED and communicate
			// return FT_BT_NOT_CONNECTED at once.
			bluetoothCommunicate = null;
		}
	}

	/**
	 * Synchronized so that sends from several threads reach the communicator one at a time; a
	 * communicator that is still connecting also receives the call.
	 */
	@Override
	public synchronized BluetoothErrCode communicate(byte[] apduSend,
			int apduSendLen, IBluetoothRecvCallback recvDataCallback,
			int recvTimeout, Object features) {
		// Read once: disconnect, which is not synchronized, may clear the field meanwhile.
		ClassicBluetoothCommunicate communicate = bluetoothCommunicate;
		if (communicate != null) {
			this.bluetoothRecvCallback = recvDataCallback;
			return communicate.sendDataRecvByCallback(apduSend,
					apduSendLen, recvTimeout, recvDataCallback);
		}

		return BluetoothErrCode.FT_BT_NOT_CONNECTED;
	}

	@Override
	public void stopRecvData() {
		// Only the communicator's callback is cleared; the one kept here still receives
		// onConnectionBroken.
		if (bluetoothCommunicate != null) {
			bluetoothCommunicate.stopRecvData();
		}
	}

	@Override
	public BluetoothConnState getState() {
		return bluetoothCommunicate == null ? BluetoothConnState.STATE_DISCONNECTED
				: bluetoothCommunicate.getConnectionState();
	}

	public static final class ClassicBuilder {
		private BluetoothDevice mBluetoothDevice;
		/**
		 * Stays 0, and the type stays null, when its setter is not called.
		 */
		private int mBtDevRssi;
		private BluetoothDeviceType mBluetoothDeviceType;

		public ClassicBuilder(BluetoothDevice bluetoothDevice) {
			this.mBluetoothDevice = bluetoothDevice;
		}

		public ClassicBuilder setBtDevRssi(int btDevRssi) {
			mBtDevRssi = btDevRssi;
			return this;
		}

		public ClassicBuilder setBluetoothDeviceType(
				BluetoothDeviceType bluetoothDeviceType) {
			mBluetoothDeviceType = bluetoothDeviceType;
			return this;
		}

		/**
		 * Each call makes a new, independent device from the builder's current values.
		 */
		public ClassicBluetoothDevice build() {
			return new ClassicBluetoothDevice(mBluetoothDevice,
					this.mBluetoothDeviceType, mBtDevRssi);
		}
	}
}
