/*
 * Robolectric tests that walk the settings screen against speakers from AppHarness and, in one
 * test, a ServerStandIn. They check that switches, sleep mode and language change the speaker's
 * SpeakerState, that privacy gates analytics, that About and the update page show firmware and
 * open a region page, and that ungrouping a TWS pair waits for the speakers. Each test sets
 * speaker state before start, reaches home, dismisses the startup dialogs with their negative
 * button and opens settings from the action bar icon. The static helpers tap, touch, go back and
 * read switch state; setPrivacy also checks that the switch, MainActivity.isAgreeCollection and
 * the stored preference agree.
 */
package com.brarovex.speaker.trevolo.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.standin.SpeakerState;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.AreaSelectDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CancelTwsProgressBarDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CloseSleepModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CloseTwsDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;
import com.brarovex.speaker.trevolo.dialog.OpenSleepModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.dialog.SleepModeTimeDialogFragment;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingFlowTest {

    private AppHarness harness;

    @After
    public void leaveTheApp() {
        harness.close();
    }

    @Test
    public void switchesAndSleepModeSetTheSpeaker() throws Exception {
        harness = new AppHarness();
        SpeakerState state = harness.speaker(1).getState();
        // Set before start so the app reads tone as off when it connects, which the first switch
        // assert relies on.
        state.audioTone = false;
        harness.start();
        harness.reachHome();
        // The common dialog shown on reaching home is dismissed with its negative button before
        // the settings icon is clicked.
        harness.answer(harness.waitForDialog(CommonDialogFragment.class, 5000), DialogInterface.BUTTON_NEGATIVE);
        harness.click(R.id.iv_setting);
        harness.waitFor(R.id.settingFragment, 5000);

        // The switches show what the speaker reported; each tap sets the speaker.
        assertFalse(checked(harness, R.id.tone_switch));
        // Auto power off is never set in this test, so this assert relies on the speaker starting
        // with it on.
        assertTrue(checked(harness, R.id.auto_power_off_switch));
        harness.click(R.id.tone_switch);
        harness.click(R.id.auto_power_off_switch);
        harness.click(R.id.memory_switch);
        // The 500 ms run lets the three switch writes reach the speaker before its state is read.
        harness.run(500);
        // Each value is the opposite of what the switch showed before its tap: tone false to true,
        // auto power off true to false, and memory restoration now true.
        assertTrue(state.audioTone);
        assertFalse(state.autoPowerOff);
        assertTrue(state.soundModeRestoration);

        // Sleep mode on: pick 60 minutes, confirm; then off again.
        touch(harness.view(R.id.sleep_mode_switch));
        // The sleep mode switch is driven through touch, not click, because its comment says it
        // acts on touch only. The first dialog to open is the time list.
        AlertDialog times = (AlertDialog) harness.waitForDialog(SleepModeTimeDialogFragment.class, 2000).getDialog();
        ListView list = times.getListView();
        // The item at position 2 is clicked with id 2, and its view comes from the adapter. The
        // test expects this row to mean 60 minutes, which sleepMinutesLeft confirms below.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The 0 ms wait works because the time dialog is still showing after the item click. Its
        // positive button confirms the time, and only then does the open-sleep confirmation
        // follow.
        harness.answer(harness.waitForDialog(SleepModeTimeDialogFragment.class, 0), DialogInterface.BUTTON_POSITIVE);
        harness.answer(harness.waitForDialog(OpenSleepModeDialogFragment.class, 2000), DialogInterface.BUTTON_POSITIVE);
        harness.run(500);
        assertTrue(state.sleeping);
        assertEquals(60, state.sleepMinutesLeft);
        assertTrue(checked(harness, R.id.sleep_mode_switch));
        // Turning sleep mode off takes a single confirmation, from CloseSleepModeDialogFragment.
        touch(harness.view(R.id.sleep_mode_switch));
        harness.answer(harness.waitForDialog(CloseSleepModeDialogFragment.class, 2000), DialogInterface.BUTTON_POSITIVE);
        harness.run(500);
        assertFalse(state.sleeping);
        assertFalse(checked(harness, R.id.sleep_mode_switch));

        // Without a TWS group the TWS row leads to the instructions; the guide row to the tutorial.
        harness.click(R.id.cly_tws_guide);
        // No pair was formed in this test, so the TWS row opens the instruction screen rather than
        // the close-TWS dialog used in the ungroup test.
        harness.waitFor(R.id.twsInstructionFragment, 2000);
        back(harness);
        harness.click(R.id.cly_guide);
        harness.waitFor(R.id.tutorialFragment, 2000);
    }

    @Test
    public void privacyLanguageAndAbout() throws Exception {
        // The server is started and made the app's server before the harness is built, so the app
        // talks to it from its first start.
        ServerStandIn server = new ServerStandIn().start();
        server.useAsAppServer();
        server.setFirmware("com.brarovex.learningspeaker.FW", 100102500L, false);
        // The finally block shuts the server down even when an assertion fails.
        try {
            harness = new AppHarness();
            SpeakerState state = harness.speaker(1).getState();
            harness.start();
            harness.reachHome();
            // With a firmware entry on the server, an update suggestion appears after home, ahead
            // of the common dialog, and both are dismissed in that order.
            harness.answer(harness.waitForDialog(FWSuggestUpdateDialogFragment.class, 5000), DialogInterface.BUTTON_NEGATIVE);
            harness.answer(harness.waitForDialog(CommonDialogFragment.class, 5000), DialogInterface.BUTTON_NEGATIVE);
            harness.click(R.id.iv_setting);
            harness.waitFor(R.id.settingFragment, 5000);

            // Privacy off: opening About sends nothing; on again: it is tracked.
            setPrivacy(harness, false);
            harness.click(R.id.cly_app_version_code);
            harness.waitFor(R.id.versionCodeFragment, 2000);
            // A full second passes on About, so an event, had one been sent, would have arrived
            // before the negative check.
            harness.run(1000);
            assertFalse(tracked(server.getAnalytics(), "about"));
            back(harness);
            setPrivacy(harness, true);
            harness.click(R.id.cly_app_version_code);
            harness.waitFor(R.id.versionCodeFragment, 2000);
            // awaitAnalytics waits up to 5000 ms for one more event than the list holds now, so
            // the search covers the new About event.
            assertTrue(tracked(server.awaitAnalytics(server.getAnalytics().size() + 1, 5000), "about"));

            // About shows the speaker's firmware; the pending update leads to the region's page.
            assertEquals("MCU Boot: " + state.mcuBootVersion, harness.text(R.id.mcu_boot_vs));
            // Each About label joins its fixed prefix with the matching SpeakerState field, so the
            // values come from what the speaker reported.
            assertEquals("MCU FW: " + state.mcuFirmware, harness.text(R.id.mcu_fw_vs));
            assertEquals("BT FW: " + state.btFirmware, harness.text(R.id.bt_fw_version));
            assertEquals("VC IC: " + state.voiceFirmware, harness.text(R.id.vi_ic_version));
            harness.click(R.id.tx_fw_update);
            harness.waitFor(R.id.versionUpdateFragment, 2000);
            // The website link is a ClickableSpan inside the text. The first span's onClick is
            // called directly with the TextView.
            TextView link = (TextView) harness.view(R.id.tx_website_link);
            ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
            ListView regions = ((AlertDialog) harness.waitForDialog(AreaSelectDialogFragment.class, 2000).getDialog()).getListView();
            // Region 0 is picked with a null view. The test expects it to open the server's /fw/tw
            // page.
            regions.performItemClick(null, 0, 0);
            // Robolectric records activities the app starts rather than launching them, so the
            // browser intent is read back here.
            Intent browser = shadowOf(harness.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(server.getBaseUrl() + "/fw/tw", browser.getDataString());

            // Language: the speaker's languages are listed, English is current; choose Japanese.
            back(harness);
            // Two backs are needed: from the update page to About, then from About to settings.
            back(harness);
            harness.click(R.id.cly_language_change);
            harness.waitFor(R.id.languageSettingFragment, 2000);
            // The cn, jp and en rows must all be visible, listed from the speaker's languages.
            assertEquals(View.VISIBLE, harness.view(R.id.cly_cn).getVisibility());
            assertEquals(View.VISIBLE, harness.view(R.id.cly_jp).getVisibility());
            assertEquals(View.VISIBLE, harness.view(R.id.cly_en).getVisibility());
            assertTrue(checked(harness, R.id.checkbox_en));
            harness.click(R.id.tx_jp);
            harness.run(500);
            // Choosing the jp row must leave 0x09 in the speaker's languageCode, and the jp
            // checkbox then becomes the checked one.
            assertEquals(0x09, state.languageCode);
            assertTrue(checked(harness, R.id.checkbox_jp));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void ungroupWaitsUntilTheSpeakerLeavesTheGroup() throws Exception {
        harness = new AppHarness();
        StandInSpeaker master = harness.speaker(1);
        StandInSpeaker slave = harness.speaker(2);
        // The pair is formed before start, so the app meets a grouped speaker from its first
        // connect.
        master.groupWith(slave);
        harness.start();
        // This test walks the startup by hand: confirm privacy, connect from the scan results,
        // start the tutorial, and land on twsHomeFragment instead of home.
        harness.waitForDialog(PrivacySettingDialog.class, 5000);
        harness.click(R.id.btn_confirm);
        harness.waitFor(R.id.scanResultDevicesFragment, 20000);
        harness.click(R.id.bt_connect);
        harness.waitFor(R.id.tutorialFragment, 20000);
        harness.click(R.id.bt_tutorial_start);
        harness.waitFor(R.id.twsHomeFragment, 5000);
        harness.answer(harness.waitForDialog(CommonDialogFragment.class, 5000), DialogInterface.BUTTON_NEGATIVE);
        harness.click(R.id.iv_setting);
        harness.waitFor(R.id.settingFragment, 5000);

        // With a pair present, the TWS row's text is the off title, and tapping the row asks to
        // end the pair.
        assertEquals(harness.app.getString(R.string.setting_tws_off_title), harness.text(R.id.tx_tws_content));
        harness.click(R.id.cly_tws_guide);
        harness.answer(harness.waitForDialog(CloseTwsDialogFragment.class, 2000), DialogInterface.BUTTON_POSITIVE);
        CancelTwsProgressBarDialogFragment progress = harness.waitForDialog(CancelTwsProgressBarDialogFragment.class, 1000);
        // Back on the progress dialog leaves it showing, so the ungroup cannot be dismissed while
        // the app waits for the speakers.
        progress.getDialog().onBackPressed();
        assertTrue(progress.getDialog().isShowing());
        // Both speakers have already dropped the link while the progress dialog still shows, yet
        // the app has not left the stereo screens.
        assertFalse(master.getState().twsLinked);
        assertFalse(slave.getState().twsLinked);
        // The poll reads mode 00 from the speaker: the app leaves the stereo screens for home.
        harness.waitFor(R.id.homeFragment, 5000);
    }

    /** Opens the privacy screen from the settings, flips the switch if needed, and goes back. */
    private static void setPrivacy(AppHarness harness, boolean on) throws InterruptedException {
        harness.click(R.id.cly_privacy_setting);
        harness.waitFor(R.id.privacySettingFragment, 2000);
        // The switch is touched only when it differs from the wanted value, so calling setPrivacy
        // with the current value changes nothing.
        if (checked(harness, R.id.privacy_setting_switch) != on) {
            touch(harness.view(R.id.privacy_setting_switch));
        }
        assertEquals(on, checked(harness, R.id.privacy_setting_switch));
        assertEquals(on, MainActivity.isAgreeCollection);
        // The default !on makes a missing key fail the check, so the value must actually have been
        // stored.
        assertEquals(on, harness.activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("trevolo_hearing_first_privacy_setting_value", !on));
        back(harness);
    }

    /** System back; the fragment manager pops on the next looper turn. */
    private static void back(AppHarness harness) throws InterruptedException {
        // Back goes through the activity, as the system back key would, and the 300 ms run lets
        // the pop finish.
        harness.activity.onBackPressed();
        harness.run(300);
    }

    /**
     * An event counts only when its e_a entry equals the action and its e_c entry is "setting".
     * The first match returns true, and an empty list returns false.
     */
    private static boolean tracked(List<Map<String, String>> events, String action) {
        for (Map<String, String> event : events) {
            if (action.equals(event.get("e_a")) && "setting".equals(event.get("e_c"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean checked(AppHarness harness, int id) {
        // The cast means the id must name a CompoundButton, such as a switch or checkbox.
        return ((CompoundButton) harness.view(id)).isChecked();
    }

    /** A finger down and up on the view, for the switches that act on touch only. */
    private static void touch(View view) {
        // Both events share the down time now, and the up comes 10 ms later. Position (1, 1) falls
        // inside the view's top-left corner, with meta state 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
