/*
 * Shows a fixed, non-cancelable connection-timeout dialog whose single button closes it and
 * reports the press to a listener. The listener comes in through the constructor. A fragment
 * created without one, as happens when the system recreates it, dismisses itself in onCreateDialog
 * instead of building the dialog. After building, the dialog is shown early so that its message
 * text can be resized to a common dimen.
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

public class ConnectTimeoutDialogFragment extends DialogFragment {
    /**
     * The listener is only passed in through the constructor; it is the only path by which the
     * button press leaves this fragment.
     */
    private ReconnectDialogListener listener;
    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public ConnectTimeoutDialogFragment() {
    }

    public ConnectTimeoutDialogFragment(ReconnectDialogListener listener){
        this.listener = listener;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog already exists here because onCreateDialog runs first. Setting it
        // non-cancelable leaves the positive button as the only way out.
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Passing null text for the negative button keeps it hidden, so the positive button is the
        // only control.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(),R.style.AlertDialogTheme)
                .setTitle(R.string.connect_timeout_dialog_title)
                .setMessage(R.string.connect_timeout_description)
                .setNegativeButton(null, null)
                .setPositiveButton(R.string.dialog_ok_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is dismissed before the listener runs, so the listener sees
                        // it already closing.
                        dialogInterface.dismiss();
                        listener.onDialogPositiveClick(dialogInterface);
                    }
                }).create();

        // show() is called before the lookup because the message view is only created when the
        // dialog is first shown.
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));

        return dialog;
    }

    /**
     * Has a single callback, because this dialog offers a single button.
     */
    public interface ReconnectDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface);
    }
}
