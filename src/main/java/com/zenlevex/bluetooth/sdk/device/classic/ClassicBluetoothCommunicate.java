/*
 * Runs one RFCOMM link to a classic Bluetooth device and reports its state through an
 * IBluetoothConnCallback. initBtConnect must run first to store the context; btConnect then
 * creates a ConnectThread, which opens the socket and registers a receiver for ACL link events,
 * and starts it to connect in the background. The first send starts a CommunicateThread that reads
 * from the shared socket and hands each chunk to the receive callback, while writes run on the
 * caller's thread. Each teardown ends in destroyBtConnect, which unregisters the receiver and
 * reports STATE_DISCONNECTED with the stored reason.
 */
package com.zenlevex.bluetooth.sdk.device.classic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ClassicBluetoothCommunicate {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private IBluetoothConnCallback mBtConnChangedCallback;
	private IBluetoothRecvCallback mBtRecvDataCallback;

	private BluetoothDevice mBluetoothDevice;
	private BluetoothSocket mBluetoothSocket;
	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket.
	 */
	private final UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectThread mConnectThread;
	private CommunicateThread mCommunicateThread;

	private Handler mUiHandler;

	private BluetoothConnState mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
	/**
	 * Carried by the next STATE_DISCONNECTED report; it becomes CONNECT_FAIL only when the socket
	 * connect fails.
	 */
	private BluetoothDisConnReason mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

	private BaseBluetoothDevice baseBluetoothDevice;

	/**
	 * Whether mConnectStateChangedReceiver is registered: from ConnectThread's creation until
	 * teardown, so each connect on this object registers it again.
	 */
	private boolean isReceiverRegistered = false;

	public BluetoothErrCode initBtConnect(Context context) {
		BtLog.i(TAG, "initBtConnect enter");

		// Checks run in order: null context, then no adapter, then adapter turned off; a failure
		// stores nothing and reports no state.
		if (context == null) {
			return BluetoothErrCode.FT_INVALID_PARAMETER;
		}

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (null == mBluetoothAdapter) {
			return BluetoothErrCode.FT_BT_NOT_SUPPORT;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			return BluetoothErrCode.FT_BT_NOT_ENABLED;
		}

		mContext = context;
		mUiHandler = new Handler(mContext.getMainLooper());

		mConnectionState = BluetoothConnState.STATE_DISCONNECTED;

		return BluetoothErrCode.FT_SUCCESS;
	}

	public void destroyBtConnect() {
		BtLog.i(TAG, "destroyBtConnect enter");

		// Only the references are dropped; callers close the socket first, which ends any thread
		// still running, and a later send then starts a new reader.
		mCommunicateThread = null;
		mConnectThread = null;

		// Guarded because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (isReceiverRegistered) {
			mContext.getApplicationContext().unregisterReceiver(
					mConnectStateChangedReceiver);
			isReceiverRegistered = false;
		}

		setConnectionState(BluetoothConnState.STATE_DISCONNECTED);
	}

	public BluetoothErrCode btConnect(BaseBluetoothDevice device,
			IBluetoothConnCallback connCallback) {
		BtLog.i(TAG, "btConnect enter");

		if (device == null || connCallback == null) {
			return BluetoothErrCode.FT_INVALID_PARAMETER;
		}

		mBluetoothDevice = device.getBluetoothDevice();
		if (mBluetoothDevice == null) {
			return BluetoothErrCode.FT_INVALID_PARAMETER;
		}

		// Stored before any state report, since setConnectionState calls it.
		mBtConnChangedCallback = connCallback;
		// A new attempt starts with no failure, so a CONNECT_FAIL of an earlier one is not
		// reported when this connection ends.
		mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

		try {
			// Throws when the socket cannot be created; the receiver is registered only after
			// that, so nothing is left to undo.
			mConnectThread = new ConnectThread(mBluetoothDevice);
		} catch (IOException e) {
			e.printStackTrace();
			return BluetoothErrCode.FT_FAILED;
		}

		baseBluetoothDevice = device;

		// FT_SUCCESS only means the attempt has started. The outcome arrives later through the
		// callback. CONNECTING is reported before the thread starts, so a socket that connects at
		// once cannot have its CONNECTED overwritten.
		setConnectionState(BluetoothConnState.STATE_CONNECTING);

		mConnectThread.start();

		return BluetoothErrCode.FT_SUCCESS;
	}

	public void btDisconnect() {
		BtLog.i(TAG, "btDisconnect enter");

		this.mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

		if (mConnectThread != null) {
			// Unregistered first, so the ACL_DISCONNECTED broadcast caused by closing the link no
			// longer reaches this object.
			if (isReceiverRegistered) {
				mContext.getApplicationContext().unregisterReceiver(
						mConnectStateChangedReceiver);
				isReceiverRegistered = false;
			}
			// With no ConnectThread nothing was started, so nothing is closed and no state is
			// reported.
			mConnectThread.disconnect();
		}
	}

	public BluetoothErrCode sendDataRecvByCallback(byte[] apduSend,
			int apduSendLen, int recvTimeout,
			IBluetoothRecvCallback recvDataCallback) {
		this.mBtRecvDataCallback = recvDataCallback;

		if (mCommunicateThread == null) {
			try {
				// Created once per link, so recvTimeout only takes effect on the first send after
				// a connect.
				mCommunicateThread = new CommunicateThread(recvTimeout);
			} catch (IOException e) {
				e.printStackTrace();
				return BluetoothErrCode.FT_FAILED;
			}
			mCommunicateThread.start();
		}

		// Spins until run has set keepRead, so writeData does not refuse a send made before the
		// reader started.
		while (!mCommunicateThread.isRunning()) {
		}

		return mCommunicateThread.writeData(apduSend, apduSendLen)
				? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
	}

	public void stopRecvData() {
		// The reader checks the callback for each chunk, so later data is still read but dropped.
		mBtRecvDataCallback = null;
	}

	/**
	 * Synchronized so that reports from the caller, the connect thread and the reader do not
	 * interleave; the callback runs on the reporting thread while the lock is held.
	 */
	private synchronized void setConnectionState(BluetoothConnState state) {
		BtLog.i(TAG, "setConnectionState enter");
		mConnectionState = state;
		switch (state) {
		case STATE_CONNECTED:
		case STATE_CONNECTING:
		case STATE_DISCONNECTING:
			mBtConnChangedCallback.onBtConnectionStateChanged(
					this.baseBluetoothDevice, mConnectionState, null);
			break;
		case STATE_DISCONNECTED:
			mBtConnChangedCallback.onBtConnectionStateChanged(
					this.baseBluetoothDevice, mConnectionState,
					this.mDisconnectReason);
			break;
		}
	}

	/**
	 * Tears down like a normal disconnect, but the DISCONNECTED report then carries CONNECT_FAIL.
	 */
	private void establishConnectionFail() {
		this.mDisconnectReason = BluetoothDisConnReason.CONNECT_FAIL;

		if (mConnectThread != null) {
			mConnectThread.disconnect();
		}
	}

	private class ConnectThread extends Thread {
		/**
		 * Set by the first disconnect(), which closes the socket, tears down and reports; later
		 * calls, and the failed connect() that the close causes, do nothing.
		 */
		private boolean closed = false;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) throws IOException {
			mBluetoothSocket = device.createRfcommSocketToServiceRecord(BT_UUID);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mContext.getApplicationContext().registerReceiver(
					mConnectStateChangedReceiver, filter);
			isReceiverRegistered = true;
		}

		@Override
		public void run() {
			try {
				// Blocks until the link is up or fails; closing the socket from disconnect makes
				// it throw.
				mBluetoothSocket.connect();
			} catch (Exception e) {
				e.printStackTrace();
				// Same monitor as disconnect, so a failure caused by an explicit close is not
				// reported a second time as CONNECT_FAIL.
				synchronized (this) {
					if (!closed) {
						establishConnectionFail();
					}
				}
				return;
			}
			setConnectionState(BluetoothConnState.STATE_CONNECTED);
		}

		public synchronized void disconnect() {
			if (closed) {
				return;
			}
			closed = true;
			// Without a reader the socket is closed here; otherwise cancelRead closes the streams
			// and the socket and tears down.
			if (mCommunicateThread == null) {
				try {
					mBluetoothSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				destroyBtConnect();
			} else {
				mCommunicateThread.cancelRead();
			}
		}
	}

	private BroadcastReceiver mConnectStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// ACL_CONNECTED is ignored, since success is reported when connect() returns. A
				// dropped link of this device, not of any other, is reported as DISCONNECT.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null || !device.equals(mBluetoothDevice)) {
					return;
				}
				mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
				if (mConnectThread != null) {
					mConnectThread.disconnect();
				}
			}
		}
	};

	private class CommunicateThread extends Thread {
		private InputStream mInStream;
		private OutputStream mOutStream;
		private volatile boolean keepRead;
		private int mReadBufferSize;

		public CommunicateThread(int recvTimeout) throws IOException {
			if (mBluetoothSocket == null) {
				throw new IOException("state is disconnect");
			}

			mInStream = mBluetoothSocket.getInputStream();
			mOutStream = mBluetoothSocket.getOutputStream();
			// the value is used as the size of the read buffer
			mReadBufferSize = recvTimeout;
		}

		public boolean isRunning() {
			return keepRead;
		}

		@Override
		public void run() {
			// One buffer is reused for every read, so the callback gets the same array each time,
			// and the next read replaces its contents.
			byte[] recvData = new byte[mReadBufferSize];

			keepRead = true;
			while (keepRead) {

				int recvLen = 0;
				try {
					recvLen = mInStream.read(recvData);
				} catch (IOException e) {
					e.printStackTrace();
					// A read that fails while the link should be up means the link is gone: it is
					// torn down, which clears keepRead and ends the loop.
					if (keepRead) {
						cancelRead();
					}
					// After cancelRead, keepRead is false and the loop ends without passing the
					// failed read to the callback.
					continue;
				}

				if (mBtRecvDataCallback != null) {
					mBtRecvDataCallback.onDataAvailable(baseBluetoothDevice,
							recvData, recvLen);
				}
			}
		}

		public boolean writeData(byte[] sendData, int dataLen) {
			// Refuses the write before the reader starts and after it stops.
			boolean bret = keepRead;
			if (bret) {
				try {
					mOutStream.write(sendData, 0, dataLen);
				} catch (Exception e) {
					bret = false;
					e.printStackTrace();
				}
			}
			return bret;
		}

		public void cancelRead() {
			// Cleared before the streams close, so the read failure that the close causes is taken
			// as expected rather than as a lost link.
			keepRead = false;

			try {
				mOutStream.close();
				mInStream.close();
				mBluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			destroyBtConnect();
		}
	}

	public BluetoothConnState getConnectionState() {
		return this.mConnectionState;
	}
}
