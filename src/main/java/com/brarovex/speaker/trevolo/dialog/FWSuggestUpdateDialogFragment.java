/*
 * Asks the user to update the speaker firmware through an AlertDialog with positive and negative
 * buttons that forward to a listener. The type value given to the constructor changes both the
 * dialog's behaviour and its buttons. When type is 2, the dialog cannot be cancelled and loses its
 * negative button. For any other type, only outside taps are blocked. While the dialog is resumed,
 * it clears the static MainActivity.isCanJump flag, and it sets the flag back on pause.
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
import com.brarovex.speaker.trevolo.view.main.MainActivity;

public class FWSuggestUpdateDialogFragment extends DialogFragment {

    private NoticeDialogListener listener;
    /**
     * Only the value 2 changes behaviour: it removes the negative button and makes the dialog
     * non-cancelable. Any other value keeps both buttons.
     */
    private int type;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Outside taps are always ignored. With type 2, the back key is also blocked, so a button
        // press is the only way to close the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        if(type==2){
            getDialog().setCancelable(false);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stays false for as long as this dialog is in the foreground, and onPause sets
        // it back to true.
        MainActivity.isCanJump = false;
    }

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public FWSuggestUpdateDialogFragment() {
    }

    public FWSuggestUpdateDialogFragment(NoticeDialogListener listener,int type) {
        this.listener = listener;
        this.type = type;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated through the no-argument constructor has no listener and a type of
        // 0, so it closes itself here.
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder =  new AlertDialog.Builder(requireContext(),R.style.AlertDialogTheme)
                .setTitle(R.string.fw_ota_dialog_title)
                .setMessage(R.string.fw_ota_dialog_description)

                .setNegativeButton(R.string.fw_ota_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each button dismisses the dialog before it calls the matching listener
                        // method.
                        dialogInterface.dismiss();
                        listener.onDialogNegativeClick(dialogInterface);
                    }
                })
                .setPositiveButton(R.string.fw_ota_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        listener.onDialogPositiveClick(dialogInterface);
                    }
                });

        // Replacing the negative button with null text hides it. With type 2, the positive button
        // is left as the only choice.
        if(type==2){
            builder.setNegativeButton(null, null);
        }
        AlertDialog dialog = builder.create();

        dialog.show();
        // The message view only exists after show(), which is why the dialog is shown before this
        // lookup.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));

        return dialog;
    }

    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface);

        public void onDialogNegativeClick(DialogInterface dialogInterface);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the flag that onResume cleared, so it is true again once the dialog leaves the
        // foreground.
        MainActivity.isCanJump = true;
    }
}
