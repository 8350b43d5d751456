/*
 * Confirms ungrouping two devices, names both in the message, and calls the listener only for the
 * confirm button; cancel just closes. The device names must be set before the dialog is created,
 * since onCreateDialog formats them into the message once and later changes do not reach a shown
 * dialog. A recreated instance without a listener dismisses itself.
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

import org.jetbrains.annotations.NotNull;

public class CloseTwsDialogFragment extends DialogFragment {
    /**
     * Empty by default, so an unset name shows as blank text rather than the word null.
     */
    private String firstDeviceName = "";
    private String secondDeviceName = "";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogInterface dialog);
    }

    public String getFirstDeviceName() {
        return firstDeviceName;
    }

    public void setFirstDeviceName(String firstDeviceName) {
        this.firstDeviceName = firstDeviceName;
    }

    public String getSecondDeviceName() {
        return secondDeviceName;
    }

    public void setSecondDeviceName(String secondDeviceName) {
        this.secondDeviceName = secondDeviceName;
    }

    /**
     * Not saved with the fragment, so it and the two names are lost if the system recreates the
     * dialog.
     */
    private NoticeDialogListener noticeDialogListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public CloseTwsDialogFragment() {
    }

    public CloseTwsDialogFragment(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    /**
     * Only delegates to super; unlike the sleep-mode dialog, nothing here tracks whether this
     * dialog is in front.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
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
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        // The two names fill the string's format arguments in order, first then second.
        builder.setTitle(R.string.ungroup_alert_title)
                .setMessage(getString(R.string.ungroup_alert_description, firstDeviceName, secondDeviceName))
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ungroup_alert_button_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Closed before the callback, so the listener sees a dismissed dialog.
                        noticeDialogListener.onDialogPositiveClick(dialog);
                    }
                });
        // 創造出 Dialog 物件
        AlertDialog dialog = builder.create();
        // show() precedes findViewById because the message view is built on first show; the pixel
        // dimension is applied as PX so it is not scaled twice.
        dialog.show();
        int dialogMessageTextSize = getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message);
        TextView dialogMessageTextView = dialog.findViewById(android.R.id.message);
        dialogMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTextSize);
        return dialog;
    }

}
