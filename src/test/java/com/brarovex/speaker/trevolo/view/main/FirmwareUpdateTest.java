package com.brarovex.speaker.trevolo.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.ble.util.CodeConvertUtils;
import com.brarovex.speaker.standin.PhoneLauncher;
import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware check after connecting: the server stand-in holds the speaker's firmware package.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private static final String FIRMWARE = "com.brarovex.learningspeaker.FW";

    private ServerStandIn server;
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn().start();
        server.useAsAppServer();
        harness = new AppHarness();
        harness.speaker(1);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
        server.shutdown();
    }

    @Test
    public void newerFirmwareIsAdvisedOnHomeAndLeadsToTheUpdateScreen() throws Exception {
        server.setFirmware(FIRMWARE, versionCode("1.0.10.25"), false);
        harness.start();
        harness.reachHome();
        harness.waitForDialog(FWSuggestUpdateDialogFragment.class, 5000);
        assertEquals(Speaker.HAS_REQUEST_ADVICE_UPDATE, SpeakerManager.getInstance().getCurrent().getOtaFWUpdateType());

        // button1 is the dialog's positive button, which leads to the update screen.
        harness.click(android.R.id.button1);
        harness.waitFor(R.id.versionUpdateFragment, 3000);
    }

    @Test
    public void aBrokenForcedCheckStillLeadsToTheAdvice() throws Exception {
        server.setFirmware(FIRMWARE, versionCode("1.0.10.25"), false);
        server.cutForcedCheck();
        harness.start();
        harness.reachHome();
        harness.waitForDialog(FWSuggestUpdateDialogFragment.class, 5000);
        assertEquals(Speaker.HAS_REQUEST_ADVICE_UPDATE, SpeakerManager.getInstance().getCurrent().getOtaFWUpdateType());
    }

    @Test
    public void currentFirmwareIsNotOffered() throws Exception {
        server.setFirmware(FIRMWARE, versionCode(StandInSpeaker.DEFAULT_FIRMWARE), true);
        harness.start();
        harness.reachHome();
        // With no dialog to wait for, two seconds of run time give the check time to finish before
        // the asserts.
        harness.run(2000);
        assertEquals(Speaker.HAS_REQUEST_NO_UPDATE, SpeakerManager.getInstance().getCurrent().getOtaFWUpdateType());
        for (DialogFragment dialog : PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager())) {
            assertFalse(dialog instanceof FWSuggestUpdateDialogFragment);
        }
    }

    private static long versionCode(String version) {
        // Turns a dotted version into the numeric code the server compares. parseLong throws if
        // the conversion gives anything but digits.
        return Long.parseLong(CodeConvertUtils.convertVersionCode(version));
    }
}
