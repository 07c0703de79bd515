/*
 * Lists the keys found by a Bluetooth 4 scan and connects to the one the user taps. mKey is
 * initialized in onCreate and finalized in onDestroy, so every scan and connect call falls between
 * the two. The scan button clears the list and starts a scan. mScanCallback fills the list and
 * updates the state line. mConnectCallback reports the link state. Any failure code returned at
 * once, and any later disconnect, is shown through showError.
 */
package com.zenlevex.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.R;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothDevice;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothJKey;
import com.zenlevex.bluetooth.key.jkey.IFTConnectEventCallback;
import com.zenlevex.bluetooth.key.jkey.IFTScanCallback;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothPermissionsUtil;
import com.zenlevex.wedgit.ErrorDialog;

/**
 * Finds the keys in range and connects to the one the user taps, through FTBluetoothJKey, whose
 * callbacks arrive on the main thread.
 */
public class ConnectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Passed to ftBTKeyComm_StartScan as the scan length in seconds.
     */
    private static final int SCAN_SECONDS = 10;
    /**
     * Request code sent with the location permission request in onCreate.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Obtained and initialized in onCreate; ftBTKeyComm_Finalize in onDestroy must stay the last
     * call made on it.
     */
    private FTBluetoothJKey mKey;
    private TextView mTvState;
    /**
     * Backs the ListView, so a tapped row's position indexes straight into it. Rows show each
     * device's toString, as ArrayAdapter does for simple_list_item_1.
     */
    private ArrayAdapter<FTBluetoothDevice> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        findViewById(R.id.id_btn_scan).setOnClickListener(this);
        mTvState = findViewById(R.id.id_tv_state);
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = findViewById(R.id.id_lv_devices);
        devices.setAdapter(mDevices);
        devices.setOnItemClickListener(this);

        mKey = FTBluetoothJKey.getInstance(this);
        // Initialize comes before the permission request, so it runs whether or not permission is
        // granted yet.
        mKey.ftBTKeyComm_Initialize();
        // If the check fails, both coarse and fine location are asked for together;
        // EnvironmentTest shows the check fails when fine location is missing.
        if (!BluetoothPermissionsUtil.checkPermissions(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onDestroy() {
        mKey.ftBTKeyComm_Finalize();
        super.onDestroy();
    }

    /** The scan button. */
    @Override
    public void onClick(View view) {
        // onScanDevice adds each report without looking for duplicates, so the list is emptied
        // before every new scan to keep older results from piling up.
        mDevices.clear();
        // Only a failure to start is reported here; results and the end of the scan arrive later
        // through mScanCallback.
        FTBtKeyErrCode result = mKey.ftBTKeyComm_StartScan(FTBluetoothJKey.FT_COMMTYPE_BT4, SCAN_SECONDS, mScanCallback);
        if (result != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            showError(getString(R.string.connect_state_failed, result.toString()));
        }
    }

    /** A key in the list. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The scan is stopped before connecting, so the key is not asked to scan and link at the
        // same time.
        mKey.ftBTKeyComm_StopScan();
        // Success means only that the attempt began; connecting, connected and disconnected states
        // come through mConnectCallback.
        FTBtKeyErrCode result = mKey.ftBTKeyComm_Connect(mDevices.getItem(position), mConnectCallback);
        if (result != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            showError(getString(R.string.connect_state_failed, result.toString()));
        }
    }

    /**
     * Writes the failure into the state line and also opens the error dialog, so the reason stays
     * on screen after the dialog is closed.
     */
    private void showError(String state) {
        mTvState.setText(state);
        ErrorDialog.getInstance(this).show();
    }

    /**
     * Runs on the main thread, so it can change the adapter and the TextView directly.
     */
    private final IFTScanCallback mScanCallback = new IFTScanCallback() {
        @Override
        public void onScanStarted() {
            mTvState.setText(R.string.connect_state_scanning);
        }

        @Override
        public void onScanDevice(FTBluetoothDevice device) {
            mDevices.add(device);
        }

        @Override
        public void onScanStopped() {
            mTvState.setText(R.string.connect_state_scan_stopped);
        }
    };

    /**
     * Each state names the device; a disconnect also carries the error code's text.
     */
    private final IFTConnectEventCallback mConnectCallback = new IFTConnectEventCallback() {
        @Override
        public void onFTBtConnecting(FTBluetoothDevice device) {
            mTvState.setText(getString(R.string.connect_state_connecting, device.getName()));
        }

        @Override
        public void onFTBtConnected(FTBluetoothDevice device) {
            mTvState.setText(getString(R.string.connect_state_connected, device.getName()));
        }

        @Override
        public void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode errCode) {
            // Finalize in onDestroy disconnects too; a closed screen shows nothing.
            if (isDestroyed()) {
                return;
            }
            // Reached both when a link drops and when a connect attempt finally fails.
            showError(getString(R.string.connect_state_disconnected, errCode.toString()));
        }
    };
}
