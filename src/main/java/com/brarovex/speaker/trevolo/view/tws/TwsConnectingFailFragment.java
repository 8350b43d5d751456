/*
 * Shows the TWS connection failure screen with a phone or tablet animation and a button that goes
 * back to TWS scanning. Before navigating, the button sends an analytics event if the flow was
 * entered from the settings screen.
 */
package com.brarovex.speaker.trevolo.view.tws;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.Navigation;

import com.airbnb.lottie.LottieAnimationView;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

import kotlin.collections.ArrayDeque;

public class TwsConnectingFailFragment extends BaseFragment {

    public TwsConnectingFailFragment() {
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
        return inflater.inflate(R.layout.fragment_tws_connecting_fail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back stack is copied once here, so the click handler sees the stack as it was when
        // this view was created, not as it is at click time.
        ArrayDeque<NavBackStackEntry> list = new ArrayDeque<>(Navigation.findNavController(getView()).getBackStack());

        LottieAnimationView lottieAnimationView = view.findViewById(R.id.animation_connecting_fail_view);
        lottieAnimationView.setAnimation(isPad() ? R.raw.tws_connecting_fail_ipad : R.raw.tws_connecting_fail);

        view.findViewById(R.id.btn_tws_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With more than three entries, the entry two below the top is checked; for a
                // stack of five entries that is index 2. Only when that entry is settingFragment
                // is tws_reconnect_setting sent.
                if (list.getSize() > 3) {
                    if (list.get(list.getSize() - 3).getDestination().getId() == R.id.settingFragment) {
                        MatomoUtil.sendData("tws_reconnect_setting","setting");
                    }
                }

                Navigation.findNavController(getView()).navigate(R.id.action_twsConnectingFailFragment_to_twsScanningFragment);
            }
        });
    }
}
