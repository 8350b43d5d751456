/*
 * Robolectric tests of the first-run privacy prompt. Each test builds a new AppHarness, starts the
 * app and answers the prompt through tap, which first waits for the PrivacySettingDialog. The
 * answer is checked in two places that must agree: the activity's private preferences, where a
 * first-run flag is cleared and a value flag is written, and the static
 * MainActivity.isAgreeCollection. Every test ends on the scanning screen, and leaveTheApp closes
 * the harness the test created.
 */
package com.brarovex.speaker.trevolo.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.brarovex.speaker.standin.PhoneLauncher;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts at the welcome screen and asks for the privacy choice once.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    private AppHarness harness;

    @After
    public void leaveTheApp() {
        harness.close();
    }

    @Test
    public void firstStartShowsWelcomeAndStoresTheAgreement() throws Exception {
        harness = new AppHarness();
        harness.start();

        assertEquals(R.id.welcomeFragment, harness.destination());
        assertTrue(harness.activity.getSupportActionBar().isShowing());
        TextView label = harness.activity.getSupportActionBar().getCustomView().findViewById(R.id.tx_label_name);
        assertEquals(harness.app.getString(R.string.label_welcomeFragment), label.getText().toString());
        assertEquals(View.GONE, harness.activity.getBottomNavigation().getVisibility());

        // isAgreeCollection is static, so its value carries over between tests in the same
        // process. Resetting it to false here means the true asserted after the tap can only come
        // from the confirm button.
        MainActivity.isAgreeCollection = false;
        tap(harness, R.id.btn_confirm);
        SharedPreferences prefs = harness.activity.getPreferences(Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so the checks pass only if both keys
        // were written: the first-run flag as false and the agreement as true.
        assertFalse(prefs.getBoolean("trevolo_hearing_first_privacy_setting", true));
        assertTrue(prefs.getBoolean("trevolo_hearing_first_privacy_setting_value", false));
        assertTrue(MainActivity.isAgreeCollection);
        harness.waitFor(R.id.scanningFragment, 3000);
    }

    @Test
    public void declineIsStoredAndReadOnTheNextStart() throws Exception {
        harness = new AppHarness();
        harness.start();
        tap(harness, R.id.btn_cancel);
        SharedPreferences prefs = harness.activity.getPreferences(Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("trevolo_hearing_first_privacy_setting", true));
        // The default here is true, so only a stored false passes this check.
        assertFalse(prefs.getBoolean("trevolo_hearing_first_privacy_setting_value", true));
        assertFalse(MainActivity.isAgreeCollection);

        // next start in the same process: no prompt, the stored choice is read again
        MainActivity.isAgreeCollection = true;
        harness.activity.finish();
        // The old activity is finished and its controller is driven to destroy before start builds
        // the next activity, much like a new launch in the same process.
        harness.controller.pause().stop().destroy();
        harness.start();
        harness.run(300);
        // An empty dialog list after the restart shows the prompt is asked only once, because the
        // first-run flag is already false.
        assertTrue(PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).isEmpty());
        // isAgreeCollection was set to true before the restart, so false here shows the app read
        // the stored decline back rather than keeping the static value.
        assertFalse(MainActivity.isAgreeCollection);
        harness.waitFor(R.id.scanningFragment, 3000);
    }

    @Test
    public void privacyPromptStillAnswersAfterTheActivityIsRecreated() throws Exception {
        harness = new AppHarness();
        harness.start();
        harness.waitForDialog(PrivacySettingDialog.class, 3000);
        // a configuration change or a process restore while the prompt shows
        harness.activity = harness.controller.recreate().get();
        harness.run(300);
        // Exactly one dialog after recreate means the prompt came back with the activity, and no
        // second copy was added next to it.
        assertEquals(1, PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).size());
        tap(harness, R.id.btn_confirm);
        assertTrue(harness.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("trevolo_hearing_first_privacy_setting_value", false));
        harness.waitFor(R.id.scanningFragment, 3000);
    }

    /** Taps a privacy prompt button, which the user can only do while it is enabled. */
    private static void tap(AppHarness harness, int button) throws InterruptedException {
        // tap waits up to 3000 ms for the dialog itself, so callers such as the first two tests
        // can tap right after start.
        PrivacySettingDialog dialog = harness.waitForDialog(PrivacySettingDialog.class, 3000);
        View view = dialog.requireView().findViewById(button);
        assertTrue(view.isEnabled());
        view.performClick();
        // The 100 ms run gives the click's work time to finish before the caller reads preferences
        // or the static flag.
        harness.run(100);
    }
}
