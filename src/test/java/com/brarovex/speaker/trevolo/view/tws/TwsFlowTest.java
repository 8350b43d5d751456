/*
 * Robolectric tests of pairing a second speaker into a TWS pair from the settings. The first test
 * connects speaker 1, asks for speaker 2 only after home is reached, pairs through openTwsScan and
 * pair, then uses TWS home and has the speakers end and re-form the pair themselves. The second
 * test makes the scan fail, then adds a speaker with old firmware, checks that the connect fails
 * and that the retry is reported to a ServerStandIn. tapConnect finds a device row by its name
 * suffix; batteryText and disconnectedCover read views inside the battery cards.
 */
package com.brarovex.speaker.trevolo.view.tws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TwsFlowTest {

    private AppHarness harness;

    /** Ends the app, so its timers don't run on into the next test. */
    @After
    public void quit() {
        harness.close();
    }

    /**
     * Pairs speaker 2 with the connected speaker 1 and uses both from TWS home: batteries, a tone
     * test on each, the reconnect link once speaker 2 is gone; the pair ending on the speakers'
     * buttons takes the app back to home, and the pair forming again on them back to TWS home.
     */
    @Test
    public void pairsASecondSpeakerAndUsesBothFromTwsHome() throws Exception {
        harness = new AppHarness();
        StandInSpeaker master = harness.speaker(1);
        // Speaker 1's battery is set before start, and speaker 2's only once it exists, so each
        // card can be matched to its speaker by value.
        master.getState().batteryLevel = 60;
        harness.start();
        harness.reachHome();
        StandInSpeaker second = harness.speaker(2);
        second.getState().batteryLevel = 40;

        openTwsScan();
        pair("Speaker 2");
        // After pairing, the test expects twsMode 0x02 on speaker 1 and 0x03 on speaker 2.
        assertEquals(0x02, master.getState().twsMode);
        assertEquals(0x03, second.getState().twsMode);
        harness.run(1000);
        // battery_left shows 40 and battery_right shows 60, so the left card belongs to speaker 2
        // and the right card to speaker 1.
        assertEquals("40", batteryText(R.id.battery_left));
        assertEquals("60", batteryText(R.id.battery_right));
        // The cover is INVISIBLE, not GONE, while speaker 2 is connected.
        assertEquals(View.INVISIBLE, disconnectedCover().getVisibility());

        harness.click(R.id.iv_tws_salver_test);
        harness.run(500);
        // The first tone test leaves twsToneTest at 1 on speaker 1 and makes the salver button
        // unclickable. After a 2000 ms wait, the master button's test sets it back to 0.
        assertEquals(1, master.getState().twsToneTest);
        assertFalse(harness.view(R.id.iv_tws_salver_test).isClickable());
        harness.run(2000);
        harness.click(R.id.iv_tws_master_test);
        harness.run(500);
        assertEquals(0, master.getState().twsToneTest);

        // Speaker 2 goes off: its card offers to reconnect, which pairs it again once it is back.
        second.switchOff();
        harness.run(1000);
        // Losing speaker 2 keeps the app on TWS home. Only the card's cover shows, and the tone
        // test button stays unclickable.
        assertEquals(R.id.twsHomeFragment, harness.destination());
        assertEquals(View.VISIBLE, disconnectedCover().getVisibility());
        assertFalse(harness.view(R.id.iv_tws_salver_test).isClickable());
        // Speaker 2 is switched on before reconnect is tapped, so the scan that follows can find
        // it.
        second.switchOn();
        disconnectedCover().findViewById(R.id.tx_reconnect).performClick();
        harness.waitFor(R.id.twsScanningFragment, 1000);
        pair("Speaker 2");
        harness.run(1000);
        assertEquals(View.INVISIBLE, disconnectedCover().getVisibility());

        // The speakers leave the pair by themselves: speaker 1 reports single mode.
        master.ungroup();
        // speaker 1 leaving the pair by itself must take the app to home within 5000 ms.
        harness.waitFor(R.id.homeFragment, 5000);

        // ... and pair again by themselves: speaker 1 reports master mode, the app goes back to TWS home.
        master.groupWith(second);
        harness.waitFor(R.id.twsHomeFragment, 5000);
        assertEquals(View.INVISIBLE, disconnectedCover().getVisibility());
    }

    /**
     * No second speaker: the scan fails; a retry finds one whose firmware is too old to pair, so the
     * connect fails; its retry (counted as a retry from the settings) scans again.
     */
    @Test
    public void noSecondSpeakerFailsTheScanAndAnOldOneFailsTheConnect() throws Exception {
        ServerStandIn server = new ServerStandIn().start();
        server.useAsAppServer();
        try {
            harness = new AppHarness();
            StandInSpeaker master = harness.speaker(1);
            harness.start();
            harness.reachHome();

            openTwsScan();
            harness.waitFor(R.id.twsScanningFailFragment, 8000);
            // The old speaker is created only after the first scan has failed, so the first scan
            // finds nothing and the retry finds it.
            StandInSpeaker old = StandInSpeaker.create(harness.app, "00:11:22:33:44:02", "Speaker 2", "1.0.7.0");
            old.switchOn();
            harness.click(R.id.btn_tws_guide);
            harness.waitFor(R.id.twsScanningFragment, 1000);
            harness.waitFor(R.id.twsDevicesListFragment, 8000);
            tapConnect("Speaker 2");
            harness.waitFor(R.id.twsConnectingFailFragment, 8000);
            // A failed connect leaves the old speaker unconnected and speaker 1 unlinked.
            assertFalse(old.isConnected());
            assertFalse(master.getState().twsLinked);
            harness.click(R.id.btn_tws_guide);
            harness.waitFor(R.id.twsScanningFragment, 1000);
            // The loop polls at most 30 times, 100 ms apart, so the analytics event has about 3 s
            // to arrive.
            for (int i = 0; i < 30 && !sent(server, "tws_reconnect_setting"); i++) {
                harness.run(100);
            }
            assertTrue(sent(server, "tws_reconnect_setting"));
            harness.waitFor(R.id.twsDevicesListFragment, 8000);
        } finally {
            server.shutdown();
        }
    }

    /** From the scan: the list, connect the named speaker, wait for the pair to form and TWS home to show. */
    private void pair(String name) throws InterruptedException {
        harness.waitFor(R.id.twsDevicesListFragment, 8000);
        tapConnect(name);
        harness.waitFor(R.id.twsConnectingFragment, 1000);
        harness.waitFor(R.id.twsHomeFragment, 20000);
    }

    private View disconnectedCover() {
        // The cover is looked up inside battery_left, which is speaker 2's card according to the
        // battery asserts.
        return harness.view(R.id.battery_left).findViewById(R.id.ly_tws_disconnected);
    }

    /** Settings (action bar) → TWS row → instruction → its button starts the scan. */
    private void openTwsScan() throws InterruptedException {
        harness.click(R.id.iv_setting);
        harness.waitFor(R.id.settingFragment, 2000);
        harness.click(R.id.cly_tws_guide);
        harness.waitFor(R.id.twsInstructionFragment, 2000);
        harness.click(R.id.btn_tws_guide);
        harness.waitFor(R.id.twsScanningFragment, 1000);
    }

    private void tapConnect(String name) throws InterruptedException {
        // Only rows the RecyclerView has laid out are searched, so the wanted row must be on
        // screen. A row matches when its name ends with the given name.
        RecyclerView list = (RecyclerView) harness.view(R.id.rcy_tws_device_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.tx_device_name)).getText().toString();
            shown.append(text).append("; ");
            if (text.endsWith(name)) {
                row.findViewById(R.id.bt_connect).performClick();
                harness.run(100);
                return;
            }
        }
        // The error lists every name seen, separated by "; ", to show what the list held.
        throw new AssertionError("no " + name + " in the list: " + shown);
    }

    private static boolean sent(ServerStandIn server, String action) {
        // Unlike tracked in SettingFlowTest, an event matches here on its e_a entry alone, with no
        // category check.
        for (Map<String, String> event : server.getAnalytics()) {
            if (action.equals(event.get("e_a"))) {
                return true;
            }
        }
        return false;
    }

    private String batteryText(int batteryViewId) {
        return ((TextView) harness.view(batteryViewId).findViewById(R.id.tx_battery_number)).getText().toString();
    }
}
