/*
 * Shows the TWS scanning failure screen. Each time its view is created it reports the
 * tws_detecteddevice event with cannotfind, and it offers a button that navigates back to TWS
 * scanning.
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
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class TwsScanningFailFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tws_scanning_fail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent from onViewCreated, so the failure is reported again whenever this screen's view is
        // recreated, for example on returning to it.
        MatomoUtil.sendData("tws_detecteddevice","setting", "cannotfind");
        view.findViewById(R.id.btn_tws_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The NavController is looked up from the fragment's view at click time, not when
                // the listener is set.
                Navigation.findNavController(getView()).navigate(R.id.action_twsScanningFailFragment_to_twsScanningFragment2);
            }
        });
    }

}
