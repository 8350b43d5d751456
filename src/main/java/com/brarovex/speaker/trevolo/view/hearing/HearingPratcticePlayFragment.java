/*
 * Plays a practice listening-test tone on the current speaker and lets the user answer with Yes/No
 * buttons. A tone is sent when the view is created. After 2 s the buttons are enabled with the
 * step-2 text, and after 5 s a stop command is sent. The first answer replays the tone with the
 * same timers; the second answer, Skip or Back sends "F300" and pops the back stack. While
 * resumed, the fragment observes the speaker, and a listen-test status update either navigates
 * home for "00" or shows a dialog for "02".
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.GetListenTestStatusCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.CommonDialogNoNegativeFragment;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class HearingPratcticePlayFragment extends BaseFragment implements Observer {
    private static final String TAG = HearingPratcticePlayFragment.class.getSimpleName();
    /**
     * Delays in milliseconds. Because BUTTON_TIME is shorter than PLAY_TIME, the answer buttons
     * become active 2 s into a 5 s tone.
     */
    private static final long PLAY_TIME = 5000;
    private static final long BUTTON_TIME = 2000;
    private Button skipButton;
    private Button hearingYesButton;
    private Button hearingNoButton;
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private TextView descriptionText;
    /**
     * Counts Yes and No taps together: a count of 1 replays the tone, 2 leaves the screen, and
     * higher counts do nothing.
     */
    private int allClickTimes = 0;
    /**
     * Built with no Looper, so both runnables run on the thread that constructs the fragment.
     */
    private Handler stopHandler = new Handler();
    Runnable stopToneRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: 停止发音");
            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F5000000");
        }
    };

    Runnable buttonRunnable = new Runnable() {
        @Override
        public void run() {
            descriptionText.setText(R.string.hearingTestPracticeStep2);
            setButtonStatus(true);
        }
    };

    /**
     * Shared by both answer buttons, so the answer given does not change the flow; only the tap
     * count does.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            allClickTimes++;
            // The text resets to step 1 on every tap; buttonRunnable switches it to step 2 after
            // BUTTON_TIME.
            descriptionText.setText(R.string.hearingTestPracticeStep1);


            if (allClickTimes == 1) {
                setButtonStatus(false);
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.getPlayListeningTestToneByLevel(1, 10));
                // Pending timers from the previous tone are removed before new ones are posted, so
                // they can't stop the replay early or enable the buttons too soon.
                stopHandler.removeCallbacks(stopToneRunnable);
                stopHandler.removeCallbacks(buttonRunnable);
                stopHandler.postDelayed(stopToneRunnable, PLAY_TIME);
                stopHandler.postDelayed(buttonRunnable, BUTTON_TIME);

            }
            if (allClickTimes == 2) {
                //直接停止发音，并且退回到引导手册
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
                Navigation.findNavController(getView()).popBackStack();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        //隐藏标题栏
        ((MainActivity) getActivity()).getSupportActionBar().hide();
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                stopHandler.removeCallbacks(stopToneRunnable);
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
                setButtonStatus(true);
                Navigation.findNavController(getView()).popBackStack();
            }
        };
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_pratctice_play, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        skipButton = view.findViewById(R.id.btn_skip_practice);
        hearingYesButton = view.findViewById(R.id.btn_hearing_yes);
        hearingNoButton = view.findViewById(R.id.btn_hearing_no);
        descriptionText = view.findViewById(R.id.tx_play_description);
        // The buttons stay disabled until buttonRunnable runs.
        setButtonStatus(false);
        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.getPlayListeningTestToneByLevel(1, 10));

        stopHandler.removeCallbacks(stopToneRunnable);
        stopHandler.removeCallbacks(buttonRunnable);
        stopHandler.postDelayed(stopToneRunnable, PLAY_TIME);
        stopHandler.postDelayed(buttonRunnable, BUTTON_TIME);

        hearingNoButton.setOnClickListener(onClickListener);
        hearingYesButton.setOnClickListener(onClickListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: ");
                //直接停止发音，并且退回到引导手册
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
                Navigation.findNavController(getView()).popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only requests the status; the reply arrives later through update(). The check below
        // reads the status already stored on the speaker.
        speakerBinder.postCommand(mSpeaker.getDevice(), GetListenTestStatusCommand.INSTANCE);
        if ("00".equals(mSpeaker.getHearTestStatus())) {
            Log.d(TAG, "goHome: " + mSpeaker.getHearTestStatus());
            MainActivity activity = (MainActivity) getActivity();
            activity.getSupportActionBar().setShowHideAnimationEnabled(false);
            activity.getSupportActionBar().show();
            // APP_MODE 0 goes to the home screen and 1 goes to the tws home screen; the return
            // prevents a second navigation.
            if (MainActivity.APP_MODE == 0) {
                Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
                return;
            }
            if (MainActivity.APP_MODE == 1) {
                Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
            }
        }

        //需要对当前页面添加观察者模式
        mSpeaker.addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        //显示工具栏
        MainActivity activity = (MainActivity) getActivity();
        activity.getSupportActionBar().setShowHideAnimationEnabled(false);
        activity.getSupportActionBar().show();

        stopHandler.removeCallbacks(stopToneRunnable);
    }

    /**
     * Both answer buttons are always toggled together.
     */
    private void setButtonStatus(boolean status) {
        hearingNoButton.setEnabled(status);
        hearingYesButton.setEnabled(status);
    }

    /**
     * Status "00" shows the action bar and navigates home according to APP_MODE. Status "02" shows
     * a dialog whose positive button pops back and whose negative button does nothing.
     */
    private void goHome() {
        if (mSpeaker.getHearTestStatus().equals("00")) {
            Log.d(TAG, "goHome: " + mSpeaker.getHearTestStatus());
            MainActivity activity = (MainActivity) getActivity();
            activity.getSupportActionBar().setShowHideAnimationEnabled(false);
            activity.getSupportActionBar().show();
            if (MainActivity.APP_MODE == 0) {
                Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
                return;
            }
            if (MainActivity.APP_MODE == 1) {
                Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
            }
        }
        if (mSpeaker.getHearTestStatus().equals("02")) {
            // 生成的dialog对象
            new CommonDialogNoNegativeFragment(new CommonDialogNoNegativeFragment.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogInterface dialogInterface) {
                    Navigation.findNavController(getView()).popBackStack();
                }

                @Override
                public void onDialogNegativeClick(DialogInterface dialogInterface) {
                }
            }, getString(R.string.popTitle), getString(R.string.popUp), getString(R.string.cancel), getString(R.string.button_confirm_title)).show(getChildFragmentManager(), "canOpenHearingTestDialog");

        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only listen-test status notifications trigger goHome; other notifications from the
        // speaker are ignored.
        if (arg.equals(CommandType.GET_LISTEN_TEST_STATUS)) {
            Log.d(TAG, "update: " + mSpeaker.getHearTestStatus());
            this.goHome();
        }
    }
}
