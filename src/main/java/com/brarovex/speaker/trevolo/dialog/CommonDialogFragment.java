/*
 * General two-button confirmation dialog: the caller supplies the title, message and button
 * labels, and each button reports to a NoticeDialogListener. The texts and listener come from a
 * constructor, a setNoticeDialogListener overload or the single setters, and onCreateDialog reads
 * them all once, so they must be in place before the dialog is shown. Both buttons close the
 * dialog before notifying the listener. An instance rebuilt by the system has no listener and
 * closes itself.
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
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

import org.jetbrains.annotations.NotNull;

public class CommonDialogFragment extends DialogFragment {

    /**
     * Texts that are never set stay null and reach the builder as null.
     */
    private String title;
    private String description;
    private String positiveString;
    private String negativeString;

    public interface NoticeDialogListener {
        void onDialogNegativeClick(DialogInterface dialog);

        void onDialogPositiveClick(DialogInterface dialog);
    }

    /**
     * Not saved with the fragment, so neither it nor the texts survive recreation.
     */
    private NoticeDialogListener noticeDialogListener;

    /**
     * Replaces the listener and all four texts together; the argument order puts the negative
     * label before the positive one.
     */
    public void setNoticeDialogListener(NoticeDialogListener noticeDialogListener, String title, String description, String negativeString, String positiveString) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = title;
        this.description = description;
        this.negativeString = negativeString;
        this.positiveString = positiveString;
    }

    /**
     * Resolves the resource ids at once through getString, which needs the fragment attached to a
     * context; called before attachment it throws IllegalStateException.
     */
    public void setNoticeDialogListener(NoticeDialogListener noticeDialogListener, @StringRes int title, @StringRes int description, @StringRes int negativeString, @StringRes int positiveString) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = getString(title);
        this.description = getString(description);
        this.negativeString = getString(negativeString);
        this.positiveString = getString(positiveString);
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNegativeString(String negativeString) {
        this.negativeString = negativeString;
    }

    public void setPositiveString(String positiveString) {
        this.positiveString = positiveString;
    }

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public CommonDialogFragment() {
    }

    public CommonDialogFragment(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    /**
     * Full setup in one step, with the same argument order as the String setNoticeDialogListener:
     * negative label before positive.
     */
    public CommonDialogFragment(NoticeDialogListener noticeDialogListener, String title, String description, String negativeString, String positiveString) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = title;
        this.description = description;
        this.negativeString = negativeString;
        this.positiveString = positiveString;
    }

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
        // Without a listener no button could report, so the fragment dismisses itself and returns
        // super's plain Dialog to keep the non-null return.
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(title)
                .setMessage(description)
                .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed first, so the dialog handed to the listener is already closed.
                        dialog.dismiss();
                        noticeDialogListener.onDialogNegativeClick(dialog);
                    }
                })
                .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        noticeDialogListener.onDialogPositiveClick(dialog);
                    }
                });
        // 創造出 Dialog 物件
        AlertDialog dialog = builder.create();
        // Must be shown before findViewById: the message TextView is created on first show, and
        // its size is then set in pixels from the dimension.
        dialog.show();
        int dialogMessageTextSize = getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message);
        TextView dialogMessageTextView = dialog.findViewById(android.R.id.message);
        dialogMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTextSize);
        return dialog;
    }

}
