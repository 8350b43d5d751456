/*
 * Screen reached when smart-volume detection gets no reply in time. It logs a failed-detection
 * analytics event and offers a button that logs a "redetect" event and returns to the detecting
 * screen, which sends a new detection command.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class SmartVolumeDetectNoPositionFragment extends Fragment {

    public SmartVolumeDetectNoPositionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_smart_volume_detect_no_position, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent in onViewCreated, so it fires again whenever the view is recreated, including on
        // return from the back stack.
        MatomoUtil.sendData("safevolume_failtodetect", "safevolume_app");
        Button button = view.findViewById(R.id.btn_a2dp_guide);
        button .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatomoUtil.sendData("safevolume_detect", "safevolume_app", "redetect");
                // The detecting screen posts a new MMISmartVolumeCommand in its onViewCreated, so
                // this starts detection again.
                Navigation.findNavController(getView()).navigate(R.id.action_global_smartVolumeDetectingFragment);
            }
        });
    }
}
