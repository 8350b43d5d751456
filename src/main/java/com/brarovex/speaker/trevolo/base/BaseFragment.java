/*
 * Shared fragment base that reaches the speaker binder through its host activity and sizes the
 * screen in dp to tell tablets from phones.
 */
package com.brarovex.speaker.trevolo.base;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brarovex.speaker.trevolo.SpeakerService;
import com.blankj.utilcode.utils.ScreenUtils;

public class BaseFragment extends Fragment {

    /**
     * Returns null when the fragment is detached or its host is not a BaseActivity, so callers
     * must check before using the binder.
     */
    public SpeakerService.SpeakerBinder getSpeakerBinder() {
        SpeakerService.SpeakerBinder speakerBinder = null;
        if (getActivity() instanceof BaseActivity) {
            speakerBinder = ((BaseActivity) getActivity()).getSpeakerBinder();
        }
        return speakerBinder;
    }

    public void onBackClick(View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Converts the screen's pixel size to dp with the display density and returns the smaller
     * side; for example 1080 by 1920 px at density 3.0 gives 360 by 640 dp, so 360.
     */
    public int getScreenDimen(){
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int prodHeight = ScreenUtils.getScreenHeight(getContext());
        int prodWidth = ScreenUtils.getScreenWidth(getContext());
        // Only the density is taken from dm; the pixel sizes come from ScreenUtils.
        float dpHeight = prodHeight / dm.density;
        float dpWidth = prodWidth / dm.density;
        float dimen = dpWidth < dpHeight ? dpWidth : dpHeight;

        return (int) dimen;
    }

    public boolean isPad() {
        // The smaller side must reach 768 dp, so the 360 dp phone above gives false.
        return getScreenDimen() >= 768;
    }
}
