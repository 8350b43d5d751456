package com.brarovex.speaker.trevolo.view.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.standin.PhoneLauncher;
import com.brarovex.speaker.standin.SpeakerState;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dao.AppDatabase;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dao.BQItemDao;
import com.brarovex.speaker.trevolo.dialog.BQTableSelectDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogNoNegativeFragment;
import com.brarovex.speaker.trevolo.dialog.HearingModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.SetNameDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hearing test and personal sound modes, from home against the stand-in speaker: the test saved
 * and applied as a mode, the noise check failing and retried, the speaker refusing a test, a sixth
 * mode replacing a chosen one, and applying, renaming and deleting modes in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class HearingModeFlowTest {

    /**
     * The tone screen's two answer buttons; answer(NO, YES) clicks them in that order, each only
     * once it is enabled.
     */
    private static final int NO = R.id.btn_hearing_no;
    private static final int YES = R.id.btn_hearing_yes;

    private AppHarness harness;

    @After
    public void leaveTheApp() {
        harness.close();
    }

    @Test
    public void testFromHomeIsSavedAndAppliedAsMusicMode() throws Exception {
        harness = new AppHarness();
        StandInSpeaker speaker = harness.speaker(1);
        SpeakerState state = speaker.getState();
        // Noise 80 makes the first check fail; it is lowered to 40 before the retry.
        state.ambientNoise = 80;
        harness.start();
        harness.reachHome();

        // First use: home asks for the hearing test.
        harness.answer(dialog("gohearingTestDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        harness.waitFor(R.id.hearingBeginningFragment, 3000);
        harness.click(R.id.btn_start_detect);
        // The room is too noisy: the check fails; quiet now, the retry passes.
        harness.waitFor(R.id.hearingDetectingFailFragment, 6000);
        state.ambientNoise = 40;
        harness.click(R.id.btn_retry_detect);
        harness.waitFor(R.id.hearingDetectSuccessFragment, 6000);

        // Practice plays a tone; skipping it ends the speaker's test mode.
        harness.click(R.id.btn_start_test);
        harness.waitFor(R.id.hearingPratcticePlayFragment, 2000);
        assertTrue(state.tonePlaying);
        // The practice tone plays at level 10, above the levels the real test reaches.
        assertEquals(10, state.toneLevel);
        harness.click(R.id.btn_skip_practice);
        harness.waitFor(R.id.hearingDetectSuccessFragment, 2000);
        // A listenTestStatus of 0 means the speaker left test mode; during the test it reads 1.
        assertEquals(0, state.listenTestStatus);

        harness.click(R.id.btn_start_create);
        // Item 0 makes this a type 0 mode, which modes(0) reads back at the end.
        chooseMode(0);
        harness.waitFor(R.id.hearingTestPlayingFragment, 2000);
        assertEquals(1, state.listenTestStatus);
        // This run takes seven answer pairs: two here, one more, then four in the loop. The other
        // test answers no then yes every time and needs six.
        answer(NO, YES);
        answer(YES, YES);
        assertEquals(1, state.toneStep);
        assertEquals(6, state.toneLevel);
        answer(NO, YES);
        for (int step = 3; step <= 6; step++) {
            answer(NO, YES);
        }
        harness.waitFor(R.id.hearingTestResultFragment, 2000);
        // Once the last answer is in, the speaker is out of test mode before the result screen can
        // be saved.
        assertEquals(0, state.listenTestStatus);

        harness.click(R.id.btn_save);
        name(harness.waitForDialog(SetNameDialogFragment.class, 3000), "Living room");
        // Applying the new mode marks its row applied and switches on eq slot 0 on the speaker.
        harness.answer(dialog("applyBQItemDialog"), DialogInterface.BUTTON_POSITIVE);
        harness.waitFor(R.id.homeFragment, 5000);

        // The stored table and the speaker's eq bytes match pair by pair; "ff" is -1 as a Java
        // byte.
        assertEquals(Arrays.asList("Living room applied 01ff01010101"), modes(0));
        assertTrue(state.eqOn[0]);
        assertArrayEquals(new byte[]{1, -1, 1, 1, 1, 1}, state.eqTable[0]);
    }

    @Test
    public void sixthModeReplacesAChosenOneAndTheListAppliesRenamesAndDeletes() throws Exception {
        harness = new AppHarness();
        StandInSpeaker speaker = harness.speaker(1);
        SpeakerState state = speaker.getState();
        // The speaker refuses the first hearing test, which produces the one-button dialog
        // answered below.
        state.listenTestAllowed = false;
        // Five voice modes, with only Voice 1 applied, fill the list, so saving a sixth has to
        // replace one.
        store("Voice 1", true, "030303030303");
        for (int i = 2; i <= 5; i++) {
            store("Voice " + i, false, "000000000000");
        }
        harness.start();
        harness.reachHome();
        // Declining the hearing test prompt leaves home free to send the applied mode.
        harness.answer(dialog("gohearingTestDialogFragment"), DialogInterface.BUTTON_NEGATIVE);
        // Home sends the applied voice mode to the speaker.
        harness.run(500);
        assertTrue(state.eqOn[1]);
        // Voice modes go to eq slot 1, music modes to slot 0.
        assertArrayEquals(new byte[]{3, 3, 3, 3, 3, 3}, state.eqTable[1]);

        // A new mode from the list; the speaker first refuses the test.
        harness.click(R.id.iv_hearing_test);
        harness.waitFor(R.id.hearingModeListFragment, 2000);
        harness.click(R.id.btn_create_bq);
        harness.waitFor(R.id.hearingBeginningFragment, 2000);
        harness.click(R.id.btn_start_detect);
        harness.waitFor(R.id.hearingDetectSuccessFragment, 6000);
        harness.click(R.id.btn_start_create);
        chooseMode(1);
        harness.waitFor(R.id.hearingTestPlayingFragment, 2000);
        // The refusal's only button returns to the detect-success screen, from where the same
        // route is tried again.
        harness.answer(harness.waitForDialog(CommonDialogNoNegativeFragment.class, 2000), DialogInterface.BUTTON_POSITIVE);
        harness.waitFor(R.id.hearingDetectSuccessFragment, 2000);

        state.listenTestAllowed = true;
        harness.click(R.id.btn_start_create);
        chooseMode(1);
        harness.waitFor(R.id.hearingTestPlayingFragment, 2000);
        // listenTestMode follows the item chosen in the mode dialog.
        assertEquals(1, state.listenTestMode);
        for (int step = 1; step <= 6; step++) {
            answer(NO, YES);
        }
        harness.waitFor(R.id.hearingTestResultFragment, 2000);

        // Five voice modes stored: the user picks one to replace.
        harness.click(R.id.btn_save);
        // Confirming the full-list warning opens the picker for the row to replace.
        harness.answer(dialog("fullFiveDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        BQTableSelectDialogFragment select = harness.waitForDialog(BQTableSelectDialogFragment.class, 2000);
        // row() searches the picker's own window, whose RecyclerView uses the same tx_bqName rows
        // as the list screen.
        row(select.getDialog().getWindow().getDecorView(), "Voice 3").performClick();
        // Lets the click post the delete confirmation before dialog() looks for it.
        harness.run(200);
        harness.answer(dialog("deleteDialog"), DialogInterface.BUTTON_POSITIVE);
        name(harness.waitForDialog(SetNameDialogFragment.class, 3000), "Voice 6");
        // Declining to apply stores Voice 6 unapplied, so Voice 1 stays applied. Voice 3 is gone
        // and Voice 6, the newest id, comes last with the 010101010101 table from six no-then-yes
        // answers.
        harness.answer(dialog("applyBQItemDialog"), DialogInterface.BUTTON_NEGATIVE);
        harness.waitFor(R.id.homeFragment, 5000);
        assertEquals(Arrays.asList("Voice 1 applied 030303030303", "Voice 2 000000000000", "Voice 4 000000000000",
                "Voice 5 000000000000", "Voice 6 010101010101"), modes(1));

        // Checking a mode applies it and unchecks the other; unchecking takes it off the speaker.
        harness.click(R.id.iv_hearing_test);
        harness.waitFor(R.id.hearingModeListFragment, 2000);
        // Lets the list bind its rows; checkbox() only finds rows that are laid out.
        harness.run(500);
        checkbox("Voice 6").performClick();
        harness.run(1000);
        assertTrue(state.eqOn[1]);
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1}, state.eqTable[1]);
        assertTrue(checkbox("Voice 6").isChecked());
        assertFalse(checkbox("Voice 1").isChecked());
        // A second click on the applied mode turns eq slot 1 off. After this, no voice mode is
        // applied, which the final list shows for Voice 1.
        checkbox("Voice 6").performClick();
        harness.run(1000);
        assertFalse(state.eqOn[1]);
        assertFalse(checkbox("Voice 6").isChecked());

        // Rename through the arrow, then delete.
        row(harness.activity.findViewById(R.id.rcy_voice), "Voice 2").findViewById(R.id.iv_next).performClick();
        harness.waitFor(R.id.modifyBqIemFragment, 2000);
        // Lets the editor fill in its name field before the test overwrites it.
        harness.run(300);
        ((EditText) harness.view(R.id.tx_bqItemName)).setText("Kitchen");
        harness.click(R.id.bt_save);
        harness.run(500);
        // Back goes through the dispatcher, as the system back key does, so the screen's own back
        // handling runs.
        harness.activity.getOnBackPressedDispatcher().onBackPressed();
        harness.waitFor(R.id.hearingModeListFragment, 2000);
        harness.run(500);
        row(harness.activity.findViewById(R.id.rcy_voice), "Kitchen").findViewById(R.id.iv_next).performClick();
        harness.waitFor(R.id.modifyBqIemFragment, 2000);
        harness.run(300);
        harness.click(R.id.bt_delete);
        harness.answer(dialog("delCommonDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        harness.waitFor(R.id.hearingModeListFragment, 2000);
        harness.run(500);
        // Kitchen, the renamed Voice 2, is deleted. Voice 1 has lost "applied" because checking
        // Voice 6 unchecked it and Voice 6 was then unchecked too.
        assertEquals(Arrays.asList("Voice 1 030303030303", "Voice 4 000000000000", "Voice 5 000000000000",
                "Voice 6 010101010101"), modes(1));
    }

    /** Waits for the tone's buttons to come on, then answers; the main looper's clock runs ahead. */
    private void answer(int... buttons) throws InterruptedException {
        // For each button, up to 50 rounds of moving the looper clock 100 ms, about 5 s of app
        // time. The short real sleep gives work on other threads time to post back, and the assert
        // fails if the button is still off.
        for (int id : buttons) {
            for (int t = 0; !harness.view(id).isEnabled() && t < 50; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
            assertTrue(harness.view(id).isEnabled());
            harness.click(id);
        }
    }

    private void chooseMode(int mode) throws InterruptedException {
        HearingModeDialogFragment dialog = harness.waitForDialog(HearingModeDialogFragment.class, 2000);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Uses the child at the item's index, so this needs the list unscrolled, with child index
        // equal to position.
        list.performItemClick(list.getChildAt(mode), mode, mode);
        harness.run(200);
    }

    private void name(SetNameDialogFragment dialog, String name) throws InterruptedException {
        // Types the name into the first EditText of the dialog's window, then confirms.
        find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText(name);
        harness.answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view of that type in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children: returns the first match, or null when no view of
        // that type is in the tree.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private DialogFragment dialog(String tag) throws InterruptedException {
        // Polls every 100 ms of run time, up to 5 s, for a dialog fragment with this tag whose
        // dialog is both created and showing.
        for (int t = 0; t < 5000; t += 100) {
            for (DialogFragment dialog : PhoneLauncher.dialogs(harness.activity.getSupportFragmentManager())) {
                if (tag.equals(dialog.getTag()) && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                    return dialog;
                }
            }
            harness.run(100);
        }
        // fail throws, so the null below is never returned.
        fail("no dialog " + tag + "; the app shows " + PhoneLauncher.describe(harness.activity));
        return null;
    }

    /** The list row (or select-dialog row) that shows the name. */
    private static View row(View root, String name) {
        // Only laid-out children are checked, and every row must carry tx_bqName. A name that is
        // missing fails the test.
        RecyclerView list = find(root, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tx_bqName);
            if (name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + name);
        return null;
    }

    private CheckBox checkbox(String name) {
        // The row's checkbox in the voice list on the current screen.
        return row(harness.activity.findViewById(R.id.rcy_voice), name).findViewById(R.id.checkbox);
    }

    /** A voice mode saved before the app starts (the database outlives the app). */
    private void store(final String name, final boolean applied, final String table) throws InterruptedException {
        // The insert runs on its own thread, which is then joined, because Room by default rejects
        // database work on the main thread. The join also makes sure the row exists before the app
        // starts.
        final BQItemDao dao = AppDatabase.getInstance(harness.app).getBQItemDao();
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                BQItem item = new BQItem();
                item.setType(1);
                item.setName(name);
                item.setApply(applied);
                item.setTable(table);
                dao.insertSynchronizedOne(item);
            }
        });
        writer.start();
        writer.join();
    }

    /** The stored modes of a type, in id order, as "name [applied] table". */
    private List<String> modes(int type) {
        List<String> modes = new ArrayList<>();
        // The name `table` is in backquotes because TABLE is an SQL keyword. Ordering by id keeps
        // insertion order.
        Cursor cursor = AppDatabase.getInstance(harness.app).getOpenHelper().getReadableDatabase()
                .query("SELECT name, isApply, `table` FROM bqItem WHERE type = ? ORDER BY id", new Object[]{type});
        while (cursor.moveToNext()) {
            // An isApply of 1 adds " applied ", as in "Voice 1 applied 030303030303"; otherwise
            // there is one space between name and table.
            modes.add(cursor.getString(0) + (cursor.getInt(1) == 1 ? " applied " : " ") + cursor.getString(2));
        }
        cursor.close();
        return modes;
    }
}
