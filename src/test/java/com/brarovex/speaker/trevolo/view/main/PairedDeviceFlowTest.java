package com.brarovex.speaker.trevolo.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.standin.SpeakerState;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.ChangeDeviceNameDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairedDeviceFlowTest {

    private AppHarness harness;

    @After
    public void leaveTheApp() {
        harness.close();
    }

    /**
     * The second phone's address; the speaker's favouriteMac is compared against it.
     */
    private static final String LAPTOP = "3C2EF0123456";

    @Test
    public void favouriteAndRenameReachTheSpeakerAndUnsavedEditsAskFirst() throws Exception {
        harness = new AppHarness();
        SpeakerState speaker = harness.speaker(1).getState();
        speaker.pairedPhones.add(new SpeakerState.PairedPhone(LAPTOP, "Laptop"));
        harness.start();
        harness.reachHome();
        // "Later" on the first-use hearing test prompt.
        ((AlertDialog) harness.waitForDialog(CommonDialogFragment.class, 2000).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        harness.click(R.id.pairedDeviceListFragment);
        harness.waitFor(R.id.pairedDeviceListFragment, 2000);
        // Lets the list bind, since row() needs the view holder at position 0.
        harness.run(500);
        // The favourite phone heads the list, the others follow.
        assertEquals("Test Phone", header(harness).getText().toString());
        assertEquals("Laptop", ((TextView) row(harness, R.id.tx_paired_device_name)).getText().toString());

        // The star of another phone makes it the favourite on the speaker.
        row(harness, R.id.iv_favorite).performClick();
        harness.run(500);
        assertEquals(LAPTOP, speaker.favouriteMac);
        assertEquals("Laptop", header(harness).getText().toString());
        assertEquals("Test Phone", ((TextView) row(harness, R.id.tx_paired_device_name)).getText().toString());

        // The arrow opens the editor; save is on only for a changed, non-empty name.
        harness.click(R.id.iv_next);
        harness.waitFor(R.id.editDeviceFragment, 2000);
        EditText name = (EditText) harness.view(R.id.tx_btdeviceName);
        View save = harness.view(R.id.bt_save);
        assertEquals("Laptop", name.getText().toString());
        // The name field starts at "Laptop". Both empty text and the unchanged name keep save off.
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("Laptop");
        assertFalse(save.isEnabled());
        name.setText("Work Laptop");
        assertTrue(save.isEnabled());
        harness.click(R.id.bt_save);
        harness.run(500);
        assertEquals("Work Laptop", speaker.findPhone(LAPTOP).name);
        // After a save, the saved name is the new baseline, so save turns off again.
        assertFalse(save.isEnabled());

        // Leaving with an unsaved name asks first: keep stays, discard leaves without renaming.
        name.setText("Other");
        harness.click(R.id.iv_back);
        AlertDialog ask = (AlertDialog) harness.waitForDialog(ChangeDeviceNameDialogFragment.class, 2000).getDialog();
        // Negative keeps the editor open with the unsaved text.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        harness.run(300);
        assertEquals(R.id.editDeviceFragment, harness.destination());
        harness.click(R.id.iv_back);
        ask = (AlertDialog) harness.waitForDialog(ChangeDeviceNameDialogFragment.class, 2000).getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.waitFor(R.id.pairedDeviceListFragment, 2000);
        harness.run(500);
        // Discarding left the speaker's name as last saved.
        assertEquals("Work Laptop", speaker.findPhone(LAPTOP).name);
        assertEquals("Work Laptop", header(harness).getText().toString());

        // The favourite's own star clears the favourite on the speaker.
        harness.click(R.id.iv_favorite);
        harness.run(500);
        assertNull(speaker.favouriteMac);
        // With no favourite, the header is hidden and tx_btdeviceName is visible.
        assertEquals(View.VISIBLE, harness.view(R.id.tx_btdeviceName).getVisibility());
        assertEquals(View.INVISIBLE, header(harness).getVisibility());
    }

    private static TextView header(AppHarness harness) {
        // harness.view finds this id in the header. row() looks up the same id inside a list row.
        return (TextView) harness.view(R.id.tx_paired_device_name);
    }

    /** A view of the first row of the other phones. */
    private static View row(AppHarness harness, int id) {
        RecyclerView list = (RecyclerView) harness.view(R.id.rv_btPairedDevice);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // run the looper first.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }
}
