/*
 * Shows the app version and the current speaker's MCU boot, MCU firmware, Bluetooth firmware and
 * voice-command IC versions. It also shows an entry to the firmware update screen only while an
 * update is pending.
 */
package com.brarovex.speaker.trevolo.view.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.blankj.utilcode.utils.AppUtils;
import com.brarovex.speaker.ble.bean.TreDeviceInfo;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class VersionCodeFragment extends BaseFragment {
    private Speaker mSpeaker;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speaker is fetched once at creation, so the versions shown are those of the speaker
        // current at that moment.
        mSpeaker = SpeakerManager.getInstance().getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_version_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MatomoUtil.sendData("about", "setting");
        View tx_fw_update = view.findViewById(R.id.tx_fw_update);
        tx_fw_update.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_versionCodeFragment_to_versionUpdateFragment));
        // The update link is visible only when the Speaker's OTA update type is
        // HAS_REQUEST_ADVICE_UPDATE or HAS_REQUEST_FORCE_UPDATE; it is hidden for any other value.
        if(mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_ADVICE_UPDATE || mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_FORCE_UPDATE){
            view.findViewById(R.id.tx_fw_update).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tx_fw_update).setVisibility(View.GONE);
        }

        // Called after super.onViewCreated, so getView() inside initView already returns the
        // inflated layout.
        initView();
    }

    private void initView() {
        TextView app_version = getView().findViewById(R.id.app_version);
        // The app version is read from the installed package.
        app_version.setText(String.format("App: %s", AppUtils.getAppVersionName(getContext())));

        // A single TreDeviceInfo read from the Speaker supplies all four device version labels
        // below. Each is inserted into its label with String.format's %s.
        TreDeviceInfo treDeviceInfo = mSpeaker.getTreDeviceInfo();

        TextView mcu_boot_vs = getView().findViewById(R.id.mcu_boot_vs);
        mcu_boot_vs.setText(String.format("MCU Boot: %s", treDeviceInfo.getMCUBootVersion()));

        TextView mcu_fw_vs = getView().findViewById(R.id.mcu_fw_vs);
        mcu_fw_vs.setText(String.format("MCU FW: %s", treDeviceInfo.getMCUFWVersion()));

        TextView bt_fw_version = getView().findViewById(R.id.bt_fw_version);
        bt_fw_version.setText(String.format("BT FW: %s", treDeviceInfo.getBTFWVersion()));

        TextView vi_ic_version = getView().findViewById(R.id.vi_ic_version);
        vi_ic_version.setText(String.format("VC IC: %s", treDeviceInfo.getVoiceCommandICFWVersion()));

    }
}
