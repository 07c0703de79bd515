package com.zenlevex.bluetooth.key.jkey;

/**
 * Scan events of FTBluetoothJKey, on the main thread. Each key is reported once per scan.
 */
public interface IFTScanCallback {
    void onScanStarted();

    void onScanDevice(FTBluetoothDevice device);

    void onScanStopped();
}
