/*
 * STAND-IN for the key's native library, which is not part of this project: the native side of
 * com.zenlevex.bluetooth.key.ckey.FTBtKeyNativeApi, as a Robolectric shadow (registered in
 * robolectric.properties). Each call is recorded, in order, in CALLS and printed as one line.
 */
package com.zenlevex.stubs;

import com.zenlevex.bluetooth.key.ckey.FTBtKeyNativeApi;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FTBtKeyNativeApi.class)
public class ShadowFTBtKeyNativeApi {

    /** Every native call so far, as its printed line. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void native_scanCallback(int status, String deviceName, String mac, int rssi) {
        record("native_scanCallback(" + status + ", " + deviceName + ", " + mac + ", " + rssi + ")");
    }

    @Implementation
    protected static void native_onRecvData(int nHandle, byte[] pRecvData, int nRecvDataLen) {
        record("native_onRecvData(" + nHandle + ", " + StrUtil.byteArr2HexStr(pRecvData, 0, nRecvDataLen) + ", "
                + nRecvDataLen + ")");
    }

    @Implementation
    protected static void native_onConnectionBroken(int nHandle, String deviceName, String mac) {
        record("native_onConnectionBroken(" + nHandle + ", " + deviceName + ", " + mac + ")");
    }

    private static void record(String call) {
        CALLS.add(call);
        System.out.println("[native] " + call);
    }
}
