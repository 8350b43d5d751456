/*
 * Builds the two update prompts, an optional one and a forced one. In both, the positive button
 * opens Google Play when Play services are available. Otherwise it starts
 * DownloadForegroundService with the given APK URL. The optional prompt passes its negative button
 * to the caller's listener. The forced prompt has no negative button and finishes the host
 * activity whenever it is dismissed.
 */
package com.brarovex.speaker.trevolo.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brarovex.speaker.trevolo.R;

public class OTADialogTools {

    private static final String TAG = "OTADialogTools";

    /**
     * setCancelable(false) means only the buttons can close this dialog, never the back key or an
     * outside tap.
     */
    public static void showUpdateDialog(final Activity context, final String url, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setTitle(R.string.string_update_dialog_title)
                .setMessage(R.string.string_update_dialog_message)
                .setPositiveButton(R.string.string_update_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The branch depends on Google Play services being available, not on the
                        // Play Store app being installed.
                        if (OTATools.getInstance(context).hasGooglePlay()) {
                            OTATools.getInstance(context).startGooglePlay();
                        } else {
                            DownloadForegroundService.startDownloadService(context, url);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.string_update_dialog_negative, listener);
        builder.create().show();
    }

    /**
     * No negative button is offered, so the only way out is the update action.
     */
    public static void showForceDialog(final Activity context, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setTitle(R.string.string_update_dialog_title)
                .setMessage(R.string.string_update_dialog_message)
                .setPositiveButton(R.string.string_update_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (OTATools.getInstance(context).hasGooglePlay()) {
                            OTATools.getInstance(context).startGooglePlay();
                        } else {
                            DownloadForegroundService.startDownloadService(context, url);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        context.finish();
                    }
                });
        builder.create().show();
    }
}
