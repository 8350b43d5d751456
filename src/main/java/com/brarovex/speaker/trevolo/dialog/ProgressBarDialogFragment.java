/*
 * Shows a spinner dialog with a "connecting" caption over a transparent, title-less window, and
 * reports a user cancel to the NoticeDialogListener given at construction. In the DialogFragment
 * lifecycle onCreateDialog runs before onCreateView, so the window is styled and the listener
 * checked before the layout is inflated. A fragment rebuilt without a listener dismisses itself in
 * onCreateDialog, so it is not left showing without one.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

import java.util.Objects;

/**
 * Connecting spinner with a transparent window and no title bar. Back cancels it; only that user
 * cancel reaches the listener, a dismiss by the screen does not.
 */
public class ProgressBarDialogFragment extends DialogFragment {

    /**
     * Receives the dialog that was cancelled; the subclass's listener type extends this one so
     * both can share the same field.
     */
    public interface NoticeDialogListener {
        void onDialogDismiss(DialogInterface dialog);
    }

    /**
     * Null only after the no-argument constructor; onCreateDialog tests it before building
     * anything.
     */
    private NoticeDialogListener noticeDialogListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public ProgressBarDialogFragment() {
    }

    public ProgressBarDialogFragment(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Outside touches are ignored; back still cancels.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        // attachToRoot is false because DialogFragment puts the returned view into the dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_dialog_progressbar, container, false);
        TextView textTitle = view.findViewById(R.id.tx_title);
        // The no-text subclass reuses this same layout and hides this TextView instead of
        // inflating another one.
        textTitle.setText(R.string.progress_dialog_connecting);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent background lets only the layout's own drawing show, without the default
        // dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A window feature must be requested before content is set, and the content view is only
        // added after onCreateDialog returns, so this is in time.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // super runs first so the fragment's own cancel handling is done before the listener
        // reacts.
        super.onCancel(dialog);
        noticeDialogListener.onDialogDismiss(dialog);
    }
}
