package com.zenlevex.bluetooth.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 9: a classic (RFCOMM) link to the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothDeviceTest {

    @Test
    public void connectCommunicateDisconnect() throws Exception {
        Phone.bluetoothOn();
        Context context = RuntimeEnvironment.getApplication();
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        ClassicBluetoothDevice key = new ClassicBluetoothDevice.ClassicBuilder(StandInKey.device())
                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC).build();

        assertEquals(BluetoothErrCode.FT_SUCCESS, key.connect(context,
                (device, state, reason) -> states.add(state + (reason == null ? "" : " " + reason))));
        for (int i = 0; i < 500 && key.getState() != BluetoothConnState.STATE_CONNECTED; i++) Thread.sleep(10);
        assertEquals(Arrays.asList("STATE_CONNECTING", "STATE_CONNECTED"), states);

        byte[] frame = {0x00, 0x03, 0x01, 0x02, 0x03};
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        IBluetoothRecvCallback recv = new IBluetoothRecvCallback() {
            @Override public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int len) {
                synchronized (reply) { reply.write(data, 0, len); reply.notifyAll(); }
            }
            @Override public void onConnectionBroken(BaseBluetoothDevice device) { }
        };
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.communicate(frame, frame.length, recv, 1024, null));
        synchronized (reply) {
            for (int i = 0; i < 50 && reply.size() < 7; i++) reply.wait(100);
        }
        assertArrayEquals(new byte[]{0x00, 0x05, 0x01, 0x02, 0x03, (byte) 0x90, 0x00}, reply.toByteArray());

        key.disconnect();
        assertEquals("STATE_DISCONNECTED DISCONNECT", states.get(states.size() - 1));
        assertEquals(BluetoothConnState.STATE_DISCONNECTED, key.getState());
    }
}
