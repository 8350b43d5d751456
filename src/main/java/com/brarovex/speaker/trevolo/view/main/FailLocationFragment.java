/*
 * Shows the screen for a failed detection step. It records an analytics event when the view is
 * created, and its retry button records a "redetect" event before navigating to the global smart
 * volume detecting destination.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class FailLocationFragment extends Fragment{


    public FailLocationFragment() {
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
        return inflater.inflate(R.layout.fragment_fail_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        MatomoUtil.sendData("safevolume_failtodetect","safevolume_app");

        // The button is looked up by the btn_a2dp_guide id inside the fragment_fail_location
        // layout.
        Button retryButton = view.findViewById(R.id.btn_a2dp_guide);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatomoUtil.sendData("safevolume_detect","safevolume_app","redetect");
                // Uses the global action, so retry works from wherever this screen sits in the
                // navigation graph.
                Navigation.findNavController(getView()).navigate(R.id.action_global_smartVolumeDetectingFragment);
            }
        });
    }
}
