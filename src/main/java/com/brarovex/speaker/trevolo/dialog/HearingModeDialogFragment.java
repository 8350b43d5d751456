/*
 * Shows a two-row list, music then voice, and reports the tapped row's index to the listener after
 * dismissing; cancel only dismisses. The listener comes only from the constructor and is not
 * saved, so a recreated fragment has none and closes itself at once.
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
 * Asks which kind of hearing profile to create. Tapping a row dismisses the dialog and passes
 * 0 for music or 1 for voice to the listener.
 */
public class HearingModeDialogFragment extends DialogFragment {

    private HearingModeDialogModeListener listener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public HearingModeDialogFragment() {
    }

    public HearingModeDialogFragment(HearingModeDialogModeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismissing and returning the default Dialog keeps the result non-null while the
        // listener-less fragment goes away.
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The row index is the mode value: 0 music, 1 voice.
        String[] items = {getString(R.string.hearingTestActionSheetMusicTitle), getString(R.string.hearingTestActionSheetVoiceTitle)};
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.hearing_mode_dialog_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Example: tapping the voice row passes 1. The items must stay in the
                        // order music, voice, or callers receive the wrong mode.
                        listener.onHearingModeSelected(i);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
    }

    /**
     * value is 0 or 1, the index of the tapped row.
     */
    public interface HearingModeDialogModeListener {
        void onHearingModeSelected(int value);
    }
}
