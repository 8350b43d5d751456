/*
 * Runs a six-step listening test on the connected speaker: each step plays a tone starting at
 * level 8, and the No and Yes buttons move the level up or down until the step ends. playTone
 * sends the tone command, schedules a stop after five seconds and enables the buttons after two.
 * nextStep stores the finished step's level in minLevels and starts the next step; overPlay stores
 * the last one, turns the six levels into a hex table and opens the result screen. The test is
 * left for a home screen on a confirmed back press, an incoming call, or speaker test status "00".
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.GetListenTestStatusCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CommonDialogNoNegativeFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class HearingTestPlayingFragment extends BaseFragment implements Observer {
    private static final String TAG = HearingTestPlayingFragment.class.getSimpleName();

    private Speaker mSpeaker;

    private SpeakerService.SpeakerBinder speakerBinder;


    //播放聲音时间
    private static final long PLAY_TIME = 5 * 1000;
    //桉鈕生效时间
    private static final long BUTTON_TIME = 2 * 1000;
    //播放标记
    private boolean isCanPlay = true;

    private TextView descriptionText;

    private HearingTestStepView hearingTestStepView;
    private Button hearingYesButton;
    private Button hearingNoButton;

    private Handler playToneHandler = new Handler();
    /** True from a tone's start until its stop is sent. */
    private boolean isToneStopPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        // Defaults for a fresh test; a saved bundle replaces them together with beforeButtonId,
        // isCanPlay and minLevels.
        level = 8;
        step = 1;
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step");
            level = savedInstanceState.getInt("level");
            beforeButtonId = savedInstanceState.getInt("beforeButtonId");
            // Always false when restored, because onSaveInstanceState writes false, so a recreated
            // view does not send a tone on its own.
            isCanPlay = savedInstanceState.getBoolean("isCanPlay");
            minLevels = savedInstanceState.getIntArray("minLevels");
        }
        OnBackPressedCallback backDialog = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CommonDialogFragment dialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog) {
                        // The command is sent before navigating; an APP_MODE other than 0 or 1
                        // sends it but leaves this fragment shown.
                        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
                        MatomoUtil.sendData("leave_test", "hearing_test");
                        if (MainActivity.APP_MODE == 0) {
                            Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
                        } else if (MainActivity.APP_MODE == 1) {
                            Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
                        }
                    }

                    @Override
                    public void onDialogNegativeClick(DialogInterface dialog) {

                    }
                }, getString(R.string.hearingTestExitAlertTitle), getString(R.string.hearingTestExitAlertDescription),
                        getString(R.string.cancel),
                        getString(R.string.hearingTestExitDataButtonTitle));
                dialogFragment.show(getChildFragmentManager(), "commonDialogFragment");
            }
        };
        // Passing the fragment as owner ties the callback to its lifecycle, so back presses are
        // intercepted only while this fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_test_playing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hearingTestStepView = view.findViewById(R.id.hearingTestStepView);
        hearingYesButton = view.findViewById(R.id.btn_hearing_yes);
        hearingNoButton = view.findViewById(R.id.btn_hearing_no);
        descriptionText = view.findViewById(R.id.tx_play_description);
        // Clears any stop still queued before this view may start a tone of its own.
        playToneHandler.removeCallbacks(stopToneRunnable);
        hearingNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No raises the level; example: at 16 a No gives 17, which ends the step with 17
                // stored by nextStep, or by overPlay on step 6.
                level++;
                if (level > 16) {
                    if (step + 1 <= 6) { //第6步越界就跳到总结页
                        nextStep();
                        return;
                    } else {
                        overPlay();
                        return;
                    }
                }
                // Remembers that the last answer was No; it is set only when the tone is replayed
                // within the step.
                beforeButtonId = 1;
                playTone(step, level);
                Log.d(TAG, "onClick: level " + level);
            }
        });
        hearingYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Yes right after a No ends the step at the current level; example: 8 Yes gives
                // 7, Yes gives 6, No gives 7, then Yes stores 7.
                if (beforeButtonId == 1) { //前一步按到不是 下一项； 这一步按了是 下一项
                    if (step >= 6) {    //这里不能超过6，因为这里点了Yes之后是下一项，到了7就要退出
                        overPlay();
                        return;
                    }
                    nextStep();
                } else {
                    // Repeated Yes answers lower the level one at a time; going below 0 clamps it
                    // to 0 and ends the step with 0 stored.
                    level--;
                    if (level < 0) {
                        level = 0;
                        if (step < 6) { //等级越界就跳到下一个step
                            nextStep();
                            return;
                        } else {
                            overPlay();
                            return;
                        }
                    }
                    playTone(step, level);
                }
                // Marks the last answer as Yes, so a following Yes lowers the level instead of
                // ending the step.
                beforeButtonId = 2;
            }
        });
        hearingTestStepView.setPlayingStep(step);
        // False after a restore, so no tone is sent and the buttons keep their layout state until
        // an answer is given.
        if (isCanPlay) {
            playTone(step, level);
        }
        // The listener is registered only below Android S or when READ_PHONE_STATE is granted,
        // while onDestroyView unregisters it in every case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || requireContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            ((TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
        playToneHandler.removeCallbacks(stopToneRunnable);
        // A dropped stop is sent now, so a tone still playing does not outlast the view.
        if (isToneStopPending) stopToneRunnable.run();
        ((TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Log.d(TAG, "onDestroyView: 取消电话监听");
    }

    /**
     * 设置桉鈕状态
     */
    private void setButtonStatus(boolean isEnabled) {
        // Both buttons always share one state, so neither answer can be given while the other is
        // blocked.
        hearingNoButton.setEnabled(isEnabled);
        hearingYesButton.setEnabled(isEnabled);
    }

    public void playTone(int step, int level) {
        descriptionText.setText(R.string.hearingTestPracticeStep1);
        Log.d(TAG, "playTone: step " + step + " level " + level);
        // Step and level are passed to AllSettingCommand, which builds the tone payload for this
        // pair.
        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.getPlayListeningTestToneByLevel(step, level), true);
        setButtonStatus(false);
        // Removing both callbacks before posting restarts both timers for each tone; tones started
        // at 0 s and 3 s get a single stop at 8 s.
        playToneHandler.removeCallbacks(stopToneRunnable);
        playToneHandler.removeCallbacks(buttonRunnable);
        playToneHandler.postDelayed(stopToneRunnable, PLAY_TIME);
        playToneHandler.postDelayed(buttonRunnable, BUTTON_TIME);
        // Set with every tone and cleared only by stopToneRunnable, which lets onDestroyView tell
        // whether a stop is still owed.
        isToneStopPending = true;
    }

    Runnable stopToneRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: 停止发音");
            isToneStopPending = false;
            // The same stop command ends every tone, whatever its step or level.
            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F5000000", true);
        }
    };

    Runnable buttonRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs two seconds into the five-second tone; an answer that plays a new tone disables
            // the buttons again.
            descriptionText.setText(R.string.hearingTestPracticeStep2);
            setButtonStatus(true);
        }
    };


    //当前步骤
    private int step = 1;
    //当前响度等级
    private int level = 8;

    private int beforeButtonId = 0;

    private boolean isHasCall = false;

    public void nextStep() {
        // Needs step between 1 and 6 because minLevels has six slots indexed by step - 1; both
        // button handlers check step before calling.
        minLevels[step - 1] = level;
        Log.d(TAG, "nextStep: level " + level);
        level = 8;
        step++;
        beforeButtonId = 0;
        hearingTestStepView.setPlayingStep(step);
        playTone(step, level);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reply to this request arrives later through update; the check below reads the status
        // cached from an earlier reply.
        speakerBinder.postCommand(mSpeaker.getDevice(), GetListenTestStatusCommand.INSTANCE);
        if ("00".equals(mSpeaker.getHearTestStatus())) {
            goHome();
        }
        // Registered only after the cached check and removed in onPause, so status replies are
        // handled only while the fragment is resumed.
        mSpeaker.addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
    }

    //每个步骤测得的响度等级
    private int[] minLevels = new int[6];
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only a ringing call is handled; after two commands to the speaker it always
            // navigates to homeFragment, whatever APP_MODE is.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //电话等待接听
                Log.d(TAG, "CALL_STATE_RINGING");
                isHasCall = true;
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
                speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "D00202");
                Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
            }
        }
    };

    public void overPlay() {
        // The last step never goes through nextStep, so its level is stored here, possibly 17 when
        // reached by a No.
        minLevels[5] = level;
        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
        NavController navController = Navigation.findNavController(getView());
        navController.navigate(R.id.action_hearingTestPlayingFragment_to_hearingTestResultFragment);
        int dbLevel;
        StringBuffer hexSb = new StringBuffer();
        int[] frequencies = {250, 500, 1, 2, 4, 8};
        for (int i = 0; i < minLevels.length; i++) {
            Log.d(TAG, "overPlay: 测试音量 " + minLevels[i]);
            MatomoUtil.sendData("test_sound", "hearing_test", String.valueOf(minLevels[i]), frequencies[i]);
            // Each level becomes an offset from the starting level 8, clamped to -3..3; example:
            // 17 gives 9, clamped to 3.
            dbLevel = minLevels[i] - 8;
            if (dbLevel >= 3) {
                dbLevel = 3;
            }
            if (dbLevel <= -3) {
                dbLevel = -3;
            }

            if (dbLevel >= 0) {
                // Non-negative offsets are written as two decimal digits, so 3 gives "03" and 0
                // gives "00".
                hexSb.append(String.format("%02d", dbLevel));
            } else {
                String hex = Integer.toHexString(dbLevel);
                // Negative offsets keep the last two hex digits of the 32-bit two's complement: -2
                // gives "fffffffe", and "fe" is appended.
                hexSb.append(hex.substring(hex.length() - 2));
            }
        }

        Log.d(TAG, "overPlay: 测试结果 " + hexSb.toString());
        // Six two-character entries give a twelve-character table stored on MainActivity.bqItem.
        MainActivity.bqItem.setTable(hexSb.toString());
        // Step 7 lies past the six test steps and marks the test as finished in the step view.
        hearingTestStepView.setPlayingStep(7);
    }


    @Override
    public void update(Observable o, Object arg) {
        if (arg.equals(CommandType.GET_LISTEN_TEST_STATUS)) {
            // Status "00" sends the test home the same way onResume does; "02" shows a
            // confirm-only dialog instead.
            if ("00".equals(mSpeaker.getHearTestStatus())) {
                Log.d(TAG, "update: " + mSpeaker.getHearTestStatus());
                goHome();
            }
            if ("02".equals(mSpeaker.getHearTestStatus())) {
                CommonDialogNoNegativeFragment dialogFragment = new CommonDialogNoNegativeFragment(new CommonDialogNoNegativeFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog) {
                        NavController navController = Navigation.findNavController(getView());
                        // Confirming pops this fragment, returning to the previous destination
                        // rather than to a home screen.
                        navController.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogInterface dialog) {

                    }
                }, getString(R.string.popTitle), getString(R.string.popUp), getString(R.string.cancel),
                        getString(R.string.button_confirm_title));
                dialogFragment.show(getChildFragmentManager(), "canOpenHearingTestDialog");
            }
        }
    }

    private void goHome() {
        speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "F300");
        if (MainActivity.APP_MODE == 0) {
            Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
        } else if (MainActivity.APP_MODE == 1) {
            Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: 执行数据存储");
        outState.putInt("step", step);
        outState.putInt("level", level);
        outState.putInt("beforeButtonId", beforeButtonId);
        outState.putIntArray("minLevels", minLevels);
        // Stored as false on every save, so a tone is never replayed automatically after
        // recreation.
        outState.putBoolean("isCanPlay", false);
    }
}
