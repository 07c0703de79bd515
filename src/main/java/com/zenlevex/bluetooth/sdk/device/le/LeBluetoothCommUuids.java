/*
 * Holds the seven UUIDs that pick out the GATT services, characteristics and descriptor used for
 * writing, reading and notification on one BLE link. The String constructor and every setter parse
 * their text with UUID.fromString, so malformed text fails when the object is built or changed
 * rather than when it is used. The UUID constructor stores its arguments as given, nulls included.
 * LeBluetoothCommunicate reads the write and notify UUIDs through the getters on every send and
 * looks them up on the connected GATT server.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import java.util.UUID;

/**
 * BLE communicate bluetooth UUIDs
 */
public class LeBluetoothCommUuids {
    /**
     * Service UUIDs. LeBluetoothCommunicate passes the write and notify ones to
     * BluetoothGatt.getService before each send. Nothing here stops two of them from being equal
     * when one service carries several characteristics.
     */
    private UUID writeService;
    private UUID readService;
    private UUID notifyService;

    private UUID writeCharacteristic;
    private UUID readCharacteristic;

    /**
     * The characteristic whose changes arrive as notifications, and the UUID of the descriptor on
     * it that is written to switch them on.
     */
    private UUID notifyCharacteristic;
    private UUID notifyDescriptors;

    /**
     * @param writeService            write data service
     * @param readService             read data service
     * @param notifyService           notification service
     * @param writeCharacteristic     write data communicate channel
     * @param readCharacteristic      read data communicate channel
     * @param notifyCharacteristic    notification communicate channel
     * @param notifyDescriptors       notification command
     */
    public LeBluetoothCommUuids(String writeService, String readService, String notifyService,
                                String writeCharacteristic, String readCharacteristic, String notifyCharacteristic,
                                String notifyDescriptors) {
        // Each string must be in the standard 8-4-4-4-12 hex form. UUID.fromString throws
        // IllegalArgumentException on malformed text and NullPointerException on null, so
        // construction fails outright and no partly filled object is returned.
        this.writeService = UUID.fromString(writeService);
        this.readService = UUID.fromString(readService);
        this.notifyService = UUID.fromString(notifyService);

        this.writeCharacteristic = UUID.fromString(writeCharacteristic);
        this.readCharacteristic = UUID.fromString(readCharacteristic);
        this.notifyCharacteristic = UUID.fromString(notifyCharacteristic);
        this.notifyDescriptors = UUID.fromString(notifyDescriptors);
    }

    /**
     * @param writeService              write data service
     * @param readService               read data service
     * @param notifyService            notification service
     * @param writeCharacteristic     write data communicate channel
     * @param readCharacteristic      read data communicate channel
     * @param notifyCharacteristic   notification communicate channel
     * @param notifyDescriptors        notification command
     */
    public LeBluetoothCommUuids(UUID writeService, UUID readService, UUID notifyService,
                                UUID writeCharacteristic, UUID readCharacteristic, UUID notifyCharacteristic,
                                UUID notifyDescriptors) {
        // There is no parsing or null check here, so a null passed in is stored and later returned
        // as is by its getter.
        this.writeService = writeService;
        this.readService = readService;
        this.notifyService = notifyService;

        this.writeCharacteristic = writeCharacteristic;
        this.readCharacteristic = readCharacteristic;
        this.notifyCharacteristic = notifyCharacteristic;
        this.notifyDescriptors = notifyDescriptors;
    }

    public UUID getWriteService() {
        return writeService;
    }

    /**
     * Setters accept only text and follow the same parse rules as the String constructor. To start
     * from ready UUID values, use the UUID constructor.
     */
    public void setWriteService(String writeService) {
        this.writeService = UUID.fromString(writeService);
    }

    public UUID getReadService() {
        return readService;
    }

    public void setReadService(String readService) {
        this.readService = UUID.fromString(readService);
    }

    public UUID getNotifyService() {
        return notifyService;
    }

    /**
     * LeBluetoothCommunicate caches the last notify service, characteristic and descriptor it
     * enabled. Changing any of them here makes that cache stop matching, so the next send writes
     * the descriptor again.
     */
    public void setNotifyService(String notifyService) {
        this.notifyService = UUID.fromString(notifyService);
    }

    public UUID getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public void setWriteCharacteristic(String writeCharacteristic) {
        this.writeCharacteristic = UUID.fromString(writeCharacteristic);
    }

    public UUID getReadCharacteristic() {
        return readCharacteristic;
    }

    public void setReadCharacteristic(String readCharacteristic) {
        this.readCharacteristic = UUID.fromString(readCharacteristic);
    }

    public UUID getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public void setNotifyCharacteristic(String notifyCharacteristic) {
        this.notifyCharacteristic = UUID.fromString(notifyCharacteristic);
    }

    public UUID getNotifyDescriptors() {
        return notifyDescriptors;
    }

    public void setNotifyDescriptors(String notifyDescriptors) {
        this.notifyDescriptors = UUID.fromString(notifyDescriptors);
    }
    
}
