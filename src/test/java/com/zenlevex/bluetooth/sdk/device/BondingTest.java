/*
 * Tests bonding StandInKey through LeBluetoothDevice.bind and unbind, and through the callbacks of
 * BluetoothPermissionEnable. Each test picks the outcome with the static flag
 * StandInKey.acceptsBonds, and the @After method sets it back to true. bind is run through
 * Phone.callOffMain where the key takes part in pairing, and directly for a device that never
 * starts pairing. The helper enable() drives one full BluetoothPermissionEnable cycle: register,
 * createBond, an unrelated broadcast, a wait, then unregister. It returns what the callbacks
 * recorded.
 */
package com.zenlevex.bluetooth.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothPermissionEnable;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Bonding with the stand-in key, through bind / unbind and BluetoothPermissionEnable. */
@RunWith(RobolectricTestRunner.class)
public class BondingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothOn() {
        Phone.bluetoothOn();
    }

    @After
    public void keyAcceptsBondsAgain() {
        // acceptsBonds is static, so one refusing test would otherwise make every later bind in
        // the run fail.
        StandInKey.acceptsBonds = true;
    }

    private LeBluetoothDevice key() {
        return new LeBluetoothDevice.LeBuilder(StandInKey.device())
                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE).build();
    }

    @Test
    public void bindWaitsForTheBondThenUnbindRemovesIt() throws Exception {
        LeBluetoothDevice key = key();
        // The result must be FT_SUCCESS, and the device must report BOND_BONDED right after. So
        // bind returns only once the bond has formed, not when pairing starts.
        assertEquals(BluetoothErrCode.FT_SUCCESS, Phone.callOffMain(() -> key.bind(context, 5)));
        assertEquals(BluetoothDevice.BOND_BONDED, key.getBondState());
        assertEquals(BluetoothErrCode.FT_SUCCESS, key.unbind());
    }

    @Test
    public void bindFailsWhenTheKeyRefusesTheBond() throws Exception {
        StandInKey.acceptsBonds = false;
        LeBluetoothDevice key = key();
        // With the key refusing, bind must report FT_BOND_FAIL and leave the bond state at
        // BOND_NONE, not stuck in bonding.
        assertEquals(BluetoothErrCode.FT_BOND_FAIL, Phone.callOffMain(() -> key.bind(context, 5)));
        assertEquals(BluetoothDevice.BOND_NONE, key.getBondState());

        // a device that does not even start pairing leaves no bond receiver registered
        LeBluetoothDevice other = new LeBluetoothDevice.LeBuilder(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).build();
        // This call is made on the test thread, without callOffMain. It must still return
        // FT_BOND_FAIL rather than block.
        assertEquals(BluetoothErrCode.FT_BOND_FAIL, other.bind(context, 5));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof CreatBondFuture.BondBroadcastReceiver));
    }

    /**
     * Collects the callback results of one BluetoothPermissionEnable cycle as "success" or "fail"
     * entries. A cycle that reports more than once shows up as extra entries.
     */
    private List<String> enable() {
        List<String> results = new ArrayList<>();
        BluetoothPermissionEnable enable = new BluetoothPermissionEnable(context, 0,
                new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
                    @Override public void onEnableSuccess() { results.add("success"); }
                    @Override public void onEnableFail() { results.add("fail"); }
                });
        // The receiver is registered before createBond so that the bond result for
        // StandInKey.ADDRESS can reach it.
        enable.registerReceiver();
        enable.createBond(StandInKey.ADDRESS);
        // another device's pairing ends meanwhile
        Intent other = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        other.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        other.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        // The broadcast names a different address with BOND_NONE. If the receiver did not check
        // the device, it would record a "fail" here.
        context.sendBroadcast(other);
        Phone.run(Duration.ofSeconds(40));
        // Unregistering lets the second enable() call in the test start with a single receiver, so
        // results from the two cycles do not mix.
        enable.unregisterReceiver();
        return results;
    }

    @Test
    public void permissionEnableReportsTheBondOnce() {
        // Exactly one entry per cycle, and the second cycle flips only the key's answer, so "fail"
        // must come from the key itself.
        assertEquals(List.of("success"), enable());
        StandInKey.acceptsBonds = false;
        assertEquals(List.of("fail"), enable());
    }
}
