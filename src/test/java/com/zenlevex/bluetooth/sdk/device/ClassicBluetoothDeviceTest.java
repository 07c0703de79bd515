/*
 * Tests a classic RFCOMM link to StandInKey, through ClassicBluetoothDevice and directly through
 * ClassicBluetoothCommunicate. Connection-state callbacks are turned into strings such as
 * "STATE_DISCONNECTED DISCONNECT" and collected in a synchronized list. Received bytes are
 * gathered in a shared buffer. Asynchronous steps are awaited by polling with waitFor. The static
 * flags answersRfcomm and servesRfcomm choose how the key behaves, and the @After method restores
 * both to true.
 */
package com.zenlevex.bluetooth.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothCommunicate;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A classic (RFCOMM) link to the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because waitFor and lastState read it from the test thread while the link may
     * still be adding states.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private final IBluetoothConnCallback recordStates = recordInto(states);
    /**
     * Written under its own lock in onDataAvailable, and read through size() and toByteArray()
     * while waiting.
     */
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private final IBluetoothRecvCallback recv = new IBluetoothRecvCallback() {
        @Override public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int len) {
            synchronized (reply) { reply.write(data, 0, len); }
        }
        @Override public void onConnectionBroken(BaseBluetoothDevice device) { }
    };

    @Before
    public void bluetoothOn() {
        Phone.bluetoothOn();
    }

    @After
    public void keyAnswersAgain() {
        // Both flags are static. A test that turns one off would leave the key silent for every
        // later test.
        StandInKey.answersRfcomm = true;
        StandInKey.servesRfcomm = true;
    }

    private static IBluetoothConnCallback recordInto(List<String> states) {
        // Appends the reason only when it is non-null. A connect gives "STATE_CONNECTING", and a
        // disconnect gives "STATE_DISCONNECTED DISCONNECT".
        return (device, state, reason) -> states.add(state + (reason == null ? "" : " " + reason));
    }

    private static ClassicBluetoothDevice key() {
        return new ClassicBluetoothDevice.ClassicBuilder(StandInKey.device())
                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC).build();
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds. It then returns without
     * failing, so the assertion that follows reports any timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    private String lastState() {
        // Throws if no state was recorded yet, so call it only after a connect attempt.
        return states.get(states.size() - 1);
    }

    @Test
    public void connectCommunicateDisconnect() throws Exception {
        ClassicBluetoothDevice key = key();
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.connect(context, recordStates));
        waitFor(() -> key.getState() == BluetoothConnState.STATE_CONNECTED);
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_CONNECTED"), states);

        // The test expects this 5-byte frame to come back as 7 bytes. The second byte goes from 3
        // to 5, and 0x90 0x00 is appended. That is why the wait below is for 7 bytes.
        byte[] frame = {0x00, 0x03, 0x01, 0x02, 0x03};
        // Two arguments here are fixed: 1024 and a null UUID set. The recv callback receives the
        // answer asynchronously.
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.communicate(frame, frame.length, recv, 1024, null));
        waitFor(() -> reply.size() >= 7);
        assertArrayEquals(new byte[]{0x00, 0x05, 0x01, 0x02, 0x03, (byte) 0x90, 0x00}, reply.toByteArray());

        key.disconnect();
        // Checked with no wait, so disconnect must report the DISCONNECT state before it returns.
        assertEquals("STATE_DISCONNECTED DISCONNECT", lastState());
        assertEquals(BluetoothConnState.STATE_DISCONNECTED, key.getState());
    }

    @Test
    public void aSecondConnectClosesTheAttemptStillWaiting() throws Exception {
        List<String> first = Collections.synchronizedList(new ArrayList<>());
        ClassicBluetoothDevice key = key();
        // With the key not answering, the first connect stays in STATE_CONNECTING until the second
        // connect arrives.
        StandInKey.answersRfcomm = false;
        key.connect(context, recordInto(first));
        StandInKey.answersRfcomm = true;
        key.connect(context, recordStates);
        waitFor(() -> key.getState() == BluetoothConnState.STATE_CONNECTED);
        // The first callback must end with DISCONNECT and never see STATE_CONNECTED. That shows
        // the pending attempt was closed, not handed over to the second connect.
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_DISCONNECTED DISCONNECT"), first);
    }

    /**
     * Sends an ACL_DISCONNECTED broadcast for the given device, then runs Phone with a zero
     * duration so the link's receiver can react before the caller asserts.
     */
    private void aclDisconnected(BluetoothDevice device) {
        Intent dropped = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        dropped.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(dropped);
        Phone.run(Duration.ZERO);
    }

    @Test
    public void aReusedLinkEndsWhenItsOwnKeyDropsOnly() throws Exception {
        // ClassicBluetoothCommunicate is used directly, so initBtConnect must come before
        // btConnect. The same object is reused for two connections.
        ClassicBluetoothCommunicate link = new ClassicBluetoothCommunicate();
        link.initBtConnect(context);
        link.btConnect(key(), recordStates);
        waitFor(() -> link.getConnectionState() == BluetoothConnState.STATE_CONNECTED);
        aclDisconnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // A drop reported for an unrelated address must not end this link.
        assertEquals("another device's drop", BluetoothConnState.STATE_CONNECTED, link.getConnectionState());

        link.btDisconnect();
        // A reconnect on the same object after btDisconnect. The drop that follows must still
        // match this link's key, so the device being watched has to follow the current connection.
        link.btConnect(key(), recordStates);
        waitFor(() -> link.getConnectionState() == BluetoothConnState.STATE_CONNECTED);
        aclDisconnected(StandInKey.device());
        assertEquals("STATE_DISCONNECTED DISCONNECT", lastState());
    }

    @Test
    public void aLinkWhoseKeyHangsUpIsReportedDisconnected() throws Exception {
        ClassicBluetoothDevice key = key();
        key.connect(context, recordStates);
        waitFor(() -> key.getState() == BluetoothConnState.STATE_CONNECTED);
        byte[] frame = {0x00, 0x01, 0x01};
        key.communicate(frame, frame.length, recv, 1024, null);
        // One exchange completes first, so the link is known to be working before the key stops
        // serving.
        waitFor(() -> reply.size() >= 5);

        // The key stops serving RFCOMM without any ACL broadcast. The link must notice on its own
        // and report DISCONNECT.
        StandInKey.servesRfcomm = false;
        waitFor(() -> key.getState() == BluetoothConnState.STATE_DISCONNECTED);
        assertEquals("STATE_DISCONNECTED DISCONNECT", lastState());
    }
}
