/*
 * Shows a firmware-update notice built from a custom layout inside a plain dialog with no title,
 * which neither the back key nor an outside tap can close. onCreateDialog prepares the bare
 * dialog, and the view returned by onCreateView becomes its content, with the text filled in from
 * a fixed string.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;

import java.util.Objects;

public class MandatoryFWUpdateDialogFragment extends DialogFragment {

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Blocks outside taps. onCreateDialog has already blocked the back key.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_dialog_mandatory_fw_update, container, false);
        TextView textView = view.findViewById(R.id.textView21);
        // The text is set in code, which replaces whatever text the layout defines for this view.
        textView.setText("音響韌體已有最新版，請更新韌\n體讓您使用音響更順利");

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        // requestWindowFeature must be called before any content is added. That holds here,
        // because DialogFragment attaches the view from onCreateView only later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


}
