/*
 * STAND-IN for the key (a device), part of StandInKey: the key's name, its GATT server, its RFCOMM
 * side and its pairing. Other devices behave as Robolectric's ShadowBluetoothDevice. Registered in
 * robolectric.properties.
 */
package com.zenlevex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowKeyDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    private boolean isKey() {
        return StandInKey.ADDRESS.equals(device.getAddress());
    }

    @Override
    @Implementation
    protected String getName() {
        return isKey() ? StandInKey.NAME : super.getName();
    }

    @Override
    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        if (isKey()) {
            setGattConnectionInterceptor(StandInKey::acceptGatt);
        }
        return super.connectGatt(context, autoConnect, callback, transport);
    }

    @Override
    @Implementation
    protected boolean createBond() {
        return isKey() ? StandInKey.bond(device, this) : super.createBond();
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!isKey()) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // Each connection to the key gets a socket of its own, as on a phone (Robolectric shares one).
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!StandInKey.answersRfcomm) {
            ((ShadowBluetoothSocket) Shadow.extract(socket)).blockConnect();
        }
        StandInKey.serve(socket);
        return socket;
    }
}
