/*
 * Inflates the screen shown after a failed noise check and points its retry button at the
 * navigation action back to the detecting screen; nothing is stored between runs.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;

/**
 * Shown when the noise check fails: the room is too noisy or the speaker gave no answer. Its
 * button runs the check again.
 */
public class HearingDetectingFailFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public HearingDetectingFailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hearing_detecting_fail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The NavController is found from the clicked view at click time; the action must exist in
        // the graph from this destination, otherwise navigate throws instead of re-running the
        // check.
        view.findViewById(R.id.btn_retry_detect).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_hearingDetectingFailFragment_to_hearing_Test_Detecting_Fragment));
    }
}
