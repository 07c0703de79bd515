package com.zenlevex.host;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.ckey.FTBluetoothKey;
import com.zenlevex.stubs.ShadowFTBtKeyNativeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HexFormat;

/**
 * The native host's part for FTBluetoothKey, against the stand-in key: scan, connect to the address
 * the scan reported, send a frame both ways, disconnect. The native calls print as [native] lines.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExample {

    @Test
    public void run() throws Exception {
        Phone.bluetoothOn();
        byte[] frame = HexFormat.of().parseHex(System.getProperty("key.frame", "000500A4040000"));
        FTBluetoothKey key = new FTBluetoothKey(RuntimeEnvironment.getApplication());

        print("Initialize", key.ftBTKeyComm_Initialize());
        print("StartScan(LE, 3 s)", key.ftBTKeyComm_StartScan(4, false, 3));
        Phone.run(Duration.ofSeconds(3));
        String mac = null;
        for (String call : ShadowFTBtKeyNativeApi.CALLS) {
            if (call.startsWith("native_scanCallback(1, ")) {
                mac = call.split(", ")[2];
            }
        }

        int[] handle = new int[1];
        // Connect blocks until the link is up, so it runs off the main thread.
        final String address = mac;
        print("Connect(" + mac + ")", Phone.callOffMain(() -> key.ftBTKeyComm_Connect(address, handle, 5000)));
        System.out.println("handle " + handle[0] + ", IsConnected " + key.ftBTKeyComm_IsConnected(handle[0]));

        byte[] reply = new byte[256];
        int[] replyLength = new int[1];
        // The SDK reads the third argument as the length to send.
        print("SendAndRecvSync(" + HexFormat.of().formatHex(frame) + ")",
                key.ftBTKeyComm_SendAndRecvSync(handle[0], frame, frame.length, reply, replyLength, 2000));
        System.out.println("reply " + HexFormat.of().formatHex(reply, 0, replyLength[0]));

        print("SendAndRecvAsync", key.ftBTKeyComm_SendAndRecvAsync(handle[0], frame, frame.length));
        Thread.sleep(500);
        print("Disconnect", key.ftBTKeyComm_Disconnect(handle[0]));
        Phone.run(Duration.ofSeconds(1));
        key.ftBTKeyComm_Finalize();
        System.out.println("Finalize");
    }

    private static void print(String call, int code) {
        String name = "?";
        for (FTBtKeyErrCode errCode : FTBtKeyErrCode.values()) {
            if (errCode.getValue() == code) {
                name = errCode.name();
            }
        }
        System.out.println(call + " -> " + String.format("0x%08X", code) + " " + name);
    }
}
