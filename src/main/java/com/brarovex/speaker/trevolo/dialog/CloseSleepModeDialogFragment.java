/*
 * Asks the user to confirm turning off sleep mode and reports only a confirm press to the listener
 * given at construction; cancel just closes. While the dialog is resumed it clears the static
 * MainActivity.isCanJump and sets it back to true on pause. An instance rebuilt by the system has
 * no listener and closes itself instead of showing.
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

public class CloseSleepModeDialogFragment extends DialogFragment {


    public interface CloseSleepModeNoticeDialogListener {
        void onCloseSleepModeDialogPositiveClick(DialogInterface dialog);
    }

    /**
     * Null only after the no-argument constructor; the fragment does not save it, so it is lost
     * across recreation.
     */
    private CloseSleepModeNoticeDialogListener noticeDialogListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public CloseSleepModeDialogFragment() {
    }

    public CloseSleepModeDialogFragment(CloseSleepModeNoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set on resume rather than on creation, so the flag tracks only the time the dialog is in
        // the foreground.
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
        getDialog().setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning super's plain Dialog keeps the non-null return while dismiss() tears the
        // fragment down.
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.sleep_mode_close_title)
                .setMessage(R.string.sleep_mode_close_description)
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_confirm_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed before the callback, so the listener receives an
                        // already-closed dialog.
                        dialog.dismiss();
                        noticeDialogListener.onCloseSleepModeDialogPositiveClick(dialog);
                    }
                });
        // 創造出 Dialog 物件
        AlertDialog dialog = builder.create();
        // Shown first because the message TextView exists only once the dialog is built; its size
        // is then set in pixels from the dimension.
        dialog.show();
        int dialogMessageTextSize = getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message);
        TextView dialogMessageTextView = dialog.findViewById(android.R.id.message);
        dialogMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTextSize);
        return dialog;
    }

}
