package com.brarovex.speaker.trevolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Analytics events (the screens' and the speaker's usage reports) reach the server stand-in only
 * while the user agrees: the welcome privacy prompt, then the privacy switch in settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {

    /** The speaker's report of voice control presses (usage type 01). */
    private static final String PRESSES = "voicecontrol_device_press";
    /** Home's hearing test prompt answered. */
    private static final String LATER = "hearing_test_popup";

    private AppHarness harness;
    private ServerStandIn server;
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        server = new ServerStandIn().start();
        server.useAsAppServer();
        speaker = harness.speaker(1);
        speaker.getState().usage.put(1, 7L);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
        server.shutdown();
    }

    @Test
    public void eventsReachTheServerWhileAgreedAndStopWhenSwitchedOff() throws Exception {
        harness.start();
        harness.reachHome();
        putOffHearingTest();
        speaker.askUsage(1);
        // Running in real time lets the speaker's report and the server requests on other threads
        // finish before anything is counted.
        harness.run(1500);
        assertEquals(1, count("app_launch_start"));
        assertEquals(1, count(LATER));
        assertEquals(1, count(PRESSES));

        switchPrivacy();
        // This snapshot is taken with the switch off, so any later event, including the move to
        // the version screen, would raise the size.
        int sent = server.getAnalytics().size();
        speaker.askUsage(1);
        harness.click(R.id.iv_back);
        harness.click(R.id.cly_app_version_code);
        harness.waitFor(R.id.versionCodeFragment, 3000);
        harness.run(1500);
        assertEquals(sent, server.getAnalytics().size());
    }

    @Test
    public void nothingReachesTheServerAfterDecliningUntilThePrivacySwitchIsOn() throws Exception {
        harness.start();
        harness.waitForDialog(PrivacySettingDialog.class, 5000);
        harness.click(R.id.btn_cancel);
        harness.waitFor(R.id.tutorialFragment, 20000);
        harness.click(R.id.bt_tutorial_start);
        harness.waitFor(R.id.homeFragment, 5000);
        putOffHearingTest();
        speaker.askUsage(1);
        harness.run(1500);
        // Empty means not even app_launch_start was sent after the prompt was declined.
        assertTrue(server.getAnalytics().isEmpty());

        switchPrivacy();
        speaker.askUsage(1);
        harness.run(1500);
        // One, not two: the report asked for while declined was not held back and sent later.
        assertEquals(1, count(PRESSES));
    }

    /** Home's first-use prompt to take the hearing test: later. */
    private void putOffHearingTest() throws InterruptedException {
        harness.waitForDialog(CommonDialogFragment.class, 5000);
        harness.click(android.R.id.button2);
    }

    /** Settings, privacy, and a tap on its switch. */
    private void switchPrivacy() throws InterruptedException {
        harness.click(R.id.iv_setting);
        harness.waitFor(R.id.settingFragment, 3000);
        harness.click(R.id.cly_privacy_setting);
        harness.waitFor(R.id.privacySettingFragment, 3000);
        // Toggles the switch by dispatching a single ACTION_DOWN event at (0, 0); the following
        // run gives the app a second to act on the change.
        harness.view(R.id.privacy_setting_switch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        harness.run(1000);
    }

    private int count(String action) {
        int count = 0;
        for (Map<String, String> event : server.getAnalytics()) {
            // Events without an e_a entry never match, since equals on null is false.
            if (action.equals(event.get("e_a"))) {
                count++;
            }
        }
        return count;
    }
}
