/*
 * Asks the user for a name with an EditText inside an AlertDialog and hands the entered text to a
 * listener when the user confirms. onCreateDialog builds the field, shows the dialog and then
 * sizes the field's text. getDimensionFromAttribute supplies the field's side padding from the
 * theme. getResultString trims a string to the longest prefix that fits a 30-byte UTF-8 limit. A
 * fragment without a listener, as when it is recreated by the system, dismisses itself.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

import java.nio.charset.StandardCharsets;

public class SetNameDialogFragment extends DialogFragment {

    private static final String TAG = SetNameDialogFragment.class.getSimpleName();
    private NoticeDialogListener noticeDialogListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public SetNameDialogFragment() {
    }

    public SetNameDialogFragment(NoticeDialogListener noticeDialogListener){
        this.noticeDialogListener = noticeDialogListener;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        // The field is created in code and captured by the positive button's handler, which reads
        // its text when the button is pressed.
        EditText input = new EditText(getContext());
        // The theme's dialogPreferredPadding is used on the left and right only, so the field
        // lines up with the title. If the attribute cannot be resolved, the padding falls back to
        // 0.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(),R.style.AlertDialogTheme)
                .setView(input,getDimensionFromAttribute(R.attr.dialogPreferredPadding),0,getDimensionFromAttribute(R.attr.dialogPreferredPadding),0)
                .setTitle(R.string.hearingTestResultSaveNameAlertTitle)
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        noticeDialogListener.onDialogNegativeClick(dialogInterface);
                    }
                })
                .setPositiveButton(R.string.button_confirm_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The raw text is passed on untrimmed; nothing in this class applies the
                        // byte limit to it.
                        noticeDialogListener.onDialogPositiveClick(dialogInterface, input.getText().toString());
                    }
                }).create();

        dialog.show();
        // No message is set, so AppCompat removes android.R.id.message; the size goes to the name field.
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));
        return dialog;
    }




    /**
     * Resolves a theme attribute to a pixel size. For example, a 24dp value at density 2.0 returns
     * 48.
     */
    public int getDimensionFromAttribute(int attr) {
        TypedValue typedValue = new TypedValue();

        if (
                getContext().getTheme().resolveAttribute(attr, typedValue, true)
        ) {
            // complexToDimensionPixelSize rounds the value, so a non-zero dimension never comes
            // out as 0 px.
            return TypedValue.complexToDimensionPixelSize(
                typedValue.data,
                    getContext().getResources().getDisplayMetrics()
            );
        }else {
            // An attribute the theme does not define gives 0 instead of an exception.
            return 0;
        }
    }

    // Longest prefix whose UTF-8 encoding fits in 30 bytes
    public String getResultString(String string) {
        // The limit is counted in UTF-8 bytes, not characters.
        int totalLength = 30;
        int beginIndex = 0;
        int endIndex = string.length();

        // The loop tries ever shorter prefixes, starting from the whole string. For example, 12
        // characters that take 3 bytes each make 36 bytes, so the loop stops at 10 characters,
        // which is exactly 30 bytes. An empty string skips the loop and returns null, and a null
        // argument throws on length().
        for(int i = endIndex; i > beginIndex; i--) {
            String currentString = string.substring(beginIndex, i);
            int bytesLength = currentString.getBytes(StandardCharsets.UTF_8).length;
            int subTotalLength = totalLength - bytesLength;
            if(subTotalLength >= 0) {
                return currentString;
            }
        }
        // This point is only reached when the string is empty, because a single character encodes
        // to at most 4 bytes.
        return null;
    }

    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface,String setName);

        public void onDialogNegativeClick(DialogInterface dialogInterface);
    }
}
