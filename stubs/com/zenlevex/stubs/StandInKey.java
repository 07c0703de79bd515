/*
 * STAND-IN for the fingerprint key (a Bluetooth device), played on Robolectric's Bluetooth
 * shadows. The shadows ShadowKeyLeScanner, ShadowKeyAdapter and ShadowKeyDevice (registered in
 * robolectric.properties) hand the app this key when it scans, connects or bonds.
 *
 * Frames, both ways: two bytes of big-endian payload length, then the payload. The key answers each
 * whole frame with one frame whose payload is the command's payload followed by 90 00.
 */
package com.zenlevex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class StandInKey {
    public static final String NAME = "FT_A0B1C2D3E4F5";
    public static final String ADDRESS = "A0:B1:C2:D3:E4:F5";
    public static final short RSSI = -58;
    public static final int MANUFACTURER_ID = 0x096E;
    public static final byte[] MANUFACTURER_DATA = {0x46, 0x54};

    public static final UUID SERVICE = UUID.fromString("46540001-0002-00c4-0000-465453414645");
    public static final UUID WRITE = UUID.fromString("46540002-0002-00c4-0000-465453414645");
    public static final UUID NOTIFY = UUID.fromString("46540003-0002-00c4-0000-465453414645");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int NOTIFICATION_SIZE = 20;
    private static final long PAIRING_MILLIS = 1000;

    /**
     * A test may refuse links (each GATT connection then fails with status 133) or bonds, leave an
     * RFCOMM connection waiting for the key's answer until it is closed, or have the key close its
     * RFCOMM side, as a key that is switched off does.
     */
    public static volatile boolean acceptsLinks = true;
    public static volatile boolean acceptsBonds = true;
    public static volatile boolean answersRfcomm = true;
    public static volatile boolean servesRfcomm = true;

    private static final Set<BluetoothSocket> SERVED = Collections.newSetFromMap(new WeakHashMap<>());

    private StandInKey() {
    }

    public static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** 0 a whole frame, 1 not yet whole, 2 more bytes than the frame holds. */
    public static int frameState(byte[] buf, int len) {
        if (len < 2) {
            return 1;
        }
        int whole = 2 + (((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
        return len < whole ? 1 : len == whole ? 0 : 2;
    }

    /** The key's advertisement: flags, its name, its service and its manufacturer data. */
    static ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.writeBytes(name);
        adv.write(17);
        adv.write(0x07);
        byte[] service = StrUtil.toByte(SERVICE);
        for (int i = service.length - 1; i >= 0; i--) {
            adv.write(service[i]);
        }
        adv.write(3 + MANUFACTURER_DATA.length);
        adv.write(0xFF);
        adv.write(MANUFACTURER_ID & 0xFF);
        adv.write(MANUFACTURER_ID >> 8);
        adv.writeBytes(MANUFACTURER_DATA);
        return new ScanResult(device(), ScanRecord.parseFromBytes(adv.toByteArray()), RSSI, 0);
    }

    /** Classic discovery finds the key. */
    static void announce() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device());
        found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, RSSI);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /** Pairing, as the system reports it: BONDING now, the outcome a moment later. */
    static boolean bond(BluetoothDevice device, ShadowBluetoothDevice shadow) {
        int outcome = acceptsBonds ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        shadow.setBondState(BluetoothDevice.BOND_BONDING);
        sendBondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shadow.setBondState(outcome);
            shadow.setCreatedBond(acceptsBonds);
            sendBondState(device, outcome, BluetoothDevice.BOND_BONDING);
        }, PAIRING_MILLIS);
        return true;
    }

    private static void sendBondState(BluetoothDevice device, int state, int previous) {
        Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }

    /** A GATT connection to the key: its service is offered and the link comes up (or fails). */
    static void acceptGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new KeyGattCallback(shadow.getGattCallback(), notify));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shadow.isClosed()) {
                return;
            }
            if (acceptsLinks) {
                shadow.notifyConnection(ADDRESS);
            } else {
                shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** Serves the key's side of an RFCOMM socket, from the moment it connects until it closes. */
    static void serve(BluetoothSocket socket) {
        synchronized (SERVED) {
            if (!SERVED.add(socket)) {
                return;
            }
        }
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread server = new Thread(() -> {
            PipedInputStream fromApp = shadow.getOutputStreamSink();
            PipedOutputStream toApp = shadow.getInputStreamFeeder();
            Frames frames = new Frames();
            boolean wasConnected = false;
            try {
                while (servesRfcomm) {
                    if (socket.isConnected()) {
                        wasConnected = true;
                    } else if (wasConnected) {
                        return;
                    }
                    int available = fromApp.available();
                    if (available == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] chunk = new byte[available];
                    int read = fromApp.read(chunk);
                    for (byte[] reply : frames.add(chunk, read)) {
                        toApp.write(reply);
                        toApp.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app closed its side
            }
        }, "stand-in key RFCOMM");
        server.setDaemon(true);
        server.start();
    }

    /** Collects written bytes into frames and makes the reply to each whole one. */
    static final class Frames {
        private byte[] pending = new byte[0];

        List<byte[]> add(byte[] data, int len) {
            byte[] joined = Arrays.copyOf(pending, pending.length + len);
            System.arraycopy(data, 0, joined, pending.length, len);
            pending = joined;
            List<byte[]> replies = new ArrayList<>();
            while (frameState(pending, pending.length) != 1) {
                int payload = ((pending[0] & 0xFF) << 8) | (pending[1] & 0xFF);
                byte[] reply = new byte[payload + 4];
                reply[0] = (byte) ((payload + 2) >> 8);
                reply[1] = (byte) (payload + 2);
                System.arraycopy(pending, 2, reply, 2, payload);
                reply[payload + 2] = (byte) 0x90;
                reply[payload + 3] = 0x00;
                replies.add(reply);
                pending = Arrays.copyOfRange(pending, payload + 2, pending.length);
            }
            return replies;
        }
    }

    /**
     * Stands between the shadow GATT and the app's callback. Robolectric answers a write inside the
     * write call, before the app waits for the answer; the key answers from a thread of its own, as
     * the Bluetooth stack does, and notifies its replies in pieces of 20 bytes.
     */
    static final class KeyGattCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final Frames frames = new Frames();
        private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "stand-in key GATT");
            thread.setDaemon(true);
            return thread;
        });

        KeyGattCallback(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                for (byte[] reply : frames.add(written, written.length)) {
                    for (int from = 0; from < reply.length; from += NOTIFICATION_SIZE) {
                        notify.setValue(Arrays.copyOfRange(reply, from, Math.min(from + NOTIFICATION_SIZE, reply.length)));
                        app.onCharacteristicChanged(gatt, notify);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
