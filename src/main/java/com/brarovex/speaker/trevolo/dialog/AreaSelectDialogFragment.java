/*
 * Builds a titled list dialog of regions. A row's index selects the region code at the same
 * position in AREAS, and the click opens a browser view intent for that region's page before
 * closing the dialog. Cancel only closes it.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.ota.OTATools;

/**
 * Region list for the firmware-update guide. Picking a region opens that region's web page in the
 * browser: server base + "/fw/" + region code.
 */
public class AreaSelectDialogFragment extends DialogFragment {

    /**
     * Region codes in the order of R.array.area_select_items.
     */
    private static final String[] AREAS = {"tw", "cn", "jp", "global"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setItems gives a plain list with no selection state, so a tap acts at once.
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.area_select_title)
                .setItems(R.array.area_select_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Example: tapping the second row (index 1) gives server base + "/fw/cn".
                        // The list resource and AREAS must keep the same length and order, or a
                        // row opens the wrong region.
                        String url = OTATools.getServerBase() + "/fw/" + AREAS[i];
                        requireActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
    }
}
