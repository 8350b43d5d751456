/*
 * Shows a non-cancelable alert after the Bluetooth link is lost, offering to quit the app or to
 * reconnect. While the dialog is resumed it clears MainActivity.isShowBlueDisconnectDialog and
 * sets it again on pause, so code reading that static flag sees false only while this dialog is in
 * front. Reconnect resets the host activity's bottom tabs and their back stacks, then opens the
 * scanning screen through a global navigation action.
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.jetbrains.annotations.NotNull;

public class BluetoothDisconnectDialogFragment extends DialogFragment {


    @Override
    public void onResume()
    {
        super.onResume();
        MainActivity.isShowBlueDisconnectDialog = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MainActivity.isShowBlueDisconnectDialog = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.dialog_title_ble_disconnect)
                .setMessage(R.string.dialog_message_ble_disconnect)
                .setNegativeButton(R.string.dialog_cancel_ble_disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The analytics event is sent only when MainActivity.APP_MODE is 1; the
                        // exit below happens in every mode.
                        if(1 == MainActivity.APP_MODE)
                        {
                            MatomoUtil.sendData("tws_reconnect_home",
                                    "setting",
                                    "cancel");
                        }
                        // Ends the whole process with status 0, not just the dialog.
                        System.exit(0);
                    }
                })
                .setPositiveButton(R.string.dialog_ok_ble_disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(1 == MainActivity.APP_MODE)
                        {
                            MatomoUtil.sendData("tws_reconnect_home",
                                    "setting",
                                    "reconnect");
                        }
                        // Relies on the host being MainActivity, which exposes the bottom
                        // navigation and its NavController.
                        MainActivity activity = (MainActivity) getActivity();
                        // Each tab is selected in turn and popped back to its start destination
                        // (false keeps that destination), clearing screens opened under it;
                        // welcome is selected last so it is current when scanning opens.
                        activity.getBottomNavigation().setSelectedItemId(R.id.smartVolumeBeginFragment);
                        activity.getNavController().popBackStack(R.id.smartVolumeBeginFragment,
                                false);

                        activity.getBottomNavigation().setSelectedItemId(R.id.pairedDeviceListFragment);
                        activity.getNavController().popBackStack(R.id.pairedDeviceListFragment,
                                false);

                        activity.getBottomNavigation().setSelectedItemId(R.id.welcomeFragment);

                        NavHostFragment.findNavController(BluetoothDisconnectDialogFragment.this)
                                .navigate(R.id.action_global_scanningFragment);
                    }
                });
        // 創造出 Dialog 物件
        AlertDialog dialog = builder.create();
        // show() must come before findViewById, because the AlertDialog builds its content views
        // when first shown and the message view would be null before that.
        dialog.show();
        // The dimension is read already converted to pixels, so it is applied as COMPLEX_UNIT_PX
        // to avoid scaling it a second time.
        int dialogMessageTextSize = getResources().getDimensionPixelSize(R.dimen.sp_common_size_dialog_message);
        TextView dialogMessageTextView = dialog.findViewById(android.R.id.message);
        dialogMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTextSize);
        return dialog;
    }

}
