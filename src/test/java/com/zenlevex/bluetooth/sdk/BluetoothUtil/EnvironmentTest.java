/*
 * Tests BluetoothUtil's environment and bond checks, BluetoothPermissionsUtil and BluetoothSwitch.
 * Robolectric's adapter, device and package shadows are changed between assertions to make each
 * case.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The Bluetooth environment. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkBluetoothEnvTellsMissingOffAndOn() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The three results come in order: no adapter, adapter off, and, after Phone.bluetoothOn,
        // ready.
        assertEquals(BluetoothErrCode.FT_BT_NOT_SUPPORT, BluetoothUtil.checkBluetoothEnv());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertEquals(BluetoothErrCode.FT_BT_NOT_ENABLED, BluetoothUtil.checkBluetoothEnv());
        Phone.bluetoothOn();
        assertEquals(BluetoothErrCode.FT_SUCCESS, BluetoothUtil.checkBluetoothEnv());
    }

    @Test
    public void removeAllBondedDevicesStopsAtTheFirstRefusal() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(StandInKey.device()));
        // The result is false while the bonded device refuses removal, and true once its shadow is
        // set to succeed.
        assertFalse(BluetoothUtil.removeAllBondedDevices());
        shadowOf(StandInKey.device()).setCreatedBond(true);
        assertTrue(BluetoothUtil.removeAllBondedDevices());
    }

    @Test
    public void permissionsNeedBluetoothAndBothLocations() {
        assertTrue(BluetoothPermissionsUtil.checkPermissions(context));
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.ACCESS_FINE_LOCATION)).toArray(String[]::new);
        // Removing only fine location from the requested permissions makes checkPermissions fail,
        // while checkManifestPermissions still passes; the two checks do not need the same
        // permissions.
        assertFalse(BluetoothPermissionsUtil.checkPermissions(context));
        assertTrue(BluetoothPermissionsUtil.checkManifestPermissions(context));
    }

    @Test
    public void switchTurnsBluetoothOnAndWaitsForTheSystem() {
        BluetoothSwitch bluetoothSwitch = new BluetoothSwitch(context);
        // The adapter is enabled at once, but get is read only after the on broadcast has been
        // delivered by Phone.run.
        bluetoothSwitch.turnOnBt();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Phone.run(Duration.ZERO);
        assertTrue(bluetoothSwitch.get());
    }
}
