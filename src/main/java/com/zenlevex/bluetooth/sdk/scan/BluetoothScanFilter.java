package com.zenlevex.bluetooth.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scan criteria. Fields are final, but the UUID list and the byte array are stored as given, not
 * copied.
 */
public final class BluetoothScanFilter {


    private final String deviceName;

    private final String deviceNamePrefix;

    private final String deviceAddress;

    private final List<ParcelUuid> serviceUuids;

    private final byte[] manufacturerData;

    // Maximum RSSI value.
    private final int maxRssi;

    // Minimum RSSI value.
    private final int minRssi;

    /**
     * Filter used to checking which bluetooth device is in scope.
     */
    private BluetoothScanFilter(String deviceName, String deviceNamePrefix, String deviceAddress, List<ParcelUuid> serviceUuids, byte[] manufacturerData, int maxRssi, int minRssi) {
        this.deviceName = deviceName;
        this.deviceNamePrefix = deviceNamePrefix;
        this.serviceUuids = serviceUuids;
        this.deviceAddress = deviceAddress;
        this.manufacturerData = manufacturerData;
        this.maxRssi = maxRssi;
        this.minRssi = minRssi;
    }

    /**
     * Returns the desired device name of scanner.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the device name prefix of scanner.
     */
    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }

    /**
     * Returns the filter set the device address which the scanner will match.
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Returns the filter set on the service uuid.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Returns the manufacturer data.
     */
    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    /**
     * Returns the desired Rssi max value.
     */
    public int getDeviceMaxRssi() {
        return maxRssi;
    }

    /**
     * Returns the desired Rssi min value.
     */
    public int getDeviceMinRssi() {
        return minRssi;
    }

    /**
     * Builder class for {@link BluetoothScanFilter}.
     */
    public final static class Builder {

        private String mDeviceName;  //设备名
        private String mDeviceNamePrefix; // 设备名前缀
        private String mDeviceAddress; // 设备地址
        private List<ParcelUuid> mServiceUuids; // 服务Uuid。
        private byte[] mManufacturerData; //制造商数据。
        private int mMaxRssi;
        private int mMinRssi;

        public Builder() {
            // 默认的过滤参数
            mServiceUuids = new ArrayList<>();
            // The defaults accept the whole -100..0 range, so an unset filter passes any RSSI in
            // that range.
            mMaxRssi = 0;
            mMinRssi = -100;
        }

        /**
         * 设置设备名
         */
        public Builder setDeviceName(String deviceName) {
            mDeviceName = deviceName;
            return this;
        }

        // 设置设备名前缀
        public Builder setDeviceNamePrefix(String deviceNamePrefix) {
            mDeviceNamePrefix = deviceNamePrefix;
            return this;
        }


        // 设置设备地址
        public Builder setDeviceAddress(String deviceAddress) {
            // Null is accepted and means no address filter. Otherwise the address must pass
            // checkBluetoothAddress: upper-case, colon-separated, such as "00:11:22:AA:BB:CC".
            // Lower-case hex is rejected.
            if (deviceAddress != null && !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                throw new IllegalArgumentException("invalid device address " + deviceAddress);
            }
            mDeviceAddress = deviceAddress;
            return this;
        }

        /**
         * Both overloads append to the same list, so repeated calls add UUIDs rather than replace
         * them. UUID.fromString throws on a malformed string, and entries added before it stay in
         * the list.
         */
        public Builder setServiceUuids(String[] uuids) {
            if (uuids != null && uuids.length > 0) {
                for (String id : uuids) {
                    mServiceUuids.add(new ParcelUuid(UUID.fromString(id)));
                }
            }
            return this;
        }


        // 设置 UUIDS
        public Builder setServiceUuids(UUID[] uuids) {
            if (uuids != null && uuids.length > 0) {
                for (UUID id : uuids) {
                    mServiceUuids.add(new ParcelUuid(id));
                }
            }
            return this;
        }


        /**
         * Set  manufacturer data.
         */
        public Builder setManufacturerData(byte[] manufacturerData) {
            this.mManufacturerData = manufacturerData;
            return this;
        }

        /**
         * Set RSSI filter.
         *
         * @param maxRssi upper bound of RSSI.
         * @param minRssi lower bound of RSSI.
         * @return this builder.
         */
        public Builder setRssi(int maxRssi, int minRssi) {
            // Both bounds must lie in -100..0 and max must not be below min. setRssi(-40, -80) is
            // accepted, setRssi(-80, -40) throws, and equal values are allowed.
            if (maxRssi < minRssi) {
                throw new IllegalArgumentException("invalid rssi value");
            }
            if (maxRssi < -100 || maxRssi > 0) {
                throw new IllegalArgumentException("invalid rssi value");
            }
            if (minRssi < -100 || minRssi > 0) {
                throw new IllegalArgumentException("invalid rssi value");
            }
            this.mMaxRssi = maxRssi;
            this.mMinRssi = minRssi;
            return this;
        }

        public BluetoothScanFilter build() {
            // The builder's list is passed by reference, so later setServiceUuids calls on this
            // builder also change filters already built.
            return new BluetoothScanFilter(mDeviceName, mDeviceNamePrefix, mDeviceAddress, mServiceUuids, mManufacturerData, mMaxRssi, mMinRssi);
        }
    }
}
