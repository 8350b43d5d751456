/*
 * Builds a dialog with a title, a message and one positive button, using text that callers place
 * in the fields through a constructor or the setters before the dialog is created. onCreateDialog
 * reads those fields only once, so a setter called after that point does not change the dialog on
 * screen. onCreateView then makes the dialog non-cancelable, so the positive button is the only
 * way to close it. A press dismisses the dialog and then calls the listener's positive callback.
 * If no listener was given, the fragment dismisses itself instead of building the dialog.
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

public class CommonDialogNoNegativeFragment extends DialogFragment {

    /**
     * Title, message and button labels are only read when the dialog is built, so they must be set
     * before the fragment is shown.
     */
    private String description;
    private String negativeString;
    private String positiveString;
    private String title;
    private NoticeDialogListener noticeDialogListener;

    public void setNoticeDialogListener(NoticeDialogListener noticeDialogListener, String title, String description, String negativeString, String positiveString) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = title;
        this.description = description;
        this.negativeString = negativeString;
        this.positiveString = positiveString;
    }
    /**
     * Resolves every id through getString at call time. That needs the fragment to be attached to
     * a context, so calling this on a new, unattached instance throws IllegalStateException.
     */
    public void setNoticeDialogListener(NoticeDialogListener noticeDialogListener, int titleId, int descriptionId, int negativeStringId, int positiveStringId) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = getString(titleId);
        this.description = getString(descriptionId);
        this.negativeString = getString(negativeStringId);
        this.positiveString = getString(positiveStringId);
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
    public CommonDialogNoNegativeFragment() {
    }

    public CommonDialogNoNegativeFragment(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }


    public CommonDialogNoNegativeFragment(NoticeDialogListener noticeDialogListener, String title, String description, String negativeString, String positiveString) {
        this.noticeDialogListener = noticeDialogListener;
        this.title = title;
        this.description = description;
        this.negativeString = negativeString;
        this.positiveString = positiveString;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // DialogFragment has already built the dialog through onCreateDialog before onCreateView
        // runs, so getDialog() returns it here. Making it non-cancelable stops both the back key
        // and outside taps from closing it.
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        // Fragment's default onCreateView returns null, so the AlertDialog keeps its own built-in
        // layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The method must still return a Dialog because of @NonNull, so the plain base dialog is
        // handed back while the dismiss takes effect.
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // A null positiveString leaves the dialog with no button at all, because AlertDialog hides
        // any button whose text is empty.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(),R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(description)
                .setNegativeButton(null, null)
                .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is dismissed before the callback runs, so a listener that
                        // opens another dialog does not stack it on top of this one.
                        dialogInterface.dismiss();
                        noticeDialogListener.onDialogPositiveClick(dialogInterface);
                    }
                })
                .create();

        // AlertDialog only installs its content views when it is first shown. Calling show() here
        // makes android.R.id.message exist; without it, the lookup on the next line would return
        // null.
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // getDimensionPixelSize already converts the dimen to pixels, so the size is applied in px
        // to avoid scaling it twice. For example, 16sp at a font scale density of 2.0 gives 32 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));
        return dialog;
    }

    /**
     * Only onDialogPositiveClick is called from this class.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface);

        public void onDialogNegativeClick(DialogInterface dialogInterface);
    }
}
