/*
 * Shows the tutorial layout and decides where finishing leads. onCreate reads isFirstUse from the
 * activity's private preferences, defaulting to true when the key is absent, and registers a back
 * callback that is enabled only then. The start button and, on first use, back both call
 * finishTutorial, which either writes false and navigates to the home or TWS home destination
 * chosen by MainActivity.APP_MODE, or just pops the back stack.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.base.BaseFragment;

/**
 * First-use guide. Finishing it on first use stores isFirstUse = false in the activity's
 * preferences, which the scan and connect screens read, and goes on to the home screen for
 * APP_MODE. Opened again later (from Settings) it just goes back.
 */
public class TutorialFragment extends BaseFragment {

    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    /**
     * Activity-scoped preferences: getPreferences uses a file named after the activity, so other
     * screens see the flag only through the same activity.
     */
    private SharedPreferences sharedPref;
    /**
     * Read once in onCreate; later changes to the stored value do not reach this instance.
     */
    private boolean isFirstUse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // A missing key counts as first use, so a fresh install shows the guide as first use.
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);

        // On first use back finishes the guide too, rather than returning to the connect screens.
        OnBackPressedCallback callback = new OnBackPressedCallback(isFirstUse) {
            @Override
            public void handleOnBackPressed() {
                finishTutorial();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.bt_tutorial_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
    }

    private void finishTutorial() {
        if (isFirstUse) {
            // apply writes in the background, but the new value is in the in-memory preferences at
            // once, so the next screen already reads false.
            sharedPref.edit().putBoolean(IS_FIRST_USE_KEY, false).apply();
            // APP_MODE 0 leads to the single-speaker home, any other value to the TWS home.
            if (MainActivity.APP_MODE == 0) {
                Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
            } else {
                Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
            }
        } else {
            // Later visits came from another screen, so popping returns there without touching the
            // preference.
            Navigation.findNavController(getView()).popBackStack();
        }
    }
}
