/*
 * Shows the current speaker's settings screen and sends each user change to the device through the
 * speaker binder. It also mirrors the device state back onto the switches: it observes the shared
 * Speaker from onResume to onPause, and update() routes each CommandType notification to the
 * matching init*UI method or to the TWS-dialog check. Toggling a switch posts an AllSettingCommand
 * and records the new status on the Speaker at once. The sleep-mode switch is driven only by
 * dialogs. Ungrouping a TWS pair starts a one-second polling Timer, which stops once a
 * TWS_LAST_MODE update reports mode "00" or "03", or when the fragment pauses.
 */
package com.brarovex.speaker.trevolo.view.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.MMIFunctionStatus;
import com.brarovex.speaker.ble.bean.SleepModeStatus;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.GetLastTwsModeCommand;
import com.brarovex.speaker.ble.command.GetMMIFunctionCommand;
import com.brarovex.speaker.ble.command.GetSleepModeStatusCommand;
import com.brarovex.speaker.ble.command.LearnModeCommand;
import com.brarovex.speaker.ble.util.Constants;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.CancelTwsProgressBarDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CloseSleepModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.CloseTwsDialogFragment;
import com.brarovex.speaker.trevolo.dialog.OpenSleepModeDialogFragment;
import com.brarovex.speaker.trevolo.dialog.SleepModeTimeDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the Speaker observer and as the listener for both sleep-mode confirmation dialogs, so
 * the dialogs call back into onDialogPositiveClick and onCloseSleepModeDialogPositiveClick.
 */
public class SettingFragment extends BaseFragment implements Observer, OpenSleepModeDialogFragment.NoticeDialogListener, CloseSleepModeDialogFragment.CloseSleepModeNoticeDialogListener {
    private final String TAG = SettingFragment.class.getSimpleName();
    Speaker mSpeaker;
    SpeakerService.SpeakerBinder mSpeakerBinder;

    private SwitchCompat powerOffSwitchCompat;
    private SwitchCompat sleepModeSwitchCompat;
    private SwitchCompat toneSwitchCompat;
    private SwitchCompat memoryModeCompat;
    private TextView twsGuideTextView;
    /**
     * Kept in fields so the init*UI methods can detach and reattach the same listener around
     * setChecked calls made from code.
     */
    private CompoundButton.OnCheckedChangeListener toneLister;
    private CompoundButton.OnCheckedChangeListener autoPowerLister;
    private CompoundButton.OnCheckedChangeListener memoryLister;

    OpenSleepModeDialogFragment openSleepModeDialogFragment;
    private CloseTwsDialogFragment closeTwsDialogFragment;
    /**
     * Created when a TWS ungroup is confirmed. It is cancelled in onPause and once the device
     * reports an ungrouped mode.
     */
    private Timer getDeviceRoleTimer;
    private CloseSleepModeDialogFragment closeSleepModeDialogFragment;
    /**
     * Created once per fragment instance, so it can be shown, dismissed and checked from different
     * callbacks.
     */
    private CancelTwsProgressBarDialogFragment cancelTwsProgressBarDialogFragment = new CancelTwsProgressBarDialogFragment();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        mSpeakerBinder = getSpeakerBinder();

