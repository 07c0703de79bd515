/*
 * Drives the FTBluetoothJKey API, which returns FTBtKeyErrCode values and reports through scan and
 * connect callbacks, against StandInKey. The callbacks append to events, which tests compare in
 * order, and collect scanned devices in found. Each test starts with Bluetooth on and the key
 * initialized. Each test ends with StandInKey accepting links again and the key finalized, because
 * failedLinksAreRetriedWithinTheBudgetThenReported turns links off.
 */
package com.zenlevex.bluetooth.key.jkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The Java API against the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class FTBluetoothJKeyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because it is shared between callbacks and the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<FTBluetoothDevice> found = new ArrayList<>();
    private FTBluetoothJKey jkey;

    private final IFTScanCallback scanCallback = new IFTScanCallback() {
        @Override public void onScanStarted() { events.add("scan started"); }
        @Override public void onScanDevice(FTBluetoothDevice device) { found.add(device); }
        @Override public void onScanStopped() { events.add("scan stopped"); }
    };
    private final IFTConnectEventCallback connectCallback = new IFTConnectEventCallback() {
        @Override public void onFTBtConnecting(FTBluetoothDevice device) { events.add("connecting"); }
        @Override public void onFTBtConnected(FTBluetoothDevice device) { events.add("connected " + device.getName()); }
        @Override public void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode code) { events.add("disconnected " + code.name()); }
    };

    @Before
    public void initialize() {
        Phone.bluetoothOn();
        jkey = FTBluetoothJKey.getInstance(context);
        jkey.ftBTKeyComm_Initialize();
    }

    @After
    public void finalizeKey() {
        StandInKey.acceptsLinks = true;
        jkey.ftBTKeyComm_Finalize();
    }

    /**
     * Scans for a second of driven time, stops, and returns the first device found. That leaves
     * "scan started" and "scan stopped" in events.
     */
    private FTBluetoothDevice scanForKey() {
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jkey.ftBTKeyComm_StartScan(FTBluetoothJKey.FT_COMMTYPE_BT4, 5, scanCallback));
        Phone.run(Duration.ofSeconds(1));
        jkey.ftBTKeyComm_StopScan();
        return found.get(0);
    }

    @Test
    public void scanConnectExchangeAndDisconnect() throws Exception {
        FTBluetoothDevice key = scanForKey();
        assertEquals(Arrays.asList(StandInKey.NAME, StandInKey.ADDRESS), Arrays.asList(key.getName(), key.getAddress()));
        assertEquals(Arrays.asList("scan started", "scan stopped"), events);
        events.clear();

        // IsConnected answers with a code, not a boolean: not-connected, or already-connected once
        // linked.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, jkey.ftBTKeyComm_IsConnected(key));
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jkey.ftBTKeyComm_Connect(key, connectCallback));
        Phone.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("connecting", "connected " + StandInKey.NAME), events);
        assertEquals(FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED, jkey.ftBTKeyComm_IsConnected(key));

        // the reply of 27 bytes comes in two notifications
        byte[] frame = {0x00, 0x17, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        byte[] reply = new byte[64];
        int[] replyLength = new int[1];
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS,
                jkey.ftBTKeyComm_SendAndRecvSync(key, frame, frame.length, reply, replyLength, 2000));
        // The frame declares 23 body bytes (0x17). The reply declares 25 (0x19): the same 23
        // bytes, then 90 00. copyOf pads positions 25 and 26 with zero, so setting byte 25 to 0x90
        // completes the 27-byte reply.
        byte[] expected = Arrays.copyOf(frame, 27);
        expected[1] = 0x19;
        expected[25] = (byte) 0x90;
        assertArrayEquals(expected, Arrays.copyOf(reply, replyLength[0]));
        // An 8-byte buffer cannot hold the 27-byte reply.
        assertEquals(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL,
                jkey.ftBTKeyComm_SendAndRecvSync(key, frame, frame.length, new byte[8], replyLength, 2000));

        ShadowFTBtKeyNativeApi.CALLS.clear();
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jkey.ftBTKeyComm_SendAndRecvAsync(key, frame, frame.length));
        // Waits up to about one second for two recorded calls; only the first is checked as the
        // reply report.
        for (int i = 0; i < 100 && ShadowFTBtKeyNativeApi.CALLS.size() < 2; i++) Thread.sleep(10);
        assertEquals(2, ShadowFTBtKeyNativeApi.CALLS.size());
        assertEquals(true, ShadowFTBtKeyNativeApi.CALLS.get(0).startsWith("native_onRecvData("));

        events.clear();
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jkey.ftBTKeyComm_Disconnect(key));
        Phone.run(Duration.ZERO);
        // A disconnect asked for by the caller is still reported through onFTBtDisconnected, with
        // the connection-broken code.
        assertEquals(Arrays.asList("disconnected FT_BTkey_CONNECTION_BROKEN"), events);
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, jkey.ftBTKeyComm_IsConnected(key));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, jkey.ftBTKeyComm_Disconnect(key));
        assertEquals("2.0.17.0401", jkey.ftBTKeyComm_GetLibVersion());
    }

    @Test
    public void connectDirectlyNeedsNoScan() {
        // A type of 0x05, a malformed address and a null callback are each refused before any
        // connect is tried.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_ConnectDirectly(0x05, StandInKey.ADDRESS, 0, connectCallback));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_ConnectDirectly(0x04, "A0-B1", 0, connectCallback));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_ConnectDirectly(0x04, StandInKey.ADDRESS, 0, null));

        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jkey.ftBTKeyComm_ConnectDirectly(0x04, StandInKey.ADDRESS, 0, connectCallback));
        Phone.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("connecting", "connected " + StandInKey.NAME), events);
        // A device built straight from StandInKey's BluetoothDevice counts as connected, so
        // IsConnected does not need the instance a scan returned.
        FTBluetoothDevice key = new FTBluetoothDevice.Builder(StandInKey.device()).build();
        assertEquals(FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED, jkey.ftBTKeyComm_IsConnected(key));
    }

    /**
     * Counts GATT connections opened to StandInKey's device, one for each link attempt.
     */
    private int attempts() {
        return shadowOf(StandInKey.device()).getBluetoothGatts().size();
    }

    @Test
    public void failedLinksAreRetriedWithinTheBudgetThenReported() {
        FTBluetoothDevice key = scanForKey();
        StandInKey.acceptsLinks = false;
        jkey.ftBTKeyComm_Connect(key, connectCallback);
        Phone.run(Duration.ofSeconds(1));
        // With links refused, the first Connect makes 2 attempts and then reports connect-failed.
        // The next Connect makes 5 more, 7 in all.
        assertEquals("a first budget of 2", 2, attempts());
        assertEquals("disconnected FT_BTkey_CONNECT_FAILED", events.get(events.size() - 1));

        jkey.ftBTKeyComm_Connect(key, connectCallback);
        Phone.run(Duration.ofSeconds(1));
        assertEquals("then 5 after a report", 2 + 5, attempts());
    }

    @Test
    public void bluetoothGoingOffStopsTheScan() {
        jkey.ftBTKeyComm_StartScan(FTBluetoothJKey.FT_COMMTYPE_BT4, 30, scanCallback);
        // The off broadcast ends a 30-second scan at once and still calls onScanStopped.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.run(Duration.ZERO);
        assertEquals(Arrays.asList("scan started", "scan stopped"), events);
    }

    @Test
    public void checkBtEnvTurnsBluetoothOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Without permission to turn Bluetooth on, the check just reports not-enabled.
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED, jkey.ftBTKeyComm_CheckBtEnv(false));
        // With true, the check turns Bluetooth on and then blocks until the on broadcast, so it
        // runs on its own thread. The test waits until the adapter is enabled before sending the
        // broadcast, and reads the result through Phone.callOffMain.
        Future<FTBtKeyErrCode> check = Executors.newSingleThreadExecutor().submit(() -> jkey.ftBTKeyComm_CheckBtEnv(true));
        for (int i = 0; i < 500 && !adapter.isEnabled(); i++) Thread.sleep(10);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, Phone.callOffMain(check::get));
    }
}
