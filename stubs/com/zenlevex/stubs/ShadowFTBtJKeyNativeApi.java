/*
 * STAND-IN for the key's native library, which is not part of this project: the reply analyzer
 * behind com.zenlevex.bluetooth.key.jkey.FTBtJKeyNativeApi, as a Robolectric shadow (registered in
 * robolectric.properties). It judges a reply by the key's framing, see StandInKey.frameState.
 */
package com.zenlevex.stubs;

import com.zenlevex.bluetooth.key.jkey.FTBtJKeyNativeApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FTBtJKeyNativeApi.class)
public class ShadowFTBtJKeyNativeApi {

    /** 0 complete, 1 incomplete, 2 error. */
    @Implementation
    protected static int native_dataAnalyzer(byte[] buf, int dataLen) {
        return StandInKey.frameState(buf, dataLen);
    }
}
