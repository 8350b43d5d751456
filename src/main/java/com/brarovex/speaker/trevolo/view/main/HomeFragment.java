/*
 * Home screen for the current speaker: it shows battery, link status and learn mode, polls the
 * speaker for changes and pushes stored EQ tables to it. onCreate picks up the current Speaker,
 * the service binder, the BQItem repository and the activity preferences, and later callbacks rely
 * on these. onViewCreated draws the cached speaker state and subscribes to the music and voice
 * BQItem LiveData. onResume posts read commands, registers as an Observer on the speaker, starts
 * two polling Timers and may show firmware update or hearing-test dialogs. onPause undoes the
 * observer and timers, and update() turns each CommandType notification into a view refresh.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.ble.bean.LinkStatus;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.GetSleepModeStatusCommand;
import com.brarovex.speaker.ble.command.LinkStatusCommand;
import com.brarovex.speaker.ble.command.ReadLinkStatusCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dao.AppDatabase;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dao.BQItemRepository;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.widget.BatteryView;
import com.brarovex.speaker.trevolo.widget.CanChangeLearnModeView;
import com.brarovex.speaker.trevolo.widget.LinkStatusView;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The java.util Observer side receives speaker notifications, and the NoticeDialogListener methods
 * at the end serve only the firmware update dialog; the hearing-test prompt has its own anonymous
 * listener.
 */
public class HomeFragment extends BaseFragment implements Observer, FWSuggestUpdateDialogFragment.NoticeDialogListener {

    private final String TAG = HomeFragment.class.getSimpleName();

    private BatteryView batteryView;
    private LinkStatusView linkStatusView;
    private CanChangeLearnModeView learnModeView;
    private ImageView hearingTestImageView;
    /**
     * Gates the suggested-update dialog. It goes false when either firmware dialog button is
     * pressed or a forced update is shown, and survives recreation through the saved state.
     */
    private boolean isFirstCome = true;
    /**
     * True means the next "connected" link read should request the linked device name with
     * LinkStatusCommand. It is re-armed on every disconnect, so the request goes out once per
     * connection.
     */
    private boolean a2dpStatus = true;
    /**
     * Stays true until the hearing-test prompt has been shown once, then is persisted as false.
     */
    private boolean isFirstHearingTest; // 偏好數值
    /**
     * isFirstMusic and isFirstVoice limit the EQ table push to the first emission of each
     * LiveData.
     */
    private boolean isFirstMusic = true;
    private boolean isFirstVoice = true;
    /**
     * False while a firmware or hearing-test dialog is up, so the hearing-test prompt never stacks
     * on another dialog.
     */
    private boolean isCanShowDialog = true;
    private boolean isFirstLearnMode = true;
    /**
     * Only ever set to false, so at most one "speaker"/"manual" learn-mode event is sent per
     * fragment instance.
     */
    private boolean isCurrentPageFirst = true;

    /**
     * Mode code last seen, compared in update() to tell whether the speaker changed mode.
     */
    private int lastLearnModeCode = 0;
    private Timer batteryTimer;
    private Timer linkStatusTimer;
    /**
     * 5 * 60 * 1000 = 300000 ms between battery reads; LINK_STATUS_PERIOD is 3000 ms.
     */
    private static final long BATTERY_PERIOD = 5 * 60 * 1000L;
    private static final long LINK_STATUS_PERIOD = 3 * 1000L;

    private LiveData<BQItem> musicLiveData;
    private LiveData<BQItem> voiceLiveData;

    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private AppDatabase database;
    private BQItemRepository bqItemRepository;
    private FWSuggestUpdateDialogFragment fwSuggestUpdateDialogFragment;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Last learn mode drawn by update(). Null forces the next notification to redraw.
     */
    private LearnMode learnMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        database = AppDatabase.getInstance(getContext());
        bqItemRepository = BQItemRepository.getInstance(database.getBQItemDao());

