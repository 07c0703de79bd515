/*
 * Tests the rules the key APIs rest on. FTBleKeyUUIDs.configUUIDs picks the key's service from
 * discovered GATT services. FTBtKeyRecvSyncHelper rebuilds a length-prefixed reply from
 * notification chunks and acts as a Future for the waiting caller. FTBtKeyErrCode maps lower-layer
 * codes. The helpers service and feed build the inputs for the first two.
 */
package com.zenlevex.bluetooth.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The rules the key APIs rest on: UUID matching, reply assembly, error codes. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {

    /**
     * Characteristics get zero properties and permissions, so a match can depend only on the
     * UUIDs.
     */
    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(characteristic, 0, 0));
        }
        return service;
    }

    @Test
    public void configUUIDsPicksTheKeyServiceByPattern() {
        BluetoothGattService generic = service(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb"));
        BluetoothGattService c42 = service(FTBleKeyUUIDs.C42_SERVICE, FTBleKeyUUIDs.C42_CHAR_NOTIF, FTBleKeyUUIDs.C42_CHAR_WRITE);
        // The generic service comes first and is skipped. The C42 characteristics are added
        // notify-first, yet land in the right fields, so roles are set by UUID and not by
        // position.
        assertTrue(FTBleKeyUUIDs.configUUIDs(Arrays.asList(generic, c42)));
        assertEquals(Arrays.asList(FTBleKeyUUIDs.C42_SERVICE, FTBleKeyUUIDs.C42_CHAR_WRITE, FTBleKeyUUIDs.C42_CHAR_NOTIF),
                Arrays.asList(FTBleKeyUUIDs.serviceUUID, FTBleKeyUUIDs.writeCharUUID, FTBleKeyUUIDs.notifyCharUUID));

        BluetoothGattService partial = service(FTBleKeyUUIDs.C4_SERVICE, FTBleKeyUUIDs.C4_CHAR_WRITE, FTBleKeyUUIDs.C4_DESC_NOTIF);
        BluetoothGattService foreign = service(FTBleKeyUUIDs.FT_SERVICE, FTBleKeyUUIDs.FT_CHAR_WRITE, FTBleKeyUUIDs.FT_CHAR_NOTIF);
        // Neither service matches. The C4 service has its notify descriptor UUID in place of a
        // characteristic, and the FT service is not accepted either. A null list returns false
        // instead of throwing.
        assertFalse(FTBleKeyUUIDs.configUUIDs(Arrays.asList(partial, foreign)));
        assertFalse(FTBleKeyUUIDs.configUUIDs(null));
        // The matched UUIDs are static and survive a failed match, so this assertion depends on
        // the successful match earlier in the same test.
        assertEquals("a failed match leaves the last one", FTBleKeyUUIDs.C42_SERVICE, FTBleKeyUUIDs.serviceUUID);
    }

    /**
     * Each chunk is passed whole with a null first argument, as one notification would deliver it.
     */
    private static FTBtKeyRecvSyncHelper feed(byte[]... chunks) {
        FTBtKeyRecvSyncHelper helper = new FTBtKeyRecvSyncHelper();
        for (byte[] chunk : chunks) {
            helper.onDataAvailable(null, chunk, chunk.length);
        }
        return helper;
    }

    @Test
    public void replyAssemblyEndsOnAWholeFrameAnErrorOrAnOverflow() throws Exception {
        // The first two bytes give the body length, 4 here. Bodies 1, then 2 3, then 4 complete
        // the frame at 2 + 4 = 6 bytes, so a zero timeout returns at once and byte 5 is the last
        // body byte.
        FTBtKeyRecvSyncHelper whole = feed(new byte[]{0x00, 0x04, 1}, new byte[]{2, 3}, new byte[]{4});
        FTBtKeyRecvSyncHelper.RecvData data = whole.get(0, TimeUnit.MILLISECONDS);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, data.getResultCode());
        assertEquals(6, data.getResultLength());
        assertEquals(4, data.getResultData()[5]);

        // The header promises 4 bytes but only 1 arrives, so the reply stays pending.
        assertFalse(feed(new byte[]{0x00, 0x04, 1}).isDone());
        // Two body bytes after a header of 1 is more than declared, which ends the wait with a
        // receive error.
        assertEquals(FTBtKeyErrCode.FT_BTkey_RECV_DATA_ERR, feed(new byte[]{0x00, 0x01, 1, 2}).get().getResultCode());
        byte[] eightKiB = new byte[8192];
        eightKiB[0] = (byte) 0xFF;
        // A header of 0xFF 0x00 declares 65280 bytes. Together the two chunks bring 12288 bytes,
        // and the wait ends with the buffer-too-small code instead of waiting for the rest.
        assertEquals(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL, feed(eightKiB, new byte[4096]).get().getResultCode());
    }

    @Test
    public void replyWaitEndsOnABrokenLinkACancelOrATimeout() throws Exception {
        FTBtKeyRecvSyncHelper broken = feed(new byte[]{0x00, 0x04});
        broken.onConnectionBroken(null);
        // A link that breaks while the reply is incomplete ends the wait with not-connected.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, broken.get().getResultCode());
        FTBtKeyRecvSyncHelper answered = feed(new byte[]{0x00, 0x01, 7});
        answered.onConnectionBroken(null);
        assertEquals("a link lost after the whole reply keeps it", FTBtKeyErrCode.FT_BTKey_SUCCESS, answered.get().getResultCode());

        FTBtKeyRecvSyncHelper cancelled = new FTBtKeyRecvSyncHelper();
        // cancel(false) returns false here; only cancel(true) below cancels the wait, after which
        // get throws CancellationException.
        assertFalse(cancelled.cancel(false));
        cancelled.cancel(true);
        assertTrue(cancelled.isCancelled());
        assertTrue(cancelled.isDone());
        assertThrows(CancellationException.class, cancelled::get);

        // With no data at all, a timed get throws once its 20 ms have passed.
        assertThrows(TimeoutException.class, () -> new FTBtKeyRecvSyncHelper().get(20, TimeUnit.MILLISECONDS));
    }

    /**
     * Most lower-layer codes map one to one. Both Bluetooth-not-supported and BLE-not-supported
     * map to the same key code, and a send failure falls through to the generic other-error code.
     */
    @Test
    public void lowerLayerCodesMapToKeyCodes() {
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_SUCCESS.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BOND_FAILED, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BOND_FAIL.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_CONNECTING, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_CONNECTING.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE,
                FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_LOCATION_UNAUTHORIZED.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BT_NOT_SUPPORT.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BLE_NOT_SUPPORT.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BT_NOT_ENABLED.getValue()));
        assertEquals(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR, FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_SEND_DATA_FAIL.getValue()));
        // The numeric value is fixed here because FTBluetoothKey returns these values as plain
        // ints.
        assertEquals(0x81000020, FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN.getValue());
        // toString gives the code's message text, not the enum name; FTBluetoothJKeyTest uses
        // name() when it needs the name.
        assertEquals("连接断开", FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN.toString());
        assertEquals("未开启蓝牙", BluetoothErrCode.FT_BT_NOT_ENABLED.toString());
    }
}
