/*
 * Holds a key's name and address, copied from an Android BluetoothDevice by Builder. Equality and
 * hash use only the address, so two instances with the same address and different names are equal
 * and share one map entry.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothDevice;

/**
 * The caller's handle for a key. Two handles of the same address are equal, since handles key the
 * device maps of FTBluetoothJKey.
 */
public class FTBluetoothDevice {
    private final String name;
    private final String address;

    private FTBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // The address must be non-null: both equals and hashCode dereference it.
        return o instanceof FTBluetoothDevice && address.equals(((FTBluetoothDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        // Name and address on two lines; a device without a name prints "null".
        return name + "\n" + address;
    }

    public static final class Builder {
        private final BluetoothDevice mBluetoothDevice;

        public Builder(BluetoothDevice bluetoothDevice) {
            mBluetoothDevice = bluetoothDevice;
        }

        /**
         * Name and address are read once, so later changes to the BluetoothDevice's name are not
         * reflected.
         */
        public FTBluetoothDevice build() {
            return new FTBluetoothDevice(mBluetoothDevice.getName(), mBluetoothDevice.getAddress());
        }
    }
}
