/*
 * Shows the scan-failed screen, whose only button logs a retry event and navigates back to the
 * scanning screen.
 */
package com.brarovex.speaker.trevolo.view.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class ScanResultFailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_result_fail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the same btn_a2dp_guide id that ScanResultDevicesFragment uses for its retry
        // button.
        View btnA2dpGuide = view.findViewById(R.id.btn_a2dp_guide);
        btnA2dpGuide.setOnClickListener(jumpToScanningFragment());
    }
    /**
     * The analytics event is sent on each click, before going back to scanning.
     */
    private View.OnClickListener jumpToScanningFragment() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatomoUtil.sendData("bluetooth_connect_retry","bluetooth");
                // The listener is built at click time and run with the clicked view, so navigation
                // goes through that view's NavController, with no arguments passed.
                Navigation.createNavigateOnClickListener(R.id.action_global_scanningFragment, null).onClick(v);
            }
        };
    }
}
