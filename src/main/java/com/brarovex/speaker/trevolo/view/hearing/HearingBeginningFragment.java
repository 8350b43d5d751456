/*
 * Inflates the hearing test intro layout and, once the view exists, points its start button at the
 * navigation action toward the detecting screen; the fragment holds no state of its own.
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
 * Explains the hearing test. Its button starts the noise check that comes before the test.
 */
public class HearingBeginningFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public HearingBeginningFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hearing_beginning, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener looks up the NavController from the clicked view when it fires, so the
        // fragment must sit inside a NavHost whose graph defines this action from this
        // destination, or the click throws.
        view.findViewById(R.id.btn_start_detect).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_hearingBeginningFragment_to_hearing_Test_Detecting_Fragment));
    }
}
