/*
 * Describes the Java-level key API. Initialize and Finalize bracket use. A scan reports keys as
 * FTBluetoothDevice values through IFTScanCallback, and Connect takes one of them, while
 * ConnectDirectly takes a MAC address. Link events arrive on IFTConnectEventCallback, and every
 * later call names its key by the FTBluetoothDevice.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * The Java API of the key.
 */
public interface IFTBluetoothKeyInterface {
    void ftBTKeyComm_Initialize();

    void ftBTKeyComm_Finalize();

    FTBtKeyErrCode ftBTKeyComm_StartScan(int commType, int timeoutSeconds, IFTScanCallback btScanCallback);

    void ftBTKeyComm_StopScan();

    FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice connectDevice, IFTConnectEventCallback callback);

    /**
     * This timeout is in milliseconds, unlike StartScan's, which is in seconds.
     */
    FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int connectType, String macAddress, int timeoutMiliseconds, IFTConnectEventCallback callback);

    FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice device);

    FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean useBt);

    FTBtKeyErrCode ftBTKeyComm_IsConnected(FTBluetoothDevice device);

    FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice device, byte[] data, int bufferSize);

    FTBtKeyErrCode ftBTKeyComm_SendAndRecvSync(FTBluetoothDevice device, byte[] sendData, int sendLenth, byte[] recvRet,
                                               int[] recvLength, int timeoutMiliseconds);

    String ftBTKeyComm_GetLibVersion();

    void ftBTKeyComm_SetBondResult(FTBluetoothDevice device, boolean bSuc, int nRet);
}
