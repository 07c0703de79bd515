package com.zenlevex.bluetooth.key.jkey;

/**
 * Native entry points of the Java API, in the key's native library.
 */
public class FTBtJKeyNativeApi {

    /**
     * Judges the reply received so far: 0 complete, 1 incomplete, 2 error.
     */
    public static native int native_dataAnalyzer(byte[] buf, int dataLen);
}
