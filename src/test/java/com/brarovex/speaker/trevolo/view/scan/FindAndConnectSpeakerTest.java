package com.brarovex.speaker.trevolo.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.standin.PhoneLauncher;
import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.standin.SpeakerState;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.BluetoothDisconnectDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.ConnectTimeoutDialogFragment;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.dialog.ProgressBarDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding and connecting a speaker from the start of the app, and the home screen: the first run
 * through the tutorial to home and the next start straight home, what home shows and sends, the
 * speaker dropping the link, the fail screen and its retry, the phone-link guides, the waiting
 * dialog and its timeout, and the firmware prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAndConnectSpeakerTest {

    private AppHarness harness;

    /**
     * Ends the app as a user leaving it does (its links are dropped). Without this its speaker
     * links and Timer threads outlive the test and, the speaker singletons being shared, feed the
     * next test's speakers of the same address.
     */
    @After
    public void leaveTheApp() {
        harness.close();
    }

    /** A stand-in speaker switched on, at an address of this class only. */
    private StandInSpeaker speaker(int number) {
        // The number sets the last two hex digits of the address, so speakers 1 and 2 differ only
        // there. The list shows them as "treVolo Speaker n", the name connect() searches for.
        StandInSpeaker speaker = StandInSpeaker.create(harness.app, String.format("00:11:22:33:B0:%02X", number), "Speaker " + number);
        // Switched on, so a scan can find it.
        speaker.switchOn();
        return speaker;
    }

    @Test
    public void firstRunReachesHomeWhichFollowsTheSpeakerAndTheNextStartGoesStraightHome() throws Exception {
        harness = new AppHarness();
        StandInSpeaker speaker = speaker(1);
        SpeakerState state = speaker.getState();
        state.batteryLevel = 65;
        harness.start();
        harness.reachHome();
        // The lookup defaults to true, so this fails unless reaching home stored isFirstUse as
        // false.
        assertFalse(harness.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("isFirstUse", true));
        assertEquals(View.VISIBLE, harness.activity.getBottomNavigation().getVisibility());

        // first use on a firmware with the hearing test: the prompt, answered "later"
        answer(harness.waitForDialog(CommonDialogFragment.class, 3000), android.R.id.button2);
        harness.run(500);
        assertEquals("65", harness.text(R.id.tx_battery_number));
        assertEquals("Test Phone", harness.text(R.id.tx_my_device_name));

        // a tap on the learn-mode card sends the next mode to the speaker
        harness.click(R.id.changeLearnModeViewPager);
        harness.run(500);
        // Starting from learn mode 0, one tap sends mode 1.
        assertEquals(1, state.learnMode);

        // the home tab from another tab comes back to this home, the speaker still connected
        tapTab(harness, R.id.smartVolumeBeginFragment);
        harness.waitFor(R.id.smartVolumeBeginFragment, 2000);
        tapTab(harness, R.id.welcomeFragment);
        harness.waitFor(R.id.homeFragment, 2000);
        // Two more seconds catch any late navigation away from home.
        harness.run(2000);
        assertEquals(R.id.homeFragment, harness.destination());
        assertTrue(speaker.isConnected());

        // the phone's audio link drops: the "connect" link opens the guide, which returns once linked
        state.linkState = 3;
        state.linkedPhoneName = "";
        state.sleeping = true;
        waitUntilShown(harness, R.id.tx_disconnect, 4000);
        harness.click(R.id.tx_disconnect);
        harness.waitFor(R.id.pleaseConnectDeviceFragment, 1000);
        // Restoring the link and the phone's name makes the guide return to home by itself.
        state.linkState = 4;
        state.linkedPhoneName = "Test Phone";
        harness.waitFor(R.id.homeFragment, 3000);
        harness.run(500);
        assertEquals("Test Phone", harness.text(R.id.tx_my_device_name));
        // home read the sleep mode again on its return: the sleep panel replaces the learn modes
        assertEquals(View.VISIBLE, harness.view(R.id.ly_learn_mode_view).getVisibility());

        // the tutorial opened again from Settings only goes back there
        harness.click(R.id.iv_setting);
        harness.waitFor(R.id.settingFragment, 1000);
        harness.click(R.id.cly_guide);
        harness.waitFor(R.id.tutorialFragment, 1000);
        harness.click(R.id.bt_tutorial_start);
        harness.waitFor(R.id.settingFragment, 1000);
        harness.click(R.id.iv_back);
        harness.waitFor(R.id.homeFragment, 1000);

        // the speaker drops the link: the disconnect dialog, whose reconnect goes back to scanning
        speaker.dropLink();
        // button1, reconnect, leads back to the scan list, where the bottom bar is hidden.
        answer(harness.waitForDialog(BluetoothDisconnectDialogFragment.class, 2000), android.R.id.button1);
        harness.waitFor(R.id.scanResultDevicesFragment, 3000);
        assertEquals(View.GONE, harness.activity.getBottomNavigation().getVisibility());

        // the next start: no privacy prompt, no tutorial
        harness.activity.finish();
        // The same harness restarts the app. The stored preferences remain, so this start counts
        // as a next start.
        harness.controller.pause().stop().destroy();
        harness.start();
        final List<Integer> shown = new ArrayList<>();
        // Registered after start, so only the destinations from here on are recorded.
        harness.activity.getNavController().addOnDestinationChangedListener((controller, destination, arguments) ->
                shown.add(destination.getId()));
        harness.waitFor(R.id.scanResultDevicesFragment, 5000);
        // Only one speaker is on, so the first Connect button belongs to it.
        harness.click(R.id.bt_connect);
        harness.waitFor(R.id.homeFragment, 10000);
        assertFalse(shown.contains(R.id.tutorialFragment));
        for (DialogFragment dialog : PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager())) {
            assertFalse(dialog instanceof PrivacySettingDialog);
        }
    }

    @Test
    public void noSpeakerFailsThenRetryConnectsOnceThePhoneLinks() throws Exception {
        // The server must be running before the harness is built. The finally shuts it down even
        // when an assert fails.
        ServerStandIn server = new ServerStandIn().start();
        server.useAsAppServer();
        server.setFirmware("com.brarovex.learningspeaker.FW", 100102500, false);
        try {
            harness = new AppHarness();
            harness.start();
            agree(harness);
            // Agreeing with no speaker on ends in the fail screen within 8 s.
            harness.waitFor(R.id.scanResultFailFragment, 8000);

            // the user switches the speaker on, its phone not linked yet, and tries again
            StandInSpeaker speaker = speaker(1);
            speaker.getState().linkState = 3;
            speaker.getState().linkedPhoneName = "";
            harness.click(R.id.btn_a2dp_guide);
            harness.waitFor(R.id.scanResultDevicesFragment, 3000);
            connect(harness, "treVolo Speaker 1");
            // Connecting while the phone is not linked leads to the first-use link guide. Linking
            // then moves on to the tutorial.
            harness.waitFor(R.id.firstPleaseConnectDeviceFragment, 10000);
            speaker.getState().linkState = 4;
            speaker.getState().linkedPhoneName = "Test Phone";
            harness.waitFor(R.id.tutorialFragment, 3000);

            // home offers the newer firmware the server holds
            harness.click(R.id.bt_tutorial_start);
            harness.waitFor(R.id.homeFragment, 2000);
            answer(harness.waitForDialog(FWSuggestUpdateDialogFragment.class, 2000), android.R.id.button1);
            harness.waitFor(R.id.versionUpdateFragment, 2000);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void speakerThatNeverAnswersEndsInTheTimeoutDialog() throws Exception {
        harness = new AppHarness();
        StandInSpeaker silent = speaker(1);
        // The muted speaker never answers. Speaker 2 is there so the list has two rows.
        silent.setMute(true);
        speaker(2);
        harness.start();
        agree(harness);
        harness.waitFor(R.id.scanResultDevicesFragment, 5000);
        harness.run(200);
        RecyclerView rows = (RecyclerView) harness.view(R.id.recyclerView);
        assertEquals(2, rows.getChildCount());

        connect(harness, "treVolo Speaker 1");
        ProgressBarDialogFragment progress = harness.waitForDialog(ProgressBarDialogFragment.class, 1000);
        harness.run(2000);
        // The link is up after 2 s while the dialog still waits for an answer.
        assertTrue(silent.isConnected());
        // the user stops waiting: back cancels the dialog and the attempt
        progress.getDialog().onBackPressed();
        harness.run(200);
        // Cancelling drops the link as well as the dialog.
        assertFalse(silent.isConnected());
        assertTrue(PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).isEmpty());
        // the user leaves the app briefly: the cancelled attempt is not taken up again
        harness.controller.pause().resume();
        harness.run(200);
        assertTrue(PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).isEmpty());

        // tried again, the speaker keeps silent until the app gives up
        connect(harness, "treVolo Speaker 1");
        // Up to 17 s of run time for the app to give up on the silent speaker.
        ConnectTimeoutDialogFragment timeout = harness.waitForDialog(ConnectTimeoutDialogFragment.class, 17000);
        assertFalse(silent.isConnected());
        answer(timeout, android.R.id.button1);
        harness.run(200);
        assertTrue(PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).isEmpty());
        // Closing the timeout dialog stays on the speaker list.
        assertEquals(R.id.scanResultDevicesFragment, harness.destination());
        // nor is the attempt that timed out
        harness.controller.pause().resume();
        harness.run(200);
        assertTrue(PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager()).isEmpty());
    }

    @Test
    public void backLeavesTheSpeakerListAndLeavingTheAppStopsItsScan() throws Exception {
        harness = new AppHarness();
        speaker(1);
        speaker(2);
        harness.start();
        agree(harness);
        harness.waitFor(R.id.scanResultDevicesFragment, 5000);
        final List<Integer> shown = new ArrayList<>();
        harness.activity.getNavController().addOnDestinationChangedListener((controller, destination, arguments) ->
                shown.add(destination.getId()));

        // back leaves the list for scanning, which finds the two speakers again
        harness.activity.onBackPressed();
        harness.waitFor(R.id.scanResultDevicesFragment, 5000);
        // The listener records the scanning screen passed on the way back to the list.
        assertTrue(shown.contains(R.id.scanningFragment));

        // the user leaves the app while the list still scans: the scan ends with it
        harness.close();
        // The shadow adapter's LE scanner records active scans; an empty set shows closing the app
        // stopped the list's scan.
        assertTrue(shadowOf(harness.app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
    }

    private static void agree(AppHarness harness) throws InterruptedException {
        // The privacy dialog must show within 3 s; its confirm button is the agreement.
        harness.waitForDialog(PrivacySettingDialog.class, 3000);
        harness.click(R.id.btn_confirm);
    }

    /** Taps Connect on the list row showing that name. */
    private static void connect(AppHarness harness, String name) throws InterruptedException {
        // Only laid-out rows are searched, by the name in tx_device_name. A missing name fails the
        // test.
        ViewGroup rows = (ViewGroup) harness.view(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tx_device_name)).getText().toString())) {
                row.findViewById(R.id.bt_connect).performClick();
                harness.run(100);
                return;
            }
        }
        fail("no row " + name);
    }

    /** Taps an AlertDialog button (android.R.id.button1 positive, button2 negative). */
    private static void answer(DialogFragment dialog, int button) {
        // Looks the button up in the dialog's view tree and clicks it, as a tap would.
        dialog.getDialog().findViewById(button).performClick();
    }

    /** Taps the bottom bar item of that menu id, as a finger does. */
    private static void tapTab(AppHarness harness, int itemId) throws InterruptedException {
        Menu menu = harness.activity.getBottomNavigation().getMenu();
        // The bottom bar's first child holds one item view per menu item, in menu order, so menu
        // index i is the view to click.
        ViewGroup items = (ViewGroup) harness.activity.getBottomNavigation().getChildAt(0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                items.getChildAt(i).performClick();
                harness.run(100);
                return;
            }
        }
        fail("no tab " + itemId);
    }

    private static void waitUntilShown(AppHarness harness, int id, long millis) throws InterruptedException {
        // Runs the app 100 ms at a time until the view is visible or the time is up. The assert
        // then fails if it never showed.
        for (long t = 0; t < millis && harness.view(id).getVisibility() != View.VISIBLE; t += 100) {
            harness.run(100);
        }
        assertEquals(View.VISIBLE, harness.view(id).getVisibility());
    }
}
