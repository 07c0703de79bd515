/*
 * Tests an LE (GATT) link to StandInKey through LeBluetoothDevice and LeBluetoothCommunicate.
 * State callbacks become strings, with the reason added only to disconnected states. GATT traffic
 * is checked and injected through the Robolectric shadows of the device's BluetoothGatt objects.
 * Each connect adds one BluetoothGatt to the shadow device, and gatt(index) selects it by order.
 * Replies arrive through IBluetoothRecvCallback. The test waits on the reply buffer's monitor, and
 * the callback notifies that monitor.
 */
package com.zenlevex.bluetooth.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zenlevex.host.Phone;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommUuids;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommunicate;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.stubs.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An LE link to the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class LeBluetoothDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * Only states whose name ends in DISCONNECTED carry the reason. A connect gives
     * "STATE_CONNECTING" then "STATE_CONNECTED", and a failed link gives "STATE_DISCONNECTED
     * CONNECT_FAIL".
     */
    private final IBluetoothConnCallback connCallback =
            (device, state, reason) -> states.add(state + (state.name().endsWith("DISCONNECTED") ? " " + reason : ""));

    @Before
    public void bluetoothOn() {
        Phone.bluetoothOn();
    }

    private LeBluetoothDevice key() {
        return new LeBluetoothDevice.LeBuilder(StandInKey.device())
                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE).build();
    }

    @Test
    public void connectCommunicateDisconnect() throws Exception {
        LeBluetoothDevice key = key();
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.connect(context, connCallback));
        Phone.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_CONNECTED"), states);

        // A 32-byte frame whose second byte, 30, counts the bytes after the first two. Bytes 2 to
        // 31 hold their own index as data.
        byte[] frame = new byte[32];
        frame[1] = 30;
        for (int i = 2; i < frame.length; i++) frame[i] = (byte) i;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        IBluetoothRecvCallback recv = new IBluetoothRecvCallback() {
            @Override public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int len) {
                synchronized (reply) { reply.write(data, 0, len); reply.notifyAll(); }
            }
            @Override public void onConnectionBroken(BaseBluetoothDevice device) { }
        };
        LeBluetoothCommUuids uuids = new LeBluetoothCommUuids(StandInKey.SERVICE, null, StandInKey.SERVICE,
                StandInKey.WRITE, null, StandInKey.NOTIFY, StandInKey.CCCD);
        // Chunk size 20 makes the 32-byte frame go out as writes of 20 and then 12 bytes. The
        // assertion below checks the last write.
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.communicate(frame, frame.length, recv, 20, uuids));
        BluetoothGatt gatt = shadowOf(StandInKey.device()).getBluetoothGatts().get(0);
        assertEquals("the last of 20 + 12 bytes", 12, shadowOf(gatt).getLatestWrittenBytes().length);
        // a notification of exactly BONDEDTAG is the key's pairing notice, not data
        BluetoothGattCharacteristic notify = gatt.getService(StandInKey.SERVICE).getCharacteristic(StandInKey.NOTIFY);
        // The notification is fed straight into the GATT callback. If it were treated as data, the
        // reply below would gain two extra bytes and fail the comparison.
        notify.setValue(new byte[]{0x50, 0x03});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // wait(100) releases the lock so onDataAvailable can write and notifyAll. The loop ends at
        // 34 bytes, or after 5 seconds.
        synchronized (reply) {
            long end = System.currentTimeMillis() + 5000;
            while (reply.size() < 34 && System.currentTimeMillis() < end) reply.wait(100);
        }
        // The expected reply is 34 bytes. Byte 1 is 32, that is the 30 data bytes plus 2, the data
        // is copied unchanged, byte 32 is 0x90 and the last byte is 0.
        byte[] expected = new byte[34];
        expected[1] = 32;
        System.arraycopy(frame, 2, expected, 2, 30);
        expected[32] = (byte) 0x90;
        assertArrayEquals(expected, reply.toByteArray());

        key.disconnect();
        Phone.run(Duration.ZERO);
        assertEquals("STATE_DISCONNECTED DISCONNECT", states.get(states.size() - 1));
        // After disconnect, a communicate call must be refused with FT_BT_NOT_CONNECTED instead of
        // writing to a closed GATT.
        assertEquals(BluetoothErrCode.FT_BT_NOT_CONNECTED, key.communicate(frame, frame.length, recv, 20, uuids));
    }

    @Test
    public void aLinkThatFailsIsReportedAsConnectFail() {
        // The finally block restores acceptsLinks even if connect throws, since the flag is static
        // and shared with later tests.
        StandInKey.acceptsLinks = false;
        try {
            key().connect(context, connCallback);
            Phone.run(Duration.ofSeconds(1));
        } finally {
            StandInKey.acceptsLinks = true;
        }
        // A link that never comes up must end with CONNECT_FAIL, not DISCONNECT.
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_DISCONNECTED CONNECT_FAIL"), states);
    }

    /**
     * Index 0 is the first connect made on StandInKey in the test. In the last test, the failed
     * attempt is 0 and the two later connects are 1 and 2.
     */
    private BluetoothGatt gatt(int index) {
        return shadowOf(StandInKey.device()).getBluetoothGatts().get(index);
    }

    /**
     * Connects the given link object, lets it settle for a second, then sends a 3-byte frame
     * through sendDataRecvByCallback, with replies ignored. The send must succeed.
     */
    private void connectAndSend(LeBluetoothCommunicate link) {
        link.initBtConnect(context);
        link.btConnect(key(), connCallback);
        Phone.run(Duration.ofSeconds(1));
        IBluetoothRecvCallback ignore = new IBluetoothRecvCallback() {
            @Override public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int len) { }
            @Override public void onConnectionBroken(BaseBluetoothDevice device) { }
        };
        byte[] frame = {0x00, 0x01, 0x01};
        assertEquals(BluetoothErrCode.FT_SUCCESS, link.sendDataRecvByCallback(frame, frame.length, 20, ignore,
                new LeBluetoothCommUuids(StandInKey.SERVICE, null, StandInKey.SERVICE, StandInKey.WRITE, null, StandInKey.NOTIFY, StandInKey.CCCD)));
    }

    @Test
    public void oneLinkObjectStopsBeforeAConnectAndStartsEachConnectionClean() {
        LeBluetoothCommunicate link = new LeBluetoothCommunicate();
        link.initBtConnect(context);
        // btDisconnect on a link that was never connected must not throw or report a state. The
        // later assertion on the full state list proves nothing extra was recorded.
        link.btDisconnect();
        Phone.run(Duration.ZERO);

        StandInKey.acceptsLinks = false;
        try {
            link.initBtConnect(context);
            link.btConnect(key(), connCallback);
            Phone.run(Duration.ofSeconds(1));
        } finally {
            StandInKey.acceptsLinks = true;
        }
        connectAndSend(link);
        // Dropping the second GATT, the first one that connected, must give DISCONNECT, not
        // CONNECT_FAIL.
        shadowOf(gatt(1)).notifyDisconnection(StandInKey.ADDRESS);
        Phone.run(Duration.ZERO);
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_DISCONNECTED CONNECT_FAIL",
                "STATE_CONNECTING", "STATE_CONNECTED", "STATE_DISCONNECTED DISCONNECT"), states);

        connectAndSend(link);
        // Checked on the third GATT, so setup that enables notifications must run again for each
        // new connection of the same link object.
        assertArrayEquals("notifications are enabled on the new connection too", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt(2).getService(StandInKey.SERVICE).getCharacteristic(StandInKey.NOTIFY).getDescriptor(StandInKey.CCCD).getValue());
    }
}