        // Preferences private to the hosting activity, holding the hearing-test first-run flag.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        isFirstHearingTest = sharedPref.getBoolean("trevolo_hearing_test_first", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the mode code is restored here; the boolean flags are restored in onViewCreated.
        if (savedInstanceState != null) {
            lastLearnModeCode = savedInstanceState.getInt("lastLearnModeCode");
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");

        // Views are looked up again on every resume before update() can use them.
        linkStatusView = getView().findViewById(R.id.linkStatusView);
        learnModeView = getView().findViewById(R.id.learnModeView);
        batteryView = getView().findViewById(R.id.batteryView);
        // One immediate read of battery, sleep mode and link status, because the timers below wait
        // a full period before their first run.
        speakerBinder.postCommand(mSpeaker.getDevice(), BatteryCommand.INSTANCE);
        speakerBinder.postCommand(mSpeaker.getDevice(), GetSleepModeStatusCommand.INSTANCE);
        speakerBinder.postCommand(mSpeaker.getDevice(), ReadLinkStatusCommand.INSTANCE);
        // The payload is the speaker's linked database string with "00" appended, the same one
        // update() sends when a connection appears.
        speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE, mSpeaker.getDataBaseBTMStatus().getLinkedDataBase()+"00");
        MainActivity.APP_MODE = 0;
        // Registered only while resumed, because onPause removes it, so update() never runs
        // against a paused screen.
        mSpeaker.addObserver(this);

