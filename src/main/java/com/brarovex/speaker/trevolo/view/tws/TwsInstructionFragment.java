/*
 * Inflates the instructions for pairing a second speaker and points its button at the navigation
 * action to the TWS scanning screen; the fragment keeps no state and does no Bluetooth work
 * itself.
 */
package com.brarovex.speaker.trevolo.view.tws;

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
 * Explains how to pair a second speaker (opened from the settings). Its button starts the TWS scan.
 */
public class TwsInstructionFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public TwsInstructionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tws_instruction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The NavController is looked up from the clicked view at click time; the action must be
        // defined from this destination in the graph, or navigation throws.
        view.findViewById(R.id.btn_tws_guide).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_twsInstructionFragment_to_twsScanningFragment));
    }
}
