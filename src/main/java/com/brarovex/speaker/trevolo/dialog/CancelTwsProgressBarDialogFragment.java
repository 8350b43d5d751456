/*
 * Non-cancelable progress dialog with a transparent, untitled window whose content comes from
 * fragment_dialog_progressbar, with its title set to the ungroup button text.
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

public class CancelTwsProgressBarDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogDismiss(DialogInterface dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This blocks only outside touches. Back press is blocked by the fragment's
        // setCancelable(false) in onCreateDialog.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        // attachToRoot is false because the DialogFragment adds the returned view to the dialog
        // window itself.
        View view = inflater.inflate(R.layout.fragment_dialog_progressbar, container, false);
        TextView textTitle = view.findViewById(R.id.tx_title);
        textTitle.setText(R.string.ungroup_alert_button_title);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base Dialog is created first so its window can be styled before onCreateView
        // supplies the content.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        setCancelable(false);
        // Transparent so only the inflated layout draws, without the default window frame around
        // it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //由於 requestFeature 必須在加入內容之前去呼叫：）
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
