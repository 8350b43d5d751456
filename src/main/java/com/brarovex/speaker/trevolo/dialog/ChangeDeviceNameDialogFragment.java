/*
 * Builds a two-button alert: keep editing only closes it, while discard closes it and pops the
 * back stack of the parent fragment's NavController. It must be shown with a parent fragment,
 * since requireParentFragment throws when there is none.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import com.brarovex.speaker.trevolo.R;

/**
 * Shown on an editing screen's child fragment manager when leaving with unsaved edits. Discard
 * leaves the editing screen (pops its NavController); keep editing only dismisses.
 */
public class ChangeDeviceNameDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.change_name_dialog_title)
                .setMessage(R.string.change_name_dialog_description)
                .setNegativeButton(R.string.change_name_dialog_keep, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.change_name_dialog_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        NavHostFragment.findNavController(requireParentFragment()).popBackStack();
                    }
                }).create();

        // show() runs here because an AlertDialog builds its views only when shown; before that,
        // findViewById would return null for the message view.
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // The size comes from a dimension resource already in pixels, hence COMPLEX_UNIT_PX;
        // passing it as sp would scale the value a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));
        return dialog;
    }
}
