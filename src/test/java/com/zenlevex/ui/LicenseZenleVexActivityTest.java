/*
 * Tests the launcher's licence screen, LicenseZenleVexActivity: the agreement text, the privacy
 * dialog shown over it, and the dialog and screen buttons. Each test opens the screen through the
 * package's launch intent. Outcomes are checked through the "issetup" flag that SpTools stores,
 * whether the activity is finishing, and which activity it starts. Two tests first set the flag to
 * true so that a stored false can be told apart from the default.
 */
package com.zenlevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zenlevex.R;
import com.zenlevex.util.SpTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's licence screen, its privacy dialog and its two buttons. */
@RunWith(RobolectricTestRunner.class)
public class LicenseZenleVexActivityTest {

    /**
     * Built from the package's launch intent, so the activity is tested as the launcher starts it.
     */
    private LicenseZenleVexActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LicenseZenleVexActivity> controller =
                Robolectric.buildActivity(LicenseZenleVexActivity.class, launcher).setup();
        return controller.get();
    }

    private static boolean issetup() {
        // The default false is returned when nothing is stored. Preset the flag to true where a
        // test must prove false was written.
        return SpTools.getBoolean(RuntimeEnvironment.getApplication(), "issetup", false);
    }

    @Test
    public void opensOnTheAgreementWithThePrivacyDialogOverIt() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent must resolve to the licence screen itself.
        assertEquals(LicenseZenleVexActivity.class.getName(), launcher.getComponent().getClassName());

        LicenseZenleVexActivity activity = launch();
        String agreement = ((EditText) activity.findViewById(R.id.lc_edit)).getText().toString();
        assertTrue(agreement.startsWith("【重要须知】"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.id_tv_privacy_dialog_message).isShown());
    }

    @Test
    public void dialogDeclineStoresFalseAndClosesTheApp() {
        // Preset to true so that the false read after declining can only come from the decline.
        SpTools.setBoolean(RuntimeEnvironment.getApplication(), "issetup", true);
        LicenseZenleVexActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_cancel).performClick();
        assertFalse(issetup());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogAgreeOnlyClosesTheDialog() {
        LicenseZenleVexActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // id_tv_delete is the dialog's agree button here. It must only dismiss the dialog.
        dialog.findViewById(R.id.id_tv_delete).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Agreeing must leave no "issetup" key in the preferences file of that name.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("issetup", Context.MODE_PRIVATE).contains("issetup"));
    }

    @Test
    public void cancelStoresFalseAndCloses() {
        SpTools.setBoolean(RuntimeEnvironment.getApplication(), "issetup", true);
        LicenseZenleVexActivity activity = launch();
        // The dialog is dismissed first so that the screen's own cancel button is the one under
        // test.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_delete).performClick();
        activity.findViewById(R.id.id_btn_cancle).performClick();
        assertFalse(issetup());
        assertTrue(activity.isFinishing());
        // Cancel must not start another screen, only finish this one.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void confirmStoresTrueOpensConnectScreenAndCloses() {
        LicenseZenleVexActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_delete).performClick();
        // Confirm must store true, start ConnectActivity and finish this screen.
        activity.findViewById(R.id.id_btn_confirm).performClick();
        assertTrue(issetup());
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
