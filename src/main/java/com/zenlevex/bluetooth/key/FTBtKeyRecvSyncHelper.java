/*
 * Turns the asynchronous receive callback into a blocking Future. Incoming chunks are appended to
 * one RecvData buffer, and after each chunk a native analyzer judges whether the whole reply has
 * arrived. A complete reply, a protocol error, buffer overflow, a broken connection or a cancel
 * releases one CountDownLatch, which wakes any thread in get and fixes the result. Later callbacks
 * are ignored. The latch counts down only once, so each instance serves one exchange.
 */
package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.key.jkey.FTBtJKeyNativeApi;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FTBtKeyRecvSyncHelper implements IBluetoothRecvCallback, Future<FTBtKeyRecvSyncHelper.RecvData> {

    private volatile boolean mCancelled = false;
    private volatile RecvData mResult = null;
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);/*线程同步计数器*/

    public final class RecvData {
        // 每次接收数据时，若现有 Buffer 不够添加数据，则在当前 Buffer 的基础上扩容一倍，直到能拼接
        // 注意：Buffer 的长度不能超过 MAX_BUF_SIZE；超过此长度认为出错不再进行拼接
        private final int MAX_BUF_SIZE = 10 * 1024;                                     /*最大接收缓存*/
        /**
         * Starts at 256 bytes and only grows; doubling reaches 8192 and then 16384, which exceeds
         * MAX_BUF_SIZE, so at most 8192 bytes can be held.
         */
        private byte[] mBuffer = new byte[256];                                         /*接收缓存*/
        private int mBufDataLen = 0;                                                    /*接收缓存中的有效数据长度*/
        private FTBtKeyErrCode mResultCode = FTBtKeyErrCode.FT_BTKey_SUCCESS;

        public boolean appendData(byte[] buf, int dataLen) {//接收数据buffer扩容
            int remain = mBufDataLen + dataLen;
            if (mBuffer.length < remain) {
                // For example, with 200 bytes held and 300 arriving, remain is 500; 256 doubles to
                // 512, which fits, and the 200 old bytes are copied over.
                int newBufSize = mBuffer.length * 2;
                while (newBufSize < remain) {
                    newBufSize *= 2;
                }

                // Returns before any copy, so the buffer keeps its earlier content and length.
                if (newBufSize > MAX_BUF_SIZE)
                    return false;

                byte[] oldBuf = mBuffer;
                mBuffer = new byte[newBufSize];
                System.arraycopy(oldBuf, 0, mBuffer, 0, mBufDataLen); // Copy old
            }

            System.arraycopy(buf, 0, mBuffer, mBufDataLen, dataLen);
            mBufDataLen += dataLen;
            return true;
        }

        public FTBtKeyErrCode getResultCode() {
            return mResultCode;
        }

        public int getResultLength() {
            return mBufDataLen;
        }

        /**
         * Returns the backing array itself, usually longer than the data; only the first
         * getResultLength bytes are valid.
         */
        public byte[] getResultData() {
            return mBuffer;
        }
    }


    public FTBtKeyRecvSyncHelper() {
        mResult = new RecvData();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Passing false does nothing and returns false; being synchronized, the done check and
        // release cannot interleave with the callbacks.
        if (mayInterruptIfRunning) {
            if (isDone())
                return false;

            // mCancelled is set before the latch is released, so a waiting get() sees it and
            // throws CancellationException.
            mCancelled = true;
            mCountDownLatch.countDown();
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return (mCountDownLatch.getCount() == 0);
    }

    @Override
    public RecvData get() throws InterruptedException, ExecutionException {
        mCountDownLatch.await();
        if (mCancelled)
            throw new CancellationException();
        // mResult is set in the constructor and is never null; failures arrive as its result code,
        // not as an exception, so callers must check getResultCode.
        return mResult;
    }

    @Override
    public RecvData get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // After a timeout the latch stays closed, so a later reply still completes this helper and
        // a further get can return it.
        if (!mCountDownLatch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (mCancelled)
            throw new CancellationException();
        return mResult;
    }

    @Override
    public synchronized void onDataAvailable(BaseBluetoothDevice device,byte[] data, int dataLen) {
        if (isDone())
            return;

        // Overflow ends the wait and keeps the bytes received so far.
        if (!mResult.appendData(data, dataLen)) {
            // Buffer small
            mResult.mResultCode = FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL;
            mCountDownLatch.countDown();
            return;
        }

        // 接收数据解析
        switch (recvDataAnalyzer(mResult.mBuffer, mResult.mBufDataLen)) {
            case 0: // 数据完整
                mResult.mResultCode = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                mCountDownLatch.countDown();
                break;
            case 2: // 数据错误
                mResult.mResultCode = FTBtKeyErrCode.FT_BTkey_RECV_DATA_ERR;
                mCountDownLatch.countDown();
                break;
            // Any return value other than 0 and 2 also keeps the wait open.
            default:
                // 1: 数据不完整
                // 不作处理，让下一次数据到来后，再触发 mCountDownLatch.countDown()
                break;
        }
    }

    /**
     * Passes the whole accumulated buffer and its valid length, so the native side judges
     * everything received so far, not just the newest chunk.
     */
    private int recvDataAnalyzer(byte[] buf, int dataLen) {
        return FTBtJKeyNativeApi.native_dataAnalyzer(buf, dataLen);
    }

    @Override
    public synchronized void onConnectionBroken(BaseBluetoothDevice device) {
        BtLog.e("FTBtKeyRecvSyncHelper", "onConnectionBroken enter");
        // A reply that was already whole, or a wait already ended, keeps its result code.
        if (!isDone()) {
            mResult.mResultCode = FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
            mCountDownLatch.countDown();
        }
    }

}
