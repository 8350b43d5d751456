/*
 * Screen shown after a hearing check succeeds, offering a practice run or a full test above an
 * animated instruction pager. Each start posts an AllSettingCommand to the current speaker,
 * records goType (1 for practice, 2 for test), sends an analytics event and navigates at once.
 * While resumed, the fragment observes the Speaker. A GET_LISTEN_TEST_STATUS notice sets isUpdate
 * and calls goFragment, which dismisses the progress dialog and, when the status is "01",
 * navigates by goType. onCreate must run before any button or callback, because they use mSpeaker
 * and speakerBinder.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.adapter.HearingInstructAnimationAdapter;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dialog.HearingModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.ProgressBarDialogNoTextFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Observable;
import java.util.Observer;

public class HearingDetectSuccessFragment extends BaseFragment implements Observer, HearingModeDialogFragment.HearingModeDialogModeListener {

    private static final String TAG = HearingDetectSuccessFragment.class.getSimpleName();
    private static final long OUT_TIME = 1000;
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private HearingModeDialogFragment hearingModeDialogFragment;
    /**
     * Created along with the fragment. Its dismiss callback clears goType so a later status notice
     * navigates nowhere, then posts "F300" through the binder that onCreate sets.
     */
    private ProgressBarDialogNoTextFragment progressBarDialogNoTextFragment = new ProgressBarDialogNoTextFragment(new ProgressBarDialogNoTextFragment.NoticeDialogListener() {
        @Override
        public void onDialogDismiss(DialogInterface dialog) {
            goType = 0;
            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
        }
    });
    private int goType = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_detect_success, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated: 初始换 listen status");
        // Stores "01" on the speaker, the same status goFragment requires before it navigates.
        mSpeaker.setHearTestStatus("01");

        // The cast requires the host activity to be MainActivity; turning off the show/hide
        // animation makes the action bar appear at once.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getSupportActionBar().setShowHideAnimationEnabled(false);
        mainActivity.getSupportActionBar().show();

        ViewPager2 viewPager = view.findViewById(R.id.vp_animation);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        HearingInstructAnimationAdapter hearingInstructAnimationAdapter = new HearingInstructAnimationAdapter(getScreenDimen());
        viewPager.setAdapter(hearingInstructAnimationAdapter);
        // The empty strategy leaves the tabs unlabeled, so the tab layout only mirrors the pager's
        // current page.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

            }
        }).attach();

        view.findViewById(R.id.btn_start_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goType = 1;
                // The command is posted and the screen changes without waiting for the speaker's
                // reply.
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F30100", true);
                MatomoUtil.sendData("test_preparation"
                        , "hearing_test"
                        , "practice");
                Navigation.findNavController(getView()).navigate(R.id.action_hearingDetectSuccessFragment_to_hearingPratcticePlayFragment);
            }
        });

        view.findViewById(R.id.btn_start_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hearingModeDialogFragment = new HearingModeDialogFragment(HearingDetectSuccessFragment.this);
                hearingModeDialogFragment.show(getChildFragmentManager(), "hearingModeDialogFragment");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mSpeaker.addObserver(this);
        goFragment();
    }

    private boolean isUpdate = false;

    /**
     * isUpdate is cleared on entry, so each status notice leads to at most one pass here; when it
     * is false the call does nothing.
     */
    public void goFragment() {
        if (isUpdate) {
            isUpdate = false;

            if (progressBarDialogNoTextFragment != null && progressBarDialogNoTextFragment.isVisible()) {
                progressBarDialogNoTextFragment.dismiss();
            }

            Log.d(TAG, "goFragment: " + mSpeaker.getHearTestStatus());
            // Example: goType 1 with status "01" opens the practice screen and goType 2 opens the
            // test screen; goType 0 or any other status only dismisses the dialog.
            if ("01".equals(mSpeaker.getHearTestStatus())) {
                if (goType == 1) {
                    Navigation.findNavController(getView()).navigate(R.id.action_hearingDetectSuccessFragment_to_hearingPratcticePlayFragment);
                } else if (goType == 2) {
                    Navigation.findNavController(getView()).navigate(R.id.action_hearingDetectSuccessFragment_to_hearingTestPlayingFragment);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
        // Both starts navigate at once, so a status arriving after the return must not start
        // them again.
        goType = 0;
        // Dismisses the mode dialog only when it exists, is showing and is not already being
        // removed, so dismiss is never called on a dialog that is gone or leaving.
        if (hearingModeDialogFragment != null && hearingModeDialogFragment.getDialog() != null && hearingModeDialogFragment.getDialog().isShowing() && !hearingModeDialogFragment.isRemoving()) {
            hearingModeDialogFragment.dismiss();
        }

    }

    /**
     * Called by the mode dialog. The chosen mode is shared as a new BQItem's type through the
     * static MainActivity.bqItem; 0 posts "F30100", 1 posts "F30101", and any other value posts
     * nothing but still navigates to the test screen.
     */
    @Override
    public void onHearingModeSelected(int value) {
        MainActivity.bqItem = null;
        BQItem bq = new BQItem();
        bq.setType(value);
        MainActivity.bqItem = bq;
        goType = 2;
        if (value == 0) {
            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F30100", true);
        }
        if (value == 1) {
            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F30101", true);
        }

        MatomoUtil.sendData("test_preparation"
                , "hearing_test"
                , "start_test");
        Navigation.findNavController(getView()).navigate(R.id.action_hearingDetectSuccessFragment_to_hearingTestPlayingFragment);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only the listen-test status notice matters here; other command types pass through
        // without effect.
        if (arg.equals(CommandType.GET_LISTEN_TEST_STATUS)) {
            isUpdate = true;
            goFragment();
        }
    }
}
