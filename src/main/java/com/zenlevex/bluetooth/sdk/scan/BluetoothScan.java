/*
 * Runs one Bluetooth scanner at a time, classic or LE, held in a static field that both methods
 * share. Starting a scan first stops any active scan. It then reuses the scanner if it is already
 * of the requested kind and replaces it otherwise. Both methods are synchronized on the class, so
 * start and stop calls cannot interleave.
 */
package com.zenlevex.bluetooth.sdk.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.scan.classic.ClassicBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothScan;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

public class BluetoothScan {

    private static final String TAG = "BluetoothScan";
    private static IBluetoothScan bluetoothScan = null;

    /**
     * 蓝牙扫描
     *
     * @param context
     * @param bluetoothDeviceType 设备类型
     * @param timeOut 扫描超时时间
     * @param scanFilter 自定义扫描过滤器
     * @param scanCallback 回调通知扫描到的蓝牙设备
     */
    public synchronized static BluetoothErrCode btCommStartScan(Context context,
                                                   BluetoothDeviceType bluetoothDeviceType,
                                                   int timeOut,
                                                   List<BluetoothScanFilter> scanFilter,
                                                   IBluetoothScanCallback scanCallback) {
        BtLog.i(TAG,"btCommStartScan enter");
        // The previous scan is stopped before the type is checked, so even a rejected request ends
        // it.
        if (bluetoothScan != null) {
            bluetoothScan.stopBtScan();
        }
        if (bluetoothDeviceType == BluetoothDeviceType.BLUETOOTH_CLASSIC) {
            if (!(bluetoothScan instanceof ClassicBluetoothScan)) {
                bluetoothScan = new ClassicBluetoothScan();
            }
        } else if (bluetoothDeviceType == BluetoothDeviceType.BLUETOOTH_LE) {
            if (!(bluetoothScan instanceof LeBluetoothScan)) {
                bluetoothScan = new LeBluetoothScan();
            }
        } else {
            // With any type other than classic or LE, the stopped scanner stays in the field and
            // nothing new starts.
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        return bluetoothScan.startBtScan(context, timeOut, scanFilter, scanCallback);
    }

    /**
     * 停止蓝牙扫描
     */
    public synchronized static void btCommstopScan() {
        BtLog.i(TAG,"btCommstopScan enter");
        if (bluetoothScan != null) {
            bluetoothScan.stopBtScan();
            // Dropping the instance means the next start creates a fresh scanner.
            bluetoothScan = null;
        }
    }
}
