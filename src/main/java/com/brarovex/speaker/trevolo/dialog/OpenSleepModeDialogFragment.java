/*
 * Builds a confirmation alert for sleep mode. setSleepTime must be called before the dialog is
 * created, since onCreateDialog picks the message. Confirm dismisses and then calls the listener;
 * cancel only dismisses. isCanJump on MainActivity is false while this dialog is resumed. Listener
 * and time are not saved, so a recreated fragment closes itself.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.jetbrains.annotations.NotNull;

/**
 * Confirmation for opening sleep mode, with the picked sleep time (minutes) in the message when
 * one was set. Only the positive button reaches the listener; cancel just dismisses.
 */
public class OpenSleepModeDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogInterface dialog);
    }

    private NoticeDialogListener noticeDialogListener;

    /**
     * Minutes; 0, the default, or any negative value picks the message without a time.
     */
    private int sleepTime = 0;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public OpenSleepModeDialogFragment() {
    }

    public OpenSleepModeDialogFragment(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // isCanJump is false from this dialog's onResume to its onPause; both calls write the
        // shared static directly.
        MainActivity.isCanJump = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MainActivity.isCanJump = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is already non-null here, because DialogFragment creates the dialog through
        // onCreateDialog before onCreateView runs.
        getDialog().setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Example: after setSleepTime(30) the message is sleep_mode_open_time_description
        // formatted with 30; left at 0, the plain sleep_mode_open_description is used.
        String description = sleepTime > 0 ? getString(R.string.sleep_mode_open_time_description, sleepTime) : getString(R.string.sleep_mode_open_description);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.sleep_mode_open_title)
                .setMessage(description)
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_confirm_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The listener is called after dismiss and receives the dialog that is
                        // already closing.
                        noticeDialogListener.onDialogPositiveClick(dialog);
                    }
                });
        AlertDialog dialog = builder.create();
        // show() comes first so the message view exists; its size is then set in pixels from a
        // dimension resource.
        dialog.show();
        int dialogMessageTextSize = getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message);
        TextView dialogMessageTextView = dialog.findViewById(android.R.id.message);
        dialogMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTextSize);
        return dialog;
    }

}
