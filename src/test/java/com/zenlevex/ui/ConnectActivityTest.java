/*
 * Tests ConnectActivity against StandInKey: a scan fills the device list, a tap connects, and the
 * status text follows each step. Failures must show their text together with an ErrorDialog. Each
 * test resets ErrorDialog's static instance and builds a fresh activity. Link teardown and the
 * dialog's owning window are checked after the activity is destroyed.
 */
package com.zenlevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ContextWrapper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.R;
import com.zenlevex.host.Phone;
import com.zenlevex.stubs.StandInKey;
import com.zenlevex.wedgit.ErrorDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The connect screen finds the stand-in key and connects to it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private ActivityController<ConnectActivity> controller;

    @Before
    public void open() {
        Phone.bluetoothOn();
        // The static dialog instance would otherwise carry over a dialog bound to a previous
        // test's activity.
        ErrorDialog.instance = null;
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
    }

    private String state() {
        return ((TextView) controller.get().findViewById(R.id.id_tv_state)).getText().toString();
    }

    @Test
    public void scanListsTheKeyAndATapConnectsToIt() {
        ConnectActivity activity = controller.get();
        activity.findViewById(R.id.id_btn_scan).performClick();
        Phone.run(Duration.ofSeconds(1));
        // The status still reads "Scanning…" after one second, while the list already holds the
        // key.
        assertEquals("Scanning…", state());
        ListView devices = activity.findViewById(R.id.id_lv_devices);
        assertEquals(1, devices.getCount());
        // Each list item shows the device name and its address on two lines.
        assertEquals(StandInKey.NAME + "\n" + StandInKey.ADDRESS, devices.getItemAtPosition(0).toString());

        shadowOf(devices).performItemClick(0);
        // "Connecting to" is shown after a zero-length run, before the link has had time to come
        // up.
        Phone.run(Duration.ZERO);
        assertEquals("Connecting to " + StandInKey.NAME, state());
        Phone.run(Duration.ofSeconds(1));
        assertEquals("Connected to " + StandInKey.NAME, state());

        controller.pause().stop().destroy();
        Phone.run(Duration.ZERO);
        BluetoothGatt gatt = shadowOf(StandInKey.device()).getBluetoothGatts().get(0);
        // Destroying the activity must close the GATT that the tap opened.
        assertTrue("leaving the screen ends the link", shadowOf(gatt).isClosed());
    }

    @Test
    public void failuresShowTheirTextAndTheErrorDialog() {
        ConnectActivity activity = controller.get();
        activity.findViewById(R.id.id_btn_scan).performClick();
        Phone.run(Duration.ofSeconds(1));
        shadowOf((ListView) activity.findViewById(R.id.id_lv_devices)).performItemClick(0);
        Phone.run(Duration.ofSeconds(1));
        // A successful connect must not show the error dialog.
        assertFalse(ErrorDialog.getInstance(activity).isShowing());

        shadowOf(shadowOf(StandInKey.device()).getBluetoothGatts().get(0)).notifyDisconnection(StandInKey.ADDRESS);
        Phone.run(Duration.ZERO);
        // The expected status is "Disconnected: " followed by the link's reason text.
        assertEquals("Disconnected: 连接断开", state());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.id_btn_scan).performClick();
        // With the adapter off, the scan button must fail at once. Text and dialog are checked
        // without running Phone.
        assertEquals("Failed: 未开启蓝牙", state());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a screen opened after this one has closed shows the error in its own window
        ShadowDialog.getLatestDialog().dismiss();
        controller.pause().stop().destroy();
        ConnectActivity next = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        next.findViewById(R.id.id_btn_scan).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's base context must be the new activity, so the dialog is not left tied to
        // the destroyed one.
        assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
