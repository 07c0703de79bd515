/*
 * Drives FTBluetoothKey's int API, where 0 means success and failures return FTBtKeyErrCode
 * values, with StandInKey as the device. The calls it makes toward native code are recorded as
 * strings in ShadowFTBtKeyNativeApi.CALLS. Before each test, Bluetooth is turned on, the key is
 * initialized and one scan is run to its end, so the device is known. Finalize runs after each
 * test. Blocking connects run on other threads while the main looper is driven through Phone.
 */
package com.zenlevex.bluetooth.key.ckey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.ShadowFTBtKeyNativeApi;
import com.zenlevex.stubs.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The native bridge, called as its native host calls it, against the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class FTBluetoothKeyTest {
    /**
     * The scan report expected for StandInKey, with its name, address and signal strength.
     */
    private static final String KEY_SEEN = "native_scanCallback(1, " + StandInKey.NAME + ", " + StandInKey.ADDRESS + ", " + StandInKey.RSSI + ")";
    /**
     * The %d takes the connection handle returned by Connect.
     */
    private static final String KEY_BROKEN = "native_onConnectionBroken(%d, " + StandInKey.NAME + ", " + StandInKey.ADDRESS + ")";
    private FTBluetoothKey key;

    @Before
    public void initializeAndScan() {
        Phone.bluetoothOn();
        ShadowFTBtKeyNativeApi.CALLS.clear();
        key = new FTBluetoothKey(RuntimeEnvironment.getApplication());
        assertEquals(0, key.ftBTKeyComm_Initialize());
        assertEquals(0, key.ftBTKeyComm_StartScan(4, false, 1));
        Phone.run(Duration.ofSeconds(1));
        // A scan is reported as a start marker (0, no device, -100), then each device, then an end
        // marker (-1, no device, -100).
        assertEquals(Arrays.asList("native_scanCallback(0, null, null, -100)", KEY_SEEN,
                "native_scanCallback(-1, null, null, -100)"), ShadowFTBtKeyNativeApi.CALLS);
        ShadowFTBtKeyNativeApi.CALLS.clear();
    }

    @After
    public void finalizeKey() {
        key.ftBTKeyComm_Finalize();
    }

    @Test
    public void connectExchangeAndDisconnect() throws Exception {
        int[] handle = new int[1];
        // Connect waits for the link, so it runs through Phone.callOffMain; on success it writes
        // the connection handle into handle[0].
        assertEquals(0, (int) Phone.callOffMain(() -> key.ftBTKeyComm_Connect(StandInKey.ADDRESS, handle, 5000)));
        assertTrue(key.ftBTKeyComm_IsConnected(handle[0]));

        byte[] frame = {0x00, 0x02, 0x01, 0x02};
        byte[] reply = new byte[16];
        int[] replyLength = new int[1];
        // The frame declares 2 body bytes, 01 02. The reply echoes them, adds 90 00 and declares
        // 4, giving 6 bytes in replyLength.
        assertEquals(0, key.ftBTKeyComm_SendAndRecvSync(handle[0], frame, frame.length, reply, replyLength, 2000));
        assertArrayEquals(new byte[]{0x00, 0x04, 0x01, 0x02, (byte) 0x90, 0x00}, Arrays.copyOf(reply, replyLength[0]));

        assertEquals(0, key.ftBTKeyComm_SendAndRecvAsync(handle[0], frame, frame.length));
        for (int i = 0; i < 100 && ShadowFTBtKeyNativeApi.CALLS.isEmpty(); i++) Thread.sleep(10);
        // The async reply comes back on another thread as native_onRecvData with the handle, the
        // upper-case hex of the reply and its length. The loop above polls for up to about one
        // second.
        assertEquals(Arrays.asList("native_onRecvData(" + handle[0] + ", 000401029000, 6)"), ShadowFTBtKeyNativeApi.CALLS);

        assertEquals(0, key.ftBTKeyComm_Disconnect(handle[0]));
        Phone.run(Duration.ZERO);
        // The broken-link report is the second call recorded after the disconnect, and it carries
        // the same handle.
        assertEquals(String.format(KEY_BROKEN, handle[0]), ShadowFTBtKeyNativeApi.CALLS.get(1));
        assertFalse(key.ftBTKeyComm_IsConnected(handle[0]));
        // Disconnecting a handle that is already closed returns not-connected instead of 0.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue(), key.ftBTKeyComm_Disconnect(handle[0]));
        assertEquals(0, key.ftBTKeyComm_CheckBtEnv(RuntimeEnvironment.getApplication()));
        assertEquals("2.0.18.0719", key.ftBTKeyComm_GetLibVersion());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED.getValue(), key.ftBTKeyComm_CheckBtEnv(RuntimeEnvironment.getApplication()));
    }

    /**
     * Polls for up to about five seconds until the thread sits in a timed wait, which is where
     * Connect waits for the link.
     */
    private static void waitUntilWaiting(Thread host) throws InterruptedException {
        for (int i = 0; i < 500 && host.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
    }

    /**
     * A second device is made scannable and then connected with a 1000 ms timeout while the first
     * key's link drops. The waiting connect has to ignore the other device's drop and end with
     * connect-failed once its own timeout runs out.
     */
    @Test
    public void aConnectWaitsForItsOwnKeyAndNoLongerThanItsTimeout() throws Exception {
        assertEquals(0, (int) Phone.callOffMain(() -> key.ftBTKeyComm_Connect(StandInKey.ADDRESS, new int[1], 5000)));
        // a second key in range, whose advertisement carries the key service, never answers a link
        String silent = "00:11:22:33:44:55";
        byte[] keyService = {17, 0x07, 0x45, 0x46, 0x41, 0x53, 0x54, 0x46, 0x00, 0x00, (byte) 0xC4, 0x00, 0x02, 0x00, 0x01, 0x00, 0x54, 0x46};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(silent), ScanRecord.parseFromBytes(keyService), -70, 0));
        // The new device is scanned first so that Connect can find it by address.
        key.ftBTKeyComm_StartScan(4, false, 1);
        Phone.run(Duration.ofSeconds(1));

        AtomicInteger result = new AtomicInteger(1);
        Thread host = new Thread(() -> result.set(key.ftBTKeyComm_Connect(silent, new int[1], 1000)));
        host.start();
        waitUntilWaiting(host);
        // Gatt 0 of StandInKey's device is the link opened by the first Connect in this test.
        shadowOf(shadowOf(StandInKey.device()).getBluetoothGatts().get(0)).notifyDisconnection(StandInKey.ADDRESS);
        Phone.run(Duration.ZERO);
        host.join(3000);
        assertFalse(host.isAlive());
        assertEquals("the first key's drop is not the second key's result",
                FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED.getValue(), result.get());
    }

    @Test
    public void cancelConnectReleasesAWaitingConnect() throws Exception {
        // A zero timeout is refused with a parameter error before any link is tried.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue(), key.ftBTKeyComm_Connect("00:11:22:33:44:55", new int[1], 0));
        AtomicInteger result = new AtomicInteger(1);
        Thread host = new Thread(() -> result.set(key.ftBTKeyComm_Connect(StandInKey.ADDRESS, new int[1], 5000)));
        host.start();
        waitUntilWaiting(host);

        assertEquals(0, key.ftBTKeyComm_CancelConnect(StandInKey.ADDRESS));
        // Each pass drives the main looper for 100 ms so the cancel's callbacks are delivered,
        // then gives the thread 10 ms to finish; this allows up to 50 passes.
        for (int i = 0; i < 50 && host.isAlive(); i++) {
            Phone.run(Duration.ofMillis(100));
            host.join(10);
        }
        assertFalse(host.isAlive());
        assertEquals(FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN.getValue(), result.get());
        // The cancelled attempt ends with connection-broken, and its GATT link is closed.
        assertTrue(shadowOf(shadowOf(StandInKey.device()).getBluetoothGatts().get(0)).isClosed());
    }
}
