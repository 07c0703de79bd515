/*
 * STAND-IN for the key (a device), part of StandInKey: classic discovery finds the key through
 * ACTION_FOUND. Registered in robolectric.properties.
 */
package com.zenlevex.stubs;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowKeyAdapter extends ShadowBluetoothAdapter {

    @Override
    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        StandInKey.announce();
        return started;
    }
}
