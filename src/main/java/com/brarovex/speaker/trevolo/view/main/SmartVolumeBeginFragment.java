/*
 * Shows a ViewPager2 of guide pages with an unlabelled tab strip as page dots, and a button that
 * opens the detection screen through a global action. A static flag that other screens set is read
 * on each resume: when raised, the pager jumps back to the first page and the flag is cleared, so
 * the reset happens once per request.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.adapter.SmartVolumeAnimationAdapter;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Root of the smart volume tab: a three-page guide and a button that starts a detection.
 */
public class SmartVolumeBeginFragment extends BaseFragment {

    /**
     * Set by MainActivity when a result re-targets this tab; the next resume shows page one again
     * and clears it.
     */
    public static boolean isResetTab = false;

    /**
     * Assigned in onViewCreated; onResume runs only after the view exists, so it is never null
     * there.
     */
    private ViewPager2 viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_volume_begin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_animation);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // The adapter is built with getScreenDimen() from BaseFragment, so it must be created
        // after the fragment is attached.
        viewPager.setAdapter(new SmartVolumeAnimationAdapter(getScreenDimen()));
        // The tabs have no text, they only mark the page.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

            }
        }).attach();

        // A global action works from whatever destination currently hosts this fragment.
        view.findViewById(R.id.bt_start_detect).setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_global_smartVolumeDetectingFragment));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static, so it is shared by every instance; setCurrentItem with false jumps
        // without a scroll animation, and clearing it afterwards keeps later resumes on the page
        // the user left.
        if (isResetTab) {
            viewPager.setCurrentItem(0, false);
            isResetTab = false;
        }
    }
}
