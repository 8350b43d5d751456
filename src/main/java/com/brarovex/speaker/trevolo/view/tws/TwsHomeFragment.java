/*
 * Runs the home screen for a paired TWS speaker set. It shows a battery view for each speaker, a
 * link status view, a learn mode view, tone-test buttons and a hearing test icon. onViewCreated
 * leaves for the normal home screen when getTwsBeforeMode is "00"; otherwise it wires the buttons
 * and, on newer firmware, pushes each stored EQ table once. onResume registers this fragment as an
 * Observer of the current Speaker, sends the first status commands, starts two polling Timers and
 * may show firmware or hearing test dialogs. update() then redraws views as the Speaker reports
 * each CommandType, and onPause undoes the onResume registration, timers and queued commands.
 */
package com.brarovex.speaker.trevolo.view.tws;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.ble.bean.LinkStatus;
import com.brarovex.speaker.ble.bean.TwsStatus;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.GetSleepModeStatusCommand;
import com.brarovex.speaker.ble.command.GetTwsStatusCommand;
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
import com.brarovex.speaker.trevolo.view.main.MainActivity;
import com.brarovex.speaker.trevolo.widget.CanChangeLearnModeView;
import com.brarovex.speaker.trevolo.widget.LinkStatusView;
import com.brarovex.speaker.trevolo.widget.TwsBatteryView;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class TwsHomeFragment extends BaseFragment implements Observer, FWSuggestUpdateDialogFragment.NoticeDialogListener {

    private final static String TAG = "TwsHomeFragment";
    /**
     * Stays true until the firmware dialog is answered or a forced update is shown; while true,
     * onResume offers the advice-update dialog, and it survives recreation through the saved
     * state.
     */
    private boolean isFirstCome = true;
    /**
     * Derived from getTwsStatus() == 1; starts true so the left battery view is drawn as connected
     * until a status arrives.
     */
    private boolean isTwsConnected = true; // Tws 是否已連接
    /**
     * Filled from the speaker in onViewCreated and refreshed on each TWS_SALVE_ID notification.
     */
    private String salveName = ""; // 副喇叭名稱
    private String masterName = ""; // 主喇叭名稱
    /**
     * Reset to true on every disconnected status so the next connected status re-enables the test
     * button exactly once.
     */
    private boolean isFirstTwsStatus = true; // wts 狀態 紀錄初次狀態
    /**
     * Lets a connected Read_LinkStatus reply trigger a single LinkStatusCommand; a disconnected
     * reply re-arms it.
     */
    private boolean a2dpStatus = true; // 決定在有連接狀態的時候發送獲取是否為等待連接的 command

    /**
     * Period of learnModeTimer, which polls link status and any missing device names, not the mode
     * itself.
     */
    private static final long MODE_PERIOD = 3L * 1000; // 讀取當前的模式(輪詢機制)
    /**
     * 300 * 1000 ms = 300000 ms, the battery and TWS status polling period.
     */
    private static final long BATTERY_PERIOD = 300L * 1000; // 輪詢機制,週期為五分鐘
    /**
     * Activity-private preferences whose only key used here is trevolo_hearing_test_first.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPref;

    /**
     * Both timers are created in each onResume and cancelled in onPause; a cancelled Timer can't
     * take new tasks, so fresh ones are needed.
     */
    private Timer batteryTimer;
    private Timer learnModeTimer;

    private ImageView imageViewMasterTest;
    private ImageView imageViewSalverTest;

    private TwsBatteryView twsBatteryViewMasterRight;
    private TwsBatteryView twsBatteryViewSalverLeft;
    private CanChangeLearnModeView learnModeView;
    private LinkStatusView linkStatusView;
    private ImageView hearingTestImageView;
    private SpeakerService.SpeakerBinder speakerBinder;
    private Speaker mSpeaker;
    private FWSuggestUpdateDialogFragment fwSuggestUpdateDialogFragment;
    private BQItemRepository bqItemRepository;
    private AppDatabase database;
    /**
     * Type 0 and type 1 sources; assigned only under isFWVersionMoreThanAndEqual1090, the same
     * check that guards their reads in updateHearingTestUI.
     */
    private LiveData<BQItem> musicLiveData;
    private LiveData<BQItem> voiceLiveData;
    /**
     * Make each EQ table command go out only on the first LiveData emission; both are kept in the
     * saved state.
     */
    private boolean isFirstMusic = true;
    private boolean isFirstVoice = true;
    /**
     * Loaded from preferences in onCreate; once false, the hearing test dialog is never offered
     * again.
     */
    private boolean isFirstHearingTest;
    /**
     * False while a firmware or hearing test dialog is up, so showHearingTestDialog won't stack a
     * second dialog.
     */
    private boolean isCanShowDialog = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binder, repository and preferences are set up here, before any view exists, because
        // onViewCreated and onResume use them at once.
        super.onCreate(savedInstanceState);
        speakerBinder = getSpeakerBinder();
        database = AppDatabase.getInstance(getContext());
        bqItemRepository = BQItemRepository.getInstance(database.getBQItemDao());

        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        isFirstHearingTest = sharedPref.getBoolean("trevolo_hearing_test_first", true);
    }

    /**
     * Last mode drawn by update(); an equal mode skips the redraw, and sleep mode clears it so the
     * next change is always drawn.
     */
    private LearnMode learnMode;
    private boolean isFirstLearnMode = true;
    /**
     * Limits the "speaker"/"manual" analytics event to the first LEARN_MODE notification after
     * creation.
     */
    private boolean isCurrentPageFirst = true;  //是否第一次進到 home page
    /**
     * Baseline for that comparison; restored in onCreateView and saved in onSaveInstanceState.
     */
    private int lastLearnModeCode = 0;          //最後一次學習模式的 code -- for matomo

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Only lastLearnModeCode is restored here; the boolean flags are restored in onViewCreated
        // after the non-TWS redirect check.
        if (savedInstanceState != null) {
            lastLearnModeCode = savedInstanceState.getInt("lastLearnModeCode");
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tws_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        twsBatteryViewMasterRight = view.findViewById(R.id.battery_right);
        twsBatteryViewSalverLeft = view.findViewById(R.id.battery_left);
        imageViewSalverTest = view.findViewById(R.id.iv_tws_salver_test);
        imageViewMasterTest = view.findViewById(R.id.iv_tws_master_test);
        linkStatusView = view.findViewById(R.id.linkStatusView);
        learnModeView = view.findViewById(R.id.learnModeView);
        hearingTestImageView = view.findViewById(R.id.iv_hearing_test);

        // Global mode flag: 1 while this TWS screen is active, set back to 0 when redirecting.
        MainActivity.APP_MODE = 1; //Tws
        Log.d(TAG, "onViewCreated: ");
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        // 如果此喇叭並非Tws喇叭則回首頁
        if ("00".equals(mSpeaker.getTwsBeforeMode())) {
            //重新回到首頁清除 back stack
            MainActivity activity = (MainActivity) getActivity();
            // A speaker whose getTwsBeforeMode is "00" gets the normal home screen: select the
            // welcome tab, pop the stack back to homeFragment, reset APP_MODE and navigate; the
            // return skips all listener and LiveData setup.
            activity.getBottomNavigation().setSelectedItemId(R.id.welcomeFragment);
            activity.getNavController().popBackStack(R.id.homeFragment, false);
            MainActivity.APP_MODE = 0;
            Navigation.findNavController(getView()).navigate(R.id.action_global_homeFragment);
            return;
        }

        if (savedInstanceState != null) {
            isFirstCome = savedInstanceState.getBoolean("isFirstCome");
            isFirstMusic = savedInstanceState.getBoolean("isFirstMusic");
            isFirstVoice = savedInstanceState.getBoolean("isFirstVoice");
            isFirstLearnMode = savedInstanceState.getBoolean("isFirstLearnMode");
        }

        // On first creation only, reports the current mode as "app"/"default" and stores its code
        // as the baseline that update() compares against.
        if (isFirstLearnMode) {
            isFirstLearnMode = false;
            MatomoUtil.sendLearnMode("home_status", "home"
                    , getLearnModeEventName(mSpeaker.getLearnMode()), "app", "default");
            lastLearnModeCode = mSpeaker.getLearnMode().getModeCode();
        }

        salveName = mSpeaker.getTwsBluetoothDeviceName();
        // Marks the pair connected on entry; actual TWS status replies later update
        // isTwsConnected.
        mSpeaker.setTwsConnected(true);
        initAddListener();

        // Hearing test features need firmware at or above 1090; older speakers get the icon
        // hidden.
        if (mSpeaker.isFWVersionMoreThanAndEqual1090()) {
            hearingTestImageView.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_global_hearingModeListFragment));
            musicLiveData = bqItemRepository.loadBQItemByTypeAndStatus(0);
            musicLiveData.observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<BQItem>() {
                @Override
                public void onChanged(BQItem bqItem) {
                    // First emission only: a stored music item sends slot 0 enabled with its
                    // table; no item sends slot 0 disabled with a zero table. Every emission still
                    // refreshes the icon.
                    if (isFirstMusic) {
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
            // Same as the music observer but for type 1 and slot 1.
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
            hearingTestImageView.setVisibility(View.GONE);
        }
    }


    private void initAddListener() {
        // Each test button posts its own fixed command string, then twsToneTest locks that button
        // while the tone plays.
        imageViewSalverTest.setOnClickListener(v -> {
            // 副喇叭測試
            speakerBinder.postCommand(mSpeaker.getDevice(),
                    AllSettingCommand.INSTANCE, "D00301", true);
            twsToneTest(imageViewSalverTest);
        });

        imageViewMasterTest.setOnClickListener(v -> {
            // 主喇叭測試
            speakerBinder.postCommand(mSpeaker.getDevice(),
                    AllSettingCommand.INSTANCE, "D00300", true);
            twsToneTest(imageViewMasterTest);
        });
    }

    /**
     * Disables the button and shows the playing icon, then after 2000 ms restores the normal icon
     * and clickability, so taps during that window post nothing.
     */
    public void twsToneTest(ImageView imageView) {
        imageView.setClickable(false);
        imageView.setImageResource(R.drawable.ic_tws_test_playing);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(R.drawable.ic_tws_test_normal);
                imageView.setClickable(true);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        // 初始化 TwsHome View
        super.onResume();
        // Views are looked up again from the current view, since update() and the update methods
        // below draw through these fields.
        twsBatteryViewMasterRight = getView().findViewById(R.id.battery_right);
        twsBatteryViewSalverLeft = getView().findViewById(R.id.battery_left);
        imageViewSalverTest = getView().findViewById(R.id.iv_tws_salver_test);
        imageViewMasterTest = getView().findViewById(R.id.iv_tws_master_test);
        linkStatusView = getView().findViewById(R.id.linkStatusView);
        learnModeView = getView().findViewById(R.id.learnModeView);

        Log.d(TAG, "onResume: ");
        batteryTimer = new Timer();
        learnModeTimer = new Timer();
        // Registered before the commands are posted so their replies reach update().
        mSpeaker.addObserver(this);
        // The linked-database value from the speaker with "00" appended forms the argument.
        speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE, mSpeaker.getDataBaseBTMStatus().getLinkedDataBase() + "00");
        speakerBinder.postCommand(mSpeaker.getDevice(), ReadLinkStatusCommand.INSTANCE);
        speakerBinder.postCommand(mSpeaker.getDevice(), GetSleepModeStatusCommand.INSTANCE);
        speakerBinder.postCommand(mSpeaker.getDevice(), BatteryCommand.INSTANCE);
        speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "02"); // Salver Status
        // Names are only asked for when missing: "04" when the TWS device name is empty, "03" when
        // the device reports no name.
        if (mSpeaker.getTwsBluetoothDeviceName().equals("")){
            speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "04");
        }
        if (mSpeaker.getDevice().getName() == null){
            speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "03"); // 本體的藍芽ID(peer_ID)
        }
        // 輪詢機制
        batteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(), BatteryCommand.INSTANCE);
                speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "02"); // Salver Status
            }
        }, BATTERY_PERIOD, BATTERY_PERIOD);

        // First run after 2000 ms, then every 3 s; it keeps re-asking for missing names until they
        // are known.
        learnModeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(), ReadLinkStatusCommand.INSTANCE);
                if (mSpeaker.getDevice().getName() == null){
                    speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "03"); // 本體的藍芽ID(peer_ID)
                }
                if (mSpeaker.getTwsBluetoothDeviceName().equals("")){
                    speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "04");
                }
            }
        }, 2000, MODE_PERIOD);

        // 電量初始化
        TwsStatus salveBatteryTwsStatus = mSpeaker.getSalveBatteryTwsStatus();
        // A zero-level, zero-voltage placeholder of type 1 means
        // getSalveBatteryTwsStatus().getBattery() below and in update() never gets a null status.
        if (salveBatteryTwsStatus == null) {
            TwsStatus twsStatus = new TwsStatus();
            Battery battery = new Battery();
            battery.setLevel(0);
            battery.setVoltage(0);
            twsStatus.setBattery(battery);
            twsStatus.setType(1); //type 一定會是 salve
            mSpeaker.setSalveBatteryTwsStatus(twsStatus);
        }
        // The advice dialog appears only while isFirstCome is true; the forced one appears on
        // every resume. Both clear isCanShowDialog, which makes showHearingTestDialog below do
        // nothing; onDialogNegativeClick offers it later.
        if (mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_ADVICE_UPDATE && isFirstCome) {  //如果是建議才需要判斷是否顯示
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(this, Speaker.HAS_REQUEST_ADVICE_UPDATE);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            isCanShowDialog = false;
        }
        if (mSpeaker.getOtaFWUpdateType() == Speaker.HAS_REQUEST_FORCE_UPDATE) {  //forced 每次都會顯示
            isFirstCome = false;
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(this, Speaker.HAS_REQUEST_FORCE_UPDATE);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            isCanShowDialog = false;
        }
        showHearingTestDialog();
        // 顯示 view
        if (mSpeaker.getTwsStatus() != null) {
            isTwsConnected = mSpeaker.getTwsStatus().getTwsStatus() == 1;
        }
        // Type 0 draws the left view with the live connection flag; type 1 draws the right view
        // and always passes true.
        updateBatteryUI(twsBatteryViewSalverLeft, mSpeaker.getSalveBatteryTwsStatus().getBattery(), salveName, 0, isTwsConnected);
        updateBatteryUI(twsBatteryViewMasterRight, mSpeaker.getBattery(), mSpeaker.getTwsMasterBluetoothDeviceName(), 1, true);
        updateLearnMode(mSpeaker, true);
        updateLinkStatus(mSpeaker, true);
    }

    public void clearCommand() {
        try {
            // Any exception, such as no handler for the device, is logged and ignored.
            TreVoloGattManager.getInstance(getContext()).getGattHandler(mSpeaker.getDevice()).clearQueue();
        } catch (Exception e) {
            Log.d(TAG, "onPause: 无法清空记录");
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume: stops notifications, stops polling, drops an open firmware dialog and
        // clears the device's queued commands so polls already queued aren't sent after the screen
        // is left.
        super.onPause();
        mSpeaker.deleteObserver(this);
        learnModeTimer.cancel();
        batteryTimer.cancel();
        if (fwSuggestUpdateDialogFragment != null && fwSuggestUpdateDialogFragment.isAdded()) {
            fwSuggestUpdateDialogFragment.dismiss();
        }
        try {
            TreVoloGattManager.getInstance(getContext()).getGattHandler(mSpeaker.getDevice()).clearQueue();
        } catch (Exception e) {
            Log.d(TAG, "onPause: 无法清空记录");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications from the current speaker count; arg is one CommandType, so at most
        // one branch below does work.
        if (o == mSpeaker) {

            if (arg == CommandType.BATTERY) {
                updateBatteryUI(twsBatteryViewMasterRight, mSpeaker.getBattery(), mSpeaker.getTwsMasterBluetoothDeviceName(), 1, true);
            }

            if (arg == CommandType.LEARN_MODE || arg == CommandType.SLEEP_MODE) {
                // 如果更新模式就更新語音辨識
                // 睡眠模式通知更新語音辨識
                if (arg == CommandType.LEARN_MODE) {
                    // Example: the baseline code is music when the fragment is created; if the
                    // first LEARN_MODE reply carries the voice code, one "speaker"/"manual" event
                    // is sent, and isCurrentPageFirst then blocks any more.
                    if (isCurrentPageFirst && !isFirstLearnMode) {
                        if (mSpeaker.getLearnMode().getModeCode() != lastLearnModeCode) {
                            MatomoUtil.sendLearnMode("home_status", "home"
                                    , getLearnModeEventName(mSpeaker.getLearnMode()), "speaker", "manual");
                        }
                        isCurrentPageFirst = false;
                    }
                    // The code is always recorded, even when no event is sent, so it is restored
                    // correctly later.
                    lastLearnModeCode = mSpeaker.getLearnMode().getModeCode();
                }

                // Firmware above 1070 in sleep status 1: clear learnMode and redraw, returning
                // before the equality check so the next non-sleep reply is always drawn.
                if (mSpeaker.isFWVersionMoreThan1070() && mSpeaker.getSleepModeStatus().getStatus() == 1) {
                    learnMode = null;
                    updateHearingTestUI();
                    updateLearnMode((Speaker) o, true);
                    return;
                }

                Speaker speaker = (Speaker) o;
                LearnMode newLearnMode = speaker.getLearnMode();
                // Equality follows LearnMode.equals; an unchanged mode skips both redraws.
                if (learnMode != null && learnMode.equals(newLearnMode)) {
                    return;
                }
                updateHearingTestUI();
                updateLearnMode(speaker, true);

                learnMode = newLearnMode;
            }

            if (arg == CommandType.LINK_STATUS || arg == CommandType.Read_LinkStatus_Command) {
                if (arg == CommandType.LINK_STATUS) {
                    // A non-empty linked device name counts as connected, and a new LinkStatus
                    // with connect true replaces the old one.
                    if (mSpeaker.getLinkedDeviceName() != null && !mSpeaker.getLinkedDeviceName().equals("")) {
                        LinkStatus linkStatus = new LinkStatus();
                        linkStatus.setConnect(true);
                        mSpeaker.setLinkStatus(linkStatus);
                    }
                }
                // Example with 3 s polls: disconnected, disconnected, connected, connected sends
                // one LinkStatusCommand at the first connected reply; only a later disconnect
                // re-arms it.
                if (arg == CommandType.Read_LinkStatus_Command) {
                    if (!mSpeaker.getLinkStatus().isConnect()) {
                        mSpeaker.setLinkedDeviceName(null);
                        a2dpStatus = true;
                    } else {
                        if (a2dpStatus) {
                            speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE, mSpeaker.getDataBaseBTMStatus().getLinkedDataBase() + "00");
                            a2dpStatus = false;
                        }
                    }
                }

                updateLinkStatus(mSpeaker, true);
            }

            // Uses the cached connection flag; TWS_STATUS is what changes it.
            if (arg == CommandType.TWS_SALVE_BATTERY) {
                updateBatteryUI(twsBatteryViewSalverLeft, mSpeaker.getSalveBatteryTwsStatus().getBattery(), salveName, 0, isTwsConnected);
            }
            // When connected, asks again for status "02" and name "04". The first connected status
            // after a disconnect restores the test button, which updateBatteryUI disables while
            // disconnected.
            if (arg == CommandType.TWS_STATUS) {
                isTwsConnected = mSpeaker.getTwsStatus().getTwsStatus() == 1;
                if (isTwsConnected) {
                    speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "02"); // Salver Status
                    speakerBinder.postCommand(mSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "04");
                    if (isFirstTwsStatus) {
                        imageViewSalverTest.setClickable(true);
                        imageViewSalverTest.setImageResource(R.drawable.ic_tws_test_normal);
                    }
                    isFirstTwsStatus = false;
                } else {
                    isFirstTwsStatus = true;
                }
                updateBatteryUI(twsBatteryViewSalverLeft, mSpeaker.getSalveBatteryTwsStatus().getBattery(), salveName, 0, isTwsConnected);
            }
            // The new name is kept in salveName so the polling and status redraws keep showing it.
            if (arg == CommandType.TWS_SALVE_ID){
                salveName = mSpeaker.getTwsBluetoothDeviceName();
                updateBatteryUI(twsBatteryViewSalverLeft, mSpeaker.getSalveBatteryTwsStatus().getBattery(), salveName, 0, isTwsConnected);
            }
            if (arg == CommandType.TWS_MASTER_ID) {
                updateBatteryUI(twsBatteryViewMasterRight, mSpeaker.getBattery(), mSpeaker.getTwsMasterBluetoothDeviceName(), 1, true);
            }
        }
    }

    // 更新顯示電量 ui
    private void updateBatteryUI(TwsBatteryView twsBatteryView, Battery battery, String name, int type, boolean isTwsConnected) {
        // On a null view both fields are looked up again for later calls, but this call's own
        // parameter stays null, so nothing is drawn this time.
        if (twsBatteryView == null) {
            Log.d(TAG, "updateBatteryUI: customView is null " + name);
            twsBatteryViewMasterRight = getView().findViewById(R.id.battery_right);
            twsBatteryViewSalverLeft = getView().findViewById(R.id.battery_left);
        }
        if (twsBatteryView != null) {
            twsBatteryView.updateBatteryUI(battery, name, type, isTwsConnected);
        }
        // Whichever view is drawn, a disconnected flag disables the left test button; right-view
        // calls always pass true, so they never disable it.
        if (!isTwsConnected) {
            imageViewSalverTest.setClickable(false);
            imageViewSalverTest.setImageResource(R.drawable.ic_tws_test_disable);
        }
    }

    /**
     * A null view is only looked up, with no drawing; the next call draws the learn mode.
     */
    public void updateLearnMode(Speaker mSpeaker, boolean isTwsMode) {
        if (learnModeView == null) {
            Log.d(TAG, "updateLearnMode: is null ");
            learnModeView = getView().findViewById(R.id.learnModeView);
        } else {
            learnModeView.updateLearnModeUI(mSpeaker, isTwsMode);
        }
    }

    // 更新顯示Link裝置
    public void updateLinkStatus(Speaker mSpeaker, boolean isTwsMode) {
        // Same pattern as updateLearnMode: a null view is looked up and drawing waits for the next
        // call.
        if (linkStatusView == null) {
            Log.d(TAG, "updateLinkStatus: is null");
            linkStatusView = getView().findViewById(R.id.linkStatusView);
        } else {
            linkStatusView.updateLinkedDeviceUI(mSpeaker, isTwsMode);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved values are read back in onCreateView (lastLearnModeCode) and onViewCreated
        // (the four flags).
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstCome", isFirstCome);
        outState.putBoolean("isFirstMusic", isFirstMusic);
        outState.putBoolean("isFirstVoice", isFirstVoice);
        outState.putBoolean("isFirstLearnMode", isFirstLearnMode);
        outState.putInt("lastLearnModeCode", lastLearnModeCode);
    }

    /**
     * In music or voice mode the icon turns on when that type's LiveData holds an item and off
     * otherwise; CM mode is always off; any other mode code leaves the icon as it was.
     */
    private void updateHearingTestUI() {
        Log.d(TAG, "updateHearingTestUI: 更新hearing test");
        if (mSpeaker.isFWVersionMoreThanAndEqual1090()) {
            // 更新 hearing test 圖片
            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_MUSIC) { // music
                if (musicLiveData.getValue() != null) {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_on);
                } else {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                }
                hearingTestImageView.setVisibility(View.VISIBLE);
            }
            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_VOICE) { // voice
                if (voiceLiveData.getValue() != null) {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_on);
                } else {
                    hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                }
                hearingTestImageView.setVisibility(View.VISIBLE);
            }
            if (mSpeaker.getLearnMode().getModeCode() == LearnMode.LEARNING_MODE_CM) { // live
                hearingTestImageView.setImageResource(R.drawable.ic_icon_home_personal_audio_off);
                hearingTestImageView.setVisibility(View.VISIBLE);
            }
        } else {
            hearingTestImageView.setVisibility(View.GONE);
        }
    }

    private void showHearingTestDialog() {
        // Needs first-ever use, no other dialog showing, and firmware at or above 1090.
        if (isFirstHearingTest && isCanShowDialog && mSpeaker.isFWVersionMoreThanAndEqual1090()) {
            CommonDialogFragment hearingTestDialogFragment = new CommonDialogFragment(new CommonDialogFragment.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogInterface dialog) {
                    // Both buttons dismiss the dialog, log the choice and allow dialogs again;
                    // only this one navigates to the hearing test.
                    dialog.dismiss();
                    isCanShowDialog = true;
                    MatomoUtil.sendData("hearing_test_popup", "hearing_test", "test");
                    Navigation.findNavController(getView()).navigate(R.id.action_global_hearingBeginningFragment);
                }

                @Override
                public void onDialogNegativeClick(DialogInterface dialog) {
                    dialog.dismiss();
                    MatomoUtil.sendData("hearing_test_popup", "hearing_test", "later");
                    isCanShowDialog = true;
                }
            }, getString(R.string.hearingTestAlertTitle), getString(R.string.hearingTestAlertDescription), getString(R.string.hearingTestAlertCancelButton), getString(R.string.hearingTestButtonTitle));
            // The flag is cleared in memory and in preferences as the dialog opens, so it is
            // offered once whichever button is pressed.
            isFirstHearingTest = false;
            hearingTestDialogFragment.show(getParentFragmentManager(), "gohearingTestDialogFragment");
            isCanShowDialog = false;
            editor.putBoolean("trevolo_hearing_test_first", false);
            editor.apply();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogInterface dialog) {
        // Answer from the firmware dialog: leave for the version update screen and stop offering
        // the advice dialog.
        isFirstCome = false;
        Navigation.findNavController(getView()).navigate(R.id.action_twsHomeFragment_to_versionUpdateFragment);
    }

    @Override
    public void onDialogNegativeClick(DialogInterface dialog) {
        // Declining the update ends the advice dialog for this fragment and offers the hearing
        // test dialog that onResume held back.
        isFirstCome = false;
        isCanShowDialog = true;
        showHearingTestDialog();
    }

    public String getLearnModeEventName(LearnMode learnMode) {
        // Music maps to "music", voice to "vdolearning", and every other code, CM included, to
        // "livelearning".
        int learnCode = learnMode.getModeCode();
        String learnModeEventName;
        if (learnCode == LearnMode.LEARNING_MODE_MUSIC) {
            learnModeEventName = "music";
        } else if (learnCode == LearnMode.LEARNING_MODE_VOICE) {
            learnModeEventName = "vdolearning";
        } else {
            learnModeEventName = "livelearning";
        }
        return learnModeEventName;
    }
}
