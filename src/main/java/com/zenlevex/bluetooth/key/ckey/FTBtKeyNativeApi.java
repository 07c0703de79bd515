/*
 * Declares the native functions Java calls to report scan events, received data and dropped
 * connections; the SCAN constants are native_scanCallback statuses.
 */
package com.zenlevex.bluetooth.key.ckey;

public class FTBtKeyNativeApi {

    public static final int SCAN_START = 0;
    public static final int SCAN_ING = 1;
    public static final int SCAN_STOP = -1;

    public static native void native_scanCallback(int status, String deviceName, String mac, int rssi);

    public static native void native_onRecvData(int nHandle,byte [] pRecvData, int nRecvDataLen);

    public static native void native_onConnectionBroken(int nHandle, String deviceName, String mac);
}
