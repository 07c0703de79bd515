/*
 * Searches the GATT services a device reports for one service, plus its write and notify
 * characteristics, whose UUIDs fit one fixed byte pattern. On success it stores them in the public
 * static fields serviceUUID, writeCharUUID and notifyCharUUID. configUUIDs drives the search
 * through matchServiceUuid. matchUUID tests the pattern, and matchUUIDType files a matching UUID
 * under KEY_SERVICE, KEY_WRITE or KEY_NOTIFY by its byte 3. The fixed constants hold known service
 * and characteristic sets.
 */
package com.zenlevex.bluetooth.key;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FTBleKeyUUIDs {

    /**UUID标识*/
    private static final String FLAGS_FT = "4654";
    /**
     * Compared with the hex of bytes 10 to 15 of a candidate UUID.
     */
    private static final String FLAGS_LAST_SIX_BYTES = "465453414645";
    /**
     * These three flags are compared with the hex of byte 3 to tell a service from a write or
     * notify characteristic.
     */
    private static final String FLAGS_SERVICE = "01";
    private static final String FLAGS_WRITE = "02";
    private static final String FLAGS_NOTIFY = "03";
    private static final String FLAGS_SIXTH_INDEX = "01";
    /** 厂家自定义数据*/
    private static final String FLAGS_MANUFACTURER_DATA = "096E";

    /** 读写,匹配,回调*/
    public final static String KEY_SERVICE = "KEY_SERVICE";
    public final static String KEY_WRITE = "KEY_WRITE";
    public final static String KEY_NOTIFY = "KEY_NOTIFY";
    /**
     * Written only by configUUIDs after a complete match; a failed call leaves earlier values in
     * place.
     */
    public static UUID serviceUUID;
    public static UUID writeCharUUID;
    public static UUID notifyCharUUID;

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, 0x2902 in the base
     * UUID.
     */
    public static UUID notifyDescUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Taking the bytes in written order, this UUID starts with 4654, has 01 as byte 3 and ends
     * with 465453414645, so it passes matchUUID and is filed under KEY_SERVICE; the write and
     * notify constants differ only in byte 3, 02 and 03.
     */
    public static final UUID NEW_C3_SERVICE         = UUID.fromString("46540001-0001-00c3-0000-465453414645");
    public static final UUID NEW_C3_CHAR_WRITE      = UUID.fromString("46540002-0001-00c3-0000-465453414645");
    public static final UUID NEW_C3_CHAR_NOTIF      = UUID.fromString("46540003-0001-00c3-0000-465453414645");
    public static final UUID NEW_C3_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public static final UUID C4_SERVICE         = UUID.fromString("46540001-0002-00c4-0000-465453414645");
    public static final UUID C4_CHAR_WRITE      = UUID.fromString("46540002-0002-00c4-0000-465453414645");
    public static final UUID C4_CHAR_NOTIF      = UUID.fromString("46540003-0002-00c4-0000-465453414645");
    public static final UUID C4_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID ICBC_SERVICE         = UUID.fromString("46540001-0001-00c3-0001-465453414645");
    public static final UUID ICBC_CHAR_WRITE      = UUID.fromString("46540002-0001-00c3-0001-465453414645");
    public static final UUID ICBC_CHAR_NOTIF      = UUID.fromString("46540003-0001-00c3-0001-465453414645");
    public static final UUID ICBC_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID FT_SERVICE         = UUID.fromString("48eb9001-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID FT_CHAR_WRITE      = UUID.fromString("48eb9002-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID FT_CHAR_NOTIF      = UUID.fromString("48eb9003-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID FT_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID JUBITER_SERVICE         = UUID.fromString("46540001-0001-00c3-0001-465453414645");
    public static final UUID JUBITER_CHAR_WRITE      = UUID.fromString("46540002-0001-00c3-0001-465453414645");
    public static final UUID JUBITER_CHAR_NOTIF      = UUID.fromString("46540003-0001-00c3-0001-465453414645");
    public static final UUID JUBITER_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID C42_SERVICE         = UUID.fromString("46540001-0004-00b1-0000-465453414645");
    public static final UUID C42_CHAR_WRITE      = UUID.fromString("46540002-0004-00b1-0000-465453414645");
    public static final UUID C42_CHAR_NOTIF      = UUID.fromString("46540003-0004-00b1-0000-465453414645");
    public static final UUID C42_DESC_NOTIF      = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // *********************通用******************
    public static UUID[] FT_SERVICE_UUIDs = new UUID[] {
            ICBC_SERVICE,
            C4_SERVICE,
            NEW_C3_SERVICE,
    };

    /**
     * 配置 UUIDs
     */
    @SuppressLint("NewApi")
    public static boolean configUUIDs(List<BluetoothGattService> bluetoothGattServices)  {
        if (bluetoothGattServices == null) return false;
        Map<String,UUID> serviceMap = matchServiceUuid(bluetoothGattServices);
        // matchServiceUuid never returns null, but it may return a partial map from the last
        // service it examined, so only all three entries count as success.
        if(serviceMap != null && serviceMap.size() == 3){
            serviceUUID = serviceMap.get(KEY_SERVICE);
            writeCharUUID = serviceMap.get(KEY_WRITE);
            notifyCharUUID = serviceMap.get(KEY_NOTIFY);
            return true;
        }
        return false;
    }


    /**
     * 搜索匹配指定的service和uuid
     */
    private static Map<String, UUID> matchServiceUuid(List<BluetoothGattService> services) {

        // One map is reused and cleared for each service, so entries from different services never
        // mix.
        Map<String, UUID> mMap = new HashMap<>(16);

        if(services == null)  return mMap;

        for (BluetoothGattService service : services) {
            mMap.clear();
            UUID suuid = service.getUuid();
            // The service UUID itself is classified too; characteristics then fill the other keys,
            // and a later UUID with the same type byte overwrites an earlier one.
            if (FTBleKeyUUIDs.matchUUID(suuid)) {
                matchUUIDType(mMap,suuid);
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                // Write plus notify needs at least two characteristics; services with fewer are
                // passed over.
                if(characteristics != null && characteristics.size() >= 2){
                    for (BluetoothGattCharacteristic characteristic: characteristics) {
                        UUID cuuid = characteristic.getUuid();
                        if (FTBleKeyUUIDs.matchUUID(cuuid)) {
                            matchUUIDType(mMap,cuuid);
                        }
                    }
                    // The first service whose map holds all three keys wins; later services are
                    // not examined.
                    if(mMap.size() == 3){
                        return mMap;
                    }
                }
            }
        }
        return mMap;
    }

    /**
     * Only bytes 0 to 1 and 10 to the end are tested, so UUIDs that differ in the middle bytes,
     * such as the NEW_C3, C4, C42 and ICBC sets, all pass.
     */
    private static boolean matchUUID(UUID uuid) {
        // expected: first two bytes 4654, last six bytes 465453414645
        byte[] buuid = StrUtil.toByte(uuid);
        if (TextUtils.equals(getSubHexString(buuid,0,2), FTBleKeyUUIDs.FLAGS_FT) &&
                TextUtils.equals(getSubHexString(buuid,10,buuid.length), FTBleKeyUUIDs.FLAGS_LAST_SIX_BYTES)) {
            return true;
        }
        return false;
    }

    private static void matchUUIDType(Map<String, UUID> mMap, UUID uuid){
        byte[] buuid = StrUtil.toByte(uuid);
        // A byte 3 matching none of the three flags leaves the map unchanged.
        String strIndex= getSubHexString(buuid,3,4);
        if(TextUtils.equals(strIndex, FTBleKeyUUIDs.FLAGS_SERVICE)){
            mMap.put(KEY_SERVICE,uuid);
        }else if(TextUtils.equals(strIndex, FTBleKeyUUIDs.FLAGS_WRITE)){
            mMap.put(KEY_WRITE,uuid);
        }else if(TextUtils.equals(strIndex, FTBleKeyUUIDs.FLAGS_NOTIFY)){
            mMap.put(KEY_NOTIFY,uuid);
        }
    }

    private static String getSubHexString(byte[] buuid, int start, int end) {
        // A null array, an empty or reversed range, or an end past the array yields an empty
        // string, which equals none of the flags, so the match fails.
        if(buuid != null && start < end && buuid.length >= end){
               return StrUtil.byteArr2HexStr(buuid, start, end);
        }
        return "";
    }
}
