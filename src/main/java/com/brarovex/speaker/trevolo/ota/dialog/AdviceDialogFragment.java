/*
 * Builds the update prompt as an AlertDialog in onCreateDialog and makes it non-cancelable in
 * onCreateView, which runs afterwards. The positive button starts the Play Store or a foreground
 * download of url through OTATools and DownloadForegroundService, dismisses, and then notifies the
 * listener; the negative button dismisses and notifies. type only decides whether the negative
 * button is kept. A recreated fragment has no listener and dismisses itself.
 */
package com.brarovex.speaker.trevolo.ota.dialog;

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
import com.brarovex.speaker.trevolo.ota.DownloadForegroundService;
import com.brarovex.speaker.trevolo.ota.OTATools;

/**
 * App update prompt. Update opens the Play Store when Play services are present, otherwise it
 * downloads the APK from url, then tells the listener. Type 1 also offers "later"; type 2
 * (forced) has no negative button. Neither can be cancelled by back or an outside tap.
 */
public class AdviceDialogFragment extends DialogFragment {

    /**
     * Null only after recreation through the no-argument constructor.
     */
    private NoticeDialogListener listener;
    /**
     * 2 removes the negative button; any other value keeps it.
     */
    private int type;
    /**
     * Used only when Play services are missing and the APK is downloaded directly.
     */
    private String url;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public AdviceDialogFragment() {
    }

    public AdviceDialogFragment(NoticeDialogListener listener, int type, String url) {
        this.listener = listener;
        this.type = type;
        this.url = url;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs after onCreateDialog, so getDialog already returns the built dialog here.
        getDialog().setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.string_update_dialog_title)
                .setMessage(R.string.string_update_dialog_message)
                .setNegativeButton(R.string.string_update_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        listener.onDialogNegativeClick(dialogInterface);
                    }
                })
                .setPositiveButton(R.string.string_update_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Looked up on each click with the current context rather than kept in a
                        // field.
                        OTATools otaTools = OTATools.getInstance(requireContext());
                        if (otaTools.hasGooglePlay()) {
                            otaTools.startGooglePlay();
                        } else {
                            DownloadForegroundService.startDownloadService(requireContext(), url);
                        }
                        // Dismissed only after the store or download has been started, and the
                        // listener is told last.
                        dialogInterface.dismiss();
                        listener.onDialogPositiveClick(dialogInterface);
                    }
                });

        if (type == 2) {
            // Null text removes the negative button set above, so a forced update offers only the
            // positive button.
            builder.setNegativeButton(null, null);
        }
        AlertDialog dialog = builder.create();

        // The message view exists only once the dialog's content has been installed on show, so
        // show comes before the lookup below.
        dialog.show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so the size is not
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message));

        return dialog;
    }

    /**
     * Positive is called after the update has been started, negative after the user picks later; a
     * type 2 dialog never calls negative.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogInterface dialogInterface);

        public void onDialogNegativeClick(DialogInterface dialogInterface);
    }
}
