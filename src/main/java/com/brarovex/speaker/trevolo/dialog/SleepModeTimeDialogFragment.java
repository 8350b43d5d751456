/*
 * Offers five sleep durations as single-choice rows and hands the chosen minute value to a
 * TimeSelectDialogListener on confirm. Tapping a row only records its index in selectedIndex;
 * nothing is sent until the positive button reads SLEEP_TIMES at that index. Cancel only dismisses
 * and tells no one.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

/**
 * Sleep time picker. The picked time is in minutes, as the speaker's sleep command
 * ("FC01" + minutes in hex) expects; confirm dismisses and then passes it to the listener.
 */
public class SleepModeTimeDialogFragment extends DialogFragment {

    /**
     * Minutes for each row in display order; selectedIndex is an index into this array.
     */
    private static final int[] SLEEP_TIMES = {15, 30, 60, 90, 120};

    private TimeSelectDialogListener listener;

    /**
     * Starts at 1, so the 30-minute row is pre-checked. It is a plain field, not saved state, so a
     * recreated fragment starts at 1 again.
     */
    private int selectedIndex = 1;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public SleepModeTimeDialogFragment() {
    }

    public SleepModeTimeDialogFragment(TimeSelectDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        String[] items = new String[SLEEP_TIMES.length];
        for (int i = 0; i < SLEEP_TIMES.length; i++) {
            // Each label is the format string filled with that row's minute count, for example 90
            // for the fourth row.
            items[i] = getString(R.string.sleep_mode_time_minutes, SLEEP_TIMES[i]);
        }
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.sleep_mode_time_title)
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // i is the row index, always inside SLEEP_TIMES because the rows were
                        // built from it.
                        selectedIndex = i;
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_confirm_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Example: tapping the fourth row set selectedIndex to 3, so the listener
                        // receives 90.
                        listener.onDialogPositiveClick(dialogInterface, SLEEP_TIMES[selectedIndex]);
                    }
                }).create();
    }

    /**
     * time is a minute count taken from SLEEP_TIMES.
     */
    public interface TimeSelectDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface, int time);
    }
}