        // 每5分鐘讀取電量
        batteryTimer = new Timer();
        linkStatusTimer = new Timer();
        // TimerTask runs on the Timer's own background thread, not the main thread.
        batteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(), BatteryCommand.INSTANCE);
            }
        }, BATTERY_PERIOD, BATTERY_PERIOD);

        // 每3秒讀取link status
        linkStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(), ReadLinkStatusCommand.INSTANCE);
            }
        }, LINK_STATUS_PERIOD, LINK_STATUS_PERIOD);

        // If onPause dismisses this dialog before a button is pressed, isFirstCome stays true and
        // the dialog returns on the next resume.
        if (mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_ADVICE_UPDATE && isFirstCome) {
            // 建議更新
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(this, 1);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            isCanShowDialog = false;
        }

        // The forced-update dialog is checked on every resume, whatever isFirstCome holds.
        if (mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_FORCE_UPDATE) {
            // 強制更新
            isFirstCome = false;
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(this, 2);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            isCanShowDialog = false;
        }

        // Does nothing if a firmware dialog above just cleared isCanShowDialog. In that case the
        // negative button of that dialog calls it again.
        showHearingTestDialog();
    }

    /**
     * The flag is persisted when the prompt is shown, not when it is answered, so it appears at
     * most once per preference store. If the firmware check fails, nothing is shown or written and
     * the prompt can still appear later.
     */
    private void showHearingTestDialog() {
        if (isFirstHearingTest && isCanShowDialog) {
            // 初次使用請到hearingTest測試

            if (mSpeaker.isFWVersionMoreThanAndEqual1090()) {
                CommonDialogFragment gohearingTestDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogInterface dialog) {
                        dialog.dismiss();
                        // Both buttons re-enable isCanShowDialog so later dialogs are allowed
                        // again.
                        isCanShowDialog = true;

                        // Matomo
                        MatomoUtil.sendData("hearing_test_popup", "hearing_test", "test");

                        Navigation.findNavController(HomeFragment.this.getView()).navigate(R.id.action_global_hearingBeginningFragment);
                    }

                    @Override
                    public void onDialogNegativeClick(DialogInterface dialog) {
                        dialog.dismiss();
                        isCanShowDialog = true;

                        // Matomo
                        MatomoUtil.sendData("hearing_test_popup", "hearing_test", "later");
                    }

                }, getString(R.string.hearingTestAlertTitle), getString(R.string.hearingTestAlertDescription), getString(R.string.hearingTestAlertCancelButton), getString(R.string.hearingTestButtonTitle));
                isFirstHearingTest = false;
                gohearingTestDialogFragment.show(getParentFragmentManager(), "gohearingTestDialogFragment");
                isCanShowDialog = false;

                // apply() writes asynchronously, and the in-memory field was already cleared
                // above.
                editor.putBoolean("trevolo_hearing_test_first", false);
                editor.apply();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: ");

        linkStatusView = view.findViewById(R.id.linkStatusView);
        learnModeView = view.findViewById(R.id.learnModeView);
        batteryView = view.findViewById(R.id.batteryView);
        hearingTestImageView = view.findViewById(R.id.iv_hearing_test);

        // Saved flags keep a recreated fragment from resending EQ tables or the initial learn-mode
        // event.
        if (savedInstanceState != null) {
            isFirstCome = savedInstanceState.getBoolean("isFirstCome");
            isFirstMusic = savedInstanceState.getBoolean("isFirstMusic");
            isFirstVoice = savedInstanceState.getBoolean("isFirstVoice");
            isFirstLearnMode = savedInstanceState.getBoolean("isFirstLearnMode");
        }

        // Sends one "app"/"default" event and seeds lastLearnModeCode so update() has a baseline
        // to compare against.
        if (isFirstLearnMode) {
            isFirstLearnMode = false;
            // Matomo
            MatomoUtil.sendLearnMode("home_status", "home", getLearnModeEventName(mSpeaker.getLearnMode()), "app", "default");
            lastLearnModeCode = mSpeaker.getLearnMode().getModeCode();
        }

        // Draws from the Speaker's cached state before any reply to the resume commands arrives.
        batteryView.updateBatteryUI(mSpeaker);
        learnModeView.updateLearnModeUI(mSpeaker, false);
        linkStatusView.updateLinkedDeviceUI(mSpeaker, false);

        if (mSpeaker.isFWVersionMoreThanAndEqual1090()) {
            hearingTestImageView.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_global_hearingModeListFragment));

            // Type 0 is read as the music entry and type 1 as the voice entry, matching the 0/1
            // argument of setEqTableCommand and the mode checks in updateHearingTestUI.
            musicLiveData = bqItemRepository.loadBQItemByTypeAndStatus(0);
            musicLiveData.observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<BQItem>() {
                @Override
                public void onChanged(BQItem bqItem) {
                    // On the first emission the stored table goes to the speaker. With no row, the
                    // flag is false and the zero table is sent. Later emissions only refresh the
                    // icon.
                    if (isFirstMusic) {
                        Log.d(TAG, "onChanged: init bqitem");
                        if (bqItem != null) {
                            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(0, true, bqItem.getTable()), true);
                        } else {
                            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(0, false, "000000000000"), true);
                        }
                        isFirstMusic = false;
                    }
                    updateHearingTestUI();
                }
            });
            voiceLiveData = bqItemRepository.loadBQItemByTypeAndStatus(1);
            voiceLiveData.observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<BQItem>() {
                @Override
                public void onChanged(BQItem bqItem) {
                    if (isFirstVoice) {
                        if (bqItem != null) {
                            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(1, true, bqItem.getTable()), true);
                        } else {
                            speakerBinder.postCommand(mSpeaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setEqTableCommand(1, false, "000000000000"), true);
                        }
                        isFirstVoice = false;
                    }
                    updateHearingTestUI();
                }
            });
        } else {
            // Older firmware hides the icon and never creates musicLiveData or voiceLiveData.
            hearingTestImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops notifications first so no callback touches views after the pause.
        mSpeaker.deleteObserver(this);

        // cancel() stops future runs. A task that is already running may still finish its
        // postCommand.
        batteryTimer.cancel();
        linkStatusTimer.cancel();

        // Only dismisses. isFirstCome is left unchanged, so the suggested-update dialog can show
        // again.
        if ((fwSuggestUpdateDialogFragment != null) && (fwSuggestUpdateDialogFragment.isAdded())) {
            fwSuggestUpdateDialogFragment.dismiss();
        }
    }

    /**
     * The icon is "on" when the repository holds an entry for the current mode (music or voice).
     * CM mode always shows "off", and any other code leaves the icon untouched. The LiveData
     * fields are read only under the same firmware check that created them.
     */
    private void updateHearingTestUI() {
        Log.d(TAG, "updateHearingTestUI: 更新hearing test");
        if (mSpeaker.isFWVersionMoreThanAndEqual1090()) {
            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_MUSIC) {
                if (musicLiveData.getValue() != null) {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_on);
                } else {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                }
                hearingTestImageView.setVisibility(View.VISIBLE);
            }

            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_VOICE) {
                if (voiceLiveData.getValue() != null) {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_on);
                } else {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                }
                hearingTestImageView.setVisibility(View.VISIBLE);
            }

            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_CM) {
                /**
                 * disabled (聽力狀態必須是關閉，且 icon 需顯示為 disabled)
                 */
                hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                hearingTestImageView.setVisibility(View.VISIBLE);
            }

        } else {
            hearingTestImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Any code other than music or voice, CM included, reports "livelearning".
     */
    public String getLearnModeEventName(LearnMode learnMode) {
        String eventName;
        switch (learnMode.getModeCode()) {
            case LearnMode.LEARNING_MODE_MUSIC:
                eventName = "music";
                break;
            case LearnMode.LEARNING_MODE_VOICE:
                eventName = "vdolearning";
                break;
            default:
                eventName = "livelearning";
                break;
        }
        return eventName;
    }

    /**
     * Dispatches on the identity of arg against CommandType constants, and each branch redraws
     * only its own view.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (arg == CommandType.BATTERY) {
            batteryView.updateBatteryUI((Speaker) observable);
        }

        // Example: lastLearnModeCode is music and the first LEARN_MODE notice reports voice, so
        // one "manual" event is sent. A later change sends nothing because isCurrentPageFirst is
        // then false.
        if (arg == CommandType.LEARN_MODE || arg == CommandType.SLEEP_MODE) {
            if (arg == CommandType.LEARN_MODE) {
                // Matomo
                if (isCurrentPageFirst && !isFirstLearnMode) {
                    if (mSpeaker.getLearnMode().getModeCode() != lastLearnModeCode) {
                        MatomoUtil.sendLearnMode("home_status", "home", getLearnModeEventName(mSpeaker.getLearnMode()), "speaker", "manual");
                    }
                    isCurrentPageFirst = false;
                }
                lastLearnModeCode = mSpeaker.getLearnMode().getModeCode();
            }

            // While asleep the drawn mode is cleared, so that after waking the next notice redraws
            // even if the mode code did not change.
            if (mSpeaker.isFWVersionMoreThan1070() && mSpeaker.getSleepModeStatus().getStatus() == 0x01) {
                learnMode = null;
                updateHearingTestUI();
                learnModeView.updateLearnModeUI((Speaker) observable, true);
            } else {
                Log.d(TAG, "update: learnMode" + mSpeaker.getLearnMode());

                LearnMode learnMode = mSpeaker.getLearnMode();
                // Same code as last drawn: skip the redraw.
                if (this.learnMode != null && this.learnMode.getModeCode() == learnMode.getModeCode()) {
                } else {
                    this.learnMode = learnMode;
                    updateHearingTestUI();
                    learnModeView.updateLearnModeUI((Speaker) observable, false);
                }
            }
        }

        if (arg == CommandType.LINK_STATUS || arg == CommandType.Read_LinkStatus_Command) {

            if (arg == CommandType.LINK_STATUS) {
                // A LINK_STATUS reply with a non-empty device name marks the speaker as connected.
                if (mSpeaker.getLinkedDeviceName() != null && !mSpeaker.getLinkedDeviceName().equals("")) {
                    LinkStatus status= new LinkStatus();
                    status.setConnect(true);
                    mSpeaker.setLinkStatus(status);
                }
            }

            // Example poll sequence: disconnected, connected, connected. The first read clears the
            // name and arms a2dpStatus, the second sends one LinkStatusCommand and disarms it, and
            // the third sends nothing.
            if (arg == CommandType.Read_LinkStatus_Command) {
                if (!mSpeaker.getLinkStatus().isConnect()) {
                    mSpeaker.setLinkedDeviceName(null);
                    a2dpStatus = true;
                } else if (a2dpStatus) {
                    speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE, mSpeaker.getDataBaseBTMStatus().getLinkedDataBase()+"00");
                    a2dpStatus = false;
                }
            }
            // Redrawn after either link reply, using the state just adjusted above.
            linkStatusView.updateLinkedDeviceUI((Speaker) observable, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstCome", isFirstCome);
        outState.putBoolean("isFirstMusic", isFirstMusic);
        outState.putBoolean("isFirstVoice", isFirstVoice);
        // Saved as false so a recreated fragment does not send the "app"/"default" event again.
        outState.putBoolean("isFirstLearnMode", false);
        outState.putInt("lastLearnModeCode", lastLearnModeCode);
    }

    // Dialog button click callback
    @Override
    public void onDialogPositiveClick(DialogInterface dialog) {
        // 去更新
        isFirstCome = false;
        // Firmware dialog "update" button. isFirstCome is cleared above so the suggestion is not
        // repeated for this instance.
        Navigation.findNavController(getView()).navigate(R.id.action_homeFragment_to_versionUpdateFragment);
    }

    @Override
    public void onDialogNegativeClick(DialogInterface dialog) {
        // 稍後在說
        isFirstCome = false;
        // After the firmware dialog is declined, the pending hearing-test prompt gets its chance.
        isCanShowDialog = true;
        showHearingTestDialog();
    }
}