        // The previous destination id is read once here, and the back callback compares against
        // that captured id.
        NavController navController = ((MainActivity)getActivity()).getNavController();
        int id = navController.getPreviousBackStackEntry().getDestination().getId();
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(/* enabled by default */ true) {
            @Override
            public void handleOnBackPressed() {
                // When arriving from twsHomeFragment while twsBeforeMode is "00", back goes to the
                // home destination through the global action instead of returning to the TWS
                // screen. Every other case pops one entry.
                if(id == R.id.twsHomeFragment) {
                    if ("00".equals(mSpeaker.getTwsBeforeMode())) {
                        NavController controller = Navigation.findNavController(getView());
                        controller.navigate(R.id.action_global_homeFragment);
                        return;
                    }
                }

                Navigation.findNavController(getView()).popBackStack();
            }
        };
        // Registering with this fragment as lifecycle owner keeps the callback active only while
        // the fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sleepModeSwitchCompat = view.findViewById(R.id.sleep_mode_switch);
        toneSwitchCompat = view.findViewById(R.id.tone_switch);
        powerOffSwitchCompat = view.findViewById(R.id.auto_power_off_switch);
        twsGuideTextView = view.findViewById(R.id.tx_tws_content);
        memoryModeCompat = view.findViewById(R.id.memory_switch);
        View cly_privacy_setting = view.findViewById(R.id.cly_privacy_setting);
        cly_privacy_setting.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_settingFragment_to_privacySettingFragment));



        // All three checked-change listeners follow the same pattern. They restyle the switch
        // label, post an AllSettingCommand whose argument depends on isChecked, and store a
        // matching MMIFunctionStatus (1 or 0) on the Speaker so the model matches without waiting
        // for a device reply.
        toneLister = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changeSwitchCompatStatus(toneSwitchCompat);
                Log.d(TAG, "onCheckedChanged: send " + isChecked);
                mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, isChecked ? "D00001" : "D00000", true);
                MMIFunctionStatus status = new MMIFunctionStatus();
                status.setStatus(isChecked ? 1 : 0);
                MatomoUtil.sendData("beepsound", "setting", isChecked ? "on" : "off");
                status.setTypeCode(Constants.MMI_Function_Command_Type_Audio_Tone);
                mSpeaker.setAudioToneMMIFunctionStatusNormal(status);
            }
        };

        autoPowerLister = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changeSwitchCompatStatus(powerOffSwitchCompat);
                mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, isChecked ? "D00101" : "D00100", true);
                MMIFunctionStatus status = new MMIFunctionStatus();
                status.setStatus(isChecked ? 1 : 0);
                MatomoUtil.sendData("autopoweroff", "setting", isChecked ? "on" : "off");
                // Auto power off is stored with type code 0, where the other two switches use
                // named Constants.
                status.setTypeCode(0);
                mSpeaker.setAutoPowerOffMMIFunctionNormal(status);
            }
        };

        memoryLister = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changeSwitchCompatStatus(memoryModeCompat);
                mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, isChecked ? "D00501" : "D00500", true);
                MMIFunctionStatus status = new MMIFunctionStatus();
                status.setStatus(isChecked ? 1 : 0);
                status.setTypeCode(Constants.MMI_FUNCTION_COMMAND_TYPE_SOUND_MODE_RESTORATION);
                mSpeaker.setSoundModeRestorationStatus(status);
            }
        };

        // This must run after the three listener fields are assigned, because addUIListener
        // attaches them; running it earlier would attach null listeners.
        addUIListener();
        // On firmware not above 1070, the group holding these switches is hidden and their state
        // is never initialised from the Speaker.
        if(mSpeaker.isFWVersionMoreThan1070()) {
            initAutoPowerOffSwitchUI();
            initSleepModeSwitchUI();
            initToneSwitchCompatUI();
        }
        else{
            View cly_tone = view.findViewById(R.id.group_function_1070);
            cly_tone.setVisibility(View.GONE);
        }

        if(mSpeaker.isFWVersionMoreThanAndEqual101024()) {
            initSoundModeRestorationSwitchUI();
        }
        else{
            View cly_memory_mode = view.findViewById(R.id.cly_memory_mode);
            cly_memory_mode.setVisibility(View.GONE);
        }
    }



    /**
     * Treats twsBeforeMode as grouped when it is non-null and neither "00" nor "03". In that case
     * the row offers ungrouping and hides the arrow; otherwise it offers grouping. Firmware below
     * 1080 hides the TWS row entirely. Called from onResume, so it reflects mode changes made
     * while the screen was away.
     */
    private void updateTWSUI() {
        if(mSpeaker.isFWVersionMoreThanAndEqual1080()) {
            if (null != mSpeaker.getTwsBeforeMode() && !"00".equals(mSpeaker.getTwsBeforeMode()) && !"03".equals(mSpeaker.getTwsBeforeMode()) ) {
                twsGuideTextView.setText(R.string.setting_tws_off_title);
                getView().findViewById(R.id.iv_right).setVisibility(View.GONE);
            }
            else{
                twsGuideTextView.setText(R.string.setting_tws_on_title);
                getView().findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
            }
        }else{
            View cly_tws_guide = getView().findViewById(R.id.cly_tws_guide);
            cly_tws_guide.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the switch's current checked state, so it must be called after setChecked or from
     * inside onCheckedChanged, where the new state is already applied.
     */
    private void changeSwitchCompatStatus(SwitchCompat switchCompat){
        if(switchCompat.isChecked()){
            switchCompat.setText(R.string.setting_on);
            switchCompat.setTextColor(getContext().getColor(R.color.color_sea_blue));
        }
        else{
            switchCompat.setText(R.string.setting_off);
            switchCompat.setTextColor(getContext().getColor(R.color.color_dark_blue));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observation only spans the resumed period, so Speaker changes made while paused are
        // picked up by the switch checks in update() or by updateTWSUI on resume.
        mSpeaker.addObserver(this);
        updateTWSUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
        if(null != getDeviceRoleTimer){
            getDeviceRoleTimer.cancel();
        }
        // On leaving, the device is asked again for the sleep mode and the three MMI function
        // statuses this screen edits, so the Speaker model is refreshed from the device.
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetSleepModeStatusCommand.INSTANCE);
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetMMIFunctionCommand.INSTANCE, "D100");
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetMMIFunctionCommand.INSTANCE, "D101");
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetMMIFunctionCommand.INSTANCE, "D105");
        // Open dialogs are dismissed on pause. closeSleepModeDialogFragment is not in this list.
        dismissDialogIfVisible(closeTwsDialogFragment);
        dismissDialogIfVisible(openSleepModeDialogFragment);
        dismissDialogIfVisible(cancelTwsProgressBarDialogFragment);
    }



    private void addUIListener(){
        // getView() is already set here because onViewCreated runs after onCreateView has returned
        // the view.
        View cly_guide = getView().findViewById(R.id.cly_guide);
        cly_guide.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_global_tutorialFragment));

        View cly_language_change = getView().findViewById(R.id.cly_language_change);
        cly_language_change.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_settingFragment_to_languageSettingFragment));

        View cly_app_version_code = getView().findViewById(R.id.cly_app_version_code);
        cly_app_version_code.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_settingFragment_to_versionCodeFragment));

        View cly_tus_guide = getView().findViewById(R.id.cly_tws_guide);
        cly_tus_guide.setOnClickListener((View v) -> {
            // Uses the same grouped test as updateTWSUI. A grouped speaker gets the ungroup
            // confirmation; otherwise the tap navigates to the TWS instruction screen.
            if(null != mSpeaker.getTwsBeforeMode() && !mSpeaker.getTwsBeforeMode().equals("00") && !mSpeaker.getTwsBeforeMode().equals("03") ){
                closeTwsDialogFragment = new CloseTwsDialogFragment(dialogInterface ->  {
                    MatomoUtil.sendData("tws_ungroup", "setting");
                    mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "D00400");
                    // The progress dialog stays up until dismissCancelDialogFragment sees an
                    // ungrouped mode in a later TWS_LAST_MODE update.
                    cancelTwsProgressBarDialogFragment.show(getChildFragmentManager(), "cancelTwsProgressBarDialogFragment");
                    // Poll the last TWS mode every second until the ungroup is reported
                    getDeviceRoleTimer = new Timer();
                    getDeviceRoleTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's background thread, not the main thread.
                            mSpeakerBinder.postCommand(mSpeaker.getDevice(), GetLastTwsModeCommand.INSTANCE);
                        }
                    },1000 , 1000);
                } );
                closeTwsDialogFragment.setFirstDeviceName("treVolo " + mSpeaker.getTwsBluetoothDeviceName());
                closeTwsDialogFragment.setSecondDeviceName("treVolo " + mSpeaker.getDevice().getName());
                closeTwsDialogFragment.show(getChildFragmentManager(), "closeTwsDialogFragment");
            }
            else {
                NavController navController = Navigation.findNavController(getView());
                navController.navigate(R.id.action_settingFragment_to_twsInstructionFragment);
            }
        });

        toneSwitchCompat.setOnCheckedChangeListener(toneLister);
        powerOffSwitchCompat.setOnCheckedChangeListener(autoPowerLister);
        memoryModeCompat.setOnCheckedChangeListener(memoryLister);

        // The touch listener consumes every event by returning true, so the switch never toggles
        // itself. Its state changes only in the two dialog positive callbacks. Only ACTION_DOWN is
        // handled, and the current checked state picks the open or close flow.
        sleepModeSwitchCompat.setOnTouchListener((View view, MotionEvent motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!sleepModeSwitchCompat.isChecked()) {
                        openSleepModeDialogFragment = new OpenSleepModeDialogFragment(SettingFragment.this);
                        // Firmware at or above 101024 first asks for a time. That dialog's
                        // positive click stores the time in sleepModeTime, then shows the open
                        // confirmation. Cancelling the time dialog means the confirmation never
                        // appears.
                        if(mSpeaker.isFWVersionMoreThanAndEqual101024()){
                            SleepModeTimeDialogFragment sleepModeTimeDialogFragment = new SleepModeTimeDialogFragment(new SleepModeTimeDialogFragment.TimeSelectDialogListener() {
                                @Override
                                public void onDialogPositiveClick(DialogInterface dialogInterface, int time) {
                                    sleepModeTime = time;
                                    openSleepModeDialogFragment.setSleepTime(time);
                                    openSleepModeDialogFragment.show(getChildFragmentManager(), "openSleepModeDialogFragment");
                                }
                            });
                            sleepModeTimeDialogFragment.show(getChildFragmentManager(), "SleepModeTimeDialogFragment");

                        } else {
                            openSleepModeDialogFragment.show(getChildFragmentManager(), "openSleepModeDialogFragment");
                        }


                    } else {
                        closeSleepModeDialogFragment = new CloseSleepModeDialogFragment(SettingFragment.this);
                        closeSleepModeDialogFragment.show(getChildFragmentManager(), "closeSleepModeDialogFragment");
                    }
                    break;
                }
            }
            return true;
        });

    }

    private void initToneSwitchCompatUI() {
        // Returns early when the switch already matches the Speaker status, where any non-zero
        // status counts as on. Otherwise the listener is removed while setChecked runs, so syncing
        // from the device does not post a command back to it. jumpDrawablesToCurrentState skips
        // the toggle animation.
        if (toneSwitchCompat.isChecked() == (mSpeaker.getAudioToneMMIFunctionStatus().getStatus() != 0)) {
            return;
        }
        toneSwitchCompat.setOnCheckedChangeListener(null);
        toneSwitchCompat.setChecked(mSpeaker.getAudioToneMMIFunctionStatus().getStatus() == 0 ? false : true);
        changeSwitchCompatStatus(toneSwitchCompat);
        toneSwitchCompat.setOnCheckedChangeListener(toneLister);
        toneSwitchCompat.jumpDrawablesToCurrentState();
    }

    private void initSleepModeSwitchUI() {
        // No checked-change listener is set on this switch, so unlike the other init methods it
        // needs no detach and reattach around setChecked.
        if (sleepModeSwitchCompat.isChecked() == (mSpeaker.getSleepModeStatus().getStatus() != 0)) {
            return;
        }
        sleepModeSwitchCompat.setChecked(mSpeaker.getSleepModeStatus().getStatus() == 0 ? false : true);
        sleepModeSwitchCompat.jumpDrawablesToCurrentState();
        changeSwitchCompatStatus(sleepModeSwitchCompat);
    }
    private void initAutoPowerOffSwitchUI() {
        if (powerOffSwitchCompat.isChecked() == (mSpeaker.getAutoPowerOffMMIFunctionStatus().getStatus() != 0)) {
            return;
        }
        powerOffSwitchCompat.setOnCheckedChangeListener(null);
        powerOffSwitchCompat.setChecked(mSpeaker.getAutoPowerOffMMIFunctionStatus().getStatus() == 0 ? false : true);
        changeSwitchCompatStatus(powerOffSwitchCompat);
        powerOffSwitchCompat.setOnCheckedChangeListener(autoPowerLister);
        powerOffSwitchCompat.jumpDrawablesToCurrentState();
    }

    private void initSoundModeRestorationSwitchUI() {
        if (memoryModeCompat.isChecked() == (mSpeaker.getSoundModeRestorationStatus().getStatus() != 0)) {
            return;
        }
        memoryModeCompat.setOnCheckedChangeListener(null);
        memoryModeCompat.setChecked(mSpeaker.getSoundModeRestorationStatus().getStatus() == 0 ? false : true);
        changeSwitchCompatStatus(memoryModeCompat);
        memoryModeCompat.setOnCheckedChangeListener(memoryLister);
        memoryModeCompat.jumpDrawablesToCurrentState();
    }


    /**
     * Set by the time dialog and read when the open confirmation is accepted. It keeps the last
     * selected value, starting at 0.
     */
    int sleepModeTime = 0;

    @Override
    public void onDialogPositiveClick(DialogInterface dialogInterface) {
        sleepModeSwitchCompat.setChecked(true);
        changeSwitchCompatStatus(sleepModeSwitchCompat);
        if(mSpeaker.isFWVersionMoreThanAndEqual101024()) {
            // The time is sent as lowercase hex padded to an even number of digits. For example, 5
            // gives "5", padded to "05", so the argument is "FC0105"; 30 gives "1e", so "FC011e";
            // 300 gives "12c", padded to "012c".
            String timeString = Integer.toHexString(sleepModeTime);
            if(timeString.length() % 2 == 1 ){
                timeString = "0" + timeString;
            }
            mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "FC01" + timeString , true);
        }
        else{
            mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "FC01" , true);
        }
        SleepModeStatus status = new SleepModeStatus();
        status.setStatus(1);
        // The Speaker model is updated directly after the command is posted, before any device
        // reply, followed by a LearnModeCommand.
        mSpeaker.setSleepModeStatusNormal(status);
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), LearnModeCommand.INSTANCE);
        MatomoUtil.sendData("sleepmode", "setting", "on");
    }

    @Override
    public void onCloseSleepModeDialogPositiveClick(DialogInterface dialogInterface) {
        sleepModeSwitchCompat.setChecked(false);
        changeSwitchCompatStatus(sleepModeSwitchCompat);
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, "FC00" , true);
        SleepModeStatus status = new SleepModeStatus();
        status.setStatus(0);
        mSpeaker.setSleepModeStatusNormal(status);
        mSpeakerBinder.postCommand(mSpeaker.getDevice(), LearnModeCommand.INSTANCE);
        MatomoUtil.sendData("sleepmode", "setting", "off");
    }

    private void dismissCancelDialogFragment(){
        // Called on every TWS_LAST_MODE update. An ungrouped mode ("00" or "03") stops polling,
        // restores the "on" title and dismisses the progress dialog if it is showing. Any other
        // mode keeps the "off" title and leaves the Timer polling.
        if(mSpeaker.getTwsBeforeMode().equals("00") || mSpeaker.getTwsBeforeMode().equals("03") ){
            if (null != getDeviceRoleTimer) {
                getDeviceRoleTimer.cancel();
            }

            twsGuideTextView.setText(R.string.setting_tws_on_title);
            if (null != cancelTwsProgressBarDialogFragment || cancelTwsProgressBarDialogFragment.isAdded()) {
                if (cancelTwsProgressBarDialogFragment.isVisible()) {
                    cancelTwsProgressBarDialogFragment.dismiss();
                } else {
                    return;
                }
            }
        }
        else{
            twsGuideTextView.setText(R.string.setting_tws_off_title);
        }
    }

    private void dismissDialogIfVisible(DialogFragment dialogFragment) {
        if(null != dialogFragment && dialogFragment.isVisible()) {
            dialogFragment.dismiss();
        }
    }

    /**
     * The Speaker passes a CommandType as arg. The first four types form one else-if chain.
     * TWS_LAST_MODE is tested separately, after that chain.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (!o.equals(mSpeaker)) {
            return;
        }
        if (arg.equals(CommandType.AUDIO_TONE)) {
            initToneSwitchCompatUI();
        } else if (arg.equals(CommandType.AUTO_POWER_OFF)) {
            initAutoPowerOffSwitchUI();
        }
        else if(arg.equals(CommandType.MMI_SOUND_MODE_RESTORATION)){
            initSoundModeRestorationSwitchUI();
        }
        else if (arg.equals(CommandType.SLEEP_MODE)) {
            initSleepModeSwitchUI();
        }
        if(arg.equals(CommandType.TWS_LAST_MODE)) {
            dismissCancelDialogFragment();
        }
    }
}
