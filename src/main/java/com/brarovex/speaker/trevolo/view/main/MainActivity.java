/*
 * Hosts the single navigation graph of the app, keeps the bottom navigation bar and a custom
 * action bar in step with each destination, and turns Bluetooth broadcasts into screen changes.
 * Two receivers do the Bluetooth work: one registered from onResume to onPause handles
 * smart-volume results and TWS status, and one registered from onCreate to onDestroy raises the
 * disconnect dialog. While resumed, a timer re-posts GetLastTwsModeCommand every 30 seconds.
 * whenUpdateDeviceMode switches between the normal and TWS screen sets through the static
 * APP_MODE. The public static fields are process-wide state that other screens can read and write
 * without holding this activity.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.brarovex.speaker.ble.command.GetLastTwsModeCommand;
import com.brarovex.speaker.trevolo.App;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseActivity;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dialog.BluetoothDisconnectDialogFragment;
import com.brarovex.speaker.trevolo.dialog.VolumeControllerDialogFragment;
import com.brarovex.speaker.trevolo.models.BLESpeaker;
import com.brarovex.speaker.trevolo.ota.EncryptUtils;
import com.brarovex.speaker.trevolo.ota.OTATools;
import com.brarovex.speaker.trevolo.util.ToastUtils;
import com.blankj.utilcode.utils.ScreenUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The type Main activity.
 */
public class MainActivity extends BaseActivity implements Observer {

    /**
     * Process-wide lists kept as statics so they outlive any single activity instance; nothing in
     * this class fills or reads them.
     */
    public static List<BLESpeaker> bleSpeakerList = new ArrayList<>();
    public static List<BLESpeaker> twsScanningSpeakList = new ArrayList<>();
    /**
     * Static, so a value set here is seen by every screen and is not reset when the activity is
     * recreated.
     */
    public static String speakerId = null;
    public static boolean isAgreeCollection = true;
    public static boolean isPhone = false;
    public static BQItem bqItem = new BQItem();
    /**
     * Read by the home item of the bottom bar to choose homeFragment or twsHomeFragment, and
     * rewritten only by whenUpdateDeviceMode.
     */
    public static int APP_MODE = 0; //目前模式 ，一般模式为0 ，tws模式为1
    public static boolean isHaveUpdate = false; //检查是否有固件升级
    /**
     * Volatile because it can be written from another thread while blueServiceDisconnectReceiver
     * reads it as its very first check.
     */
    public static volatile boolean isShowBlueDisconnectDialog = true; //是否显示蓝牙断开提示
    /**
     * 后台OTA升级用设备id
     */
    public static String OTA_UPDATE_DEVICE_ID = "";
    //true 可跳转 false不可跳转
    public static boolean isCanJump = true;
    /**
     * Refetched through getSpeakerBinder() right before each use, including from the timer thread,
     * so a stale binder is not kept.
     */
    private SpeakerService.SpeakerBinder speakerBinder;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Marks a disconnect that arrived while the activity was not resumed; onResume shows the
     * deferred dialog and clears the flag.
     */
    private boolean isDisConnectToDevice = false;
    private String TAG = "MainActivity";
    /**
     * Lets setActionBar select the home item only on the first arrival at homeFragment in this
     * activity instance.
     */
    private boolean isFirst = true;

    /**
     * The Show bottom navigation fragment ids.
     */
    private final int[] showBottomNavigationFragmentIds = new int[]{R.id.homeFragment,
            R.id.smartVolumeBeginFragment,
            R.id.smartVolumeDetectNoPositionFragment,
            R.id.smartVolumeResultFragment,
            R.id.failLocationFragment,
            R.id.pairedDeviceListFragment,
            R.id.editDeviceFragment,
            R.id.twsHomeFragment,
    };

    /**
     * The Direct back.
     */
    private final int[] directBack = new int[]{R.id.homeFragment,
            R.id.smartVolumeBeginFragment,
            R.id.pairedDeviceListFragment,
            R.id.welcomeFragment,
            R.id.scanningFragment,
            R.id.twsHomeFragment,
    };

    /**
     * The Volume controller dialog fragment.
     */
    private VolumeControllerDialogFragment volumeControllerDialogFragment = new VolumeControllerDialogFragment();

    /**
     * A new Timer is made in every onResume because a cancelled java.util.Timer rejects any
     * further schedule call; onPause cancels it.
     */
    private Timer commandTimer;

    /**
     * Obtained and asked to check versions once, in onCreate.
     */
    private OTATools otaTools;

    /**
     * Only hears broadcasts between onResume and onPause, so results that arrive while the
     * activity is in the background are dropped. Both disconnect actions in its filter fall
     * through without any handling.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Read before the action is matched, so every broadcast needs a current destination in
            // the nav controller.
            int currentFragment = getNavController().getCurrentDestination().getId();
            Speaker speaker = SpeakerManager.getInstance().getCurrent();
            if ("com.example.bluetooth.le.ACTION_GATT_DGETSMARTRESULT".equals(action)) {
                Log.d(TAG, "onReceive: smart音量");
                if (!isCanJump) {
                    return;
                }
                // While detection is still on screen, that fragment handles the result itself. It
                // has already moved on to the result or fail screen by the time this broadcast
                // arrives, so those are left alone too.
                if (currentFragment != R.id.smartVolumeDetectingFragment && currentFragment != R.id.smartVolumeResultFragment
                        && currentFragment != R.id.failLocationFragment) {
                    //清除后退栈并设置bottom导航
                    getBottomNavigation().setSelectedItemId(R.id.smartVolumeBeginFragment);
                    // Popping with inclusive false leaves smartVolumeBeginFragment on top, so the
                    // result or fail screen is pushed right above it and back returns to it.
                    getNavController().popBackStack(R.id.smartVolumeBeginFragment, false);
                    // Static flag on the begin screen, raised after the stack has been reset to
                    // it.
                    SmartVolumeBeginFragment.isResetTab = true;

                    if (speaker.getSmartVolume().isSuccess()) {
                        getNavController().navigate(R.id.action_global_smartVolumeResultFragment);
                    } else {
                        getNavController().navigate(R.id.failLocationFragment);
                    }
                }
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_TWS_STATUS".equals(action)) {
                if (currentFragment == R.id.twsConnectingFragment) {
                    return;
                }
                if (currentFragment == R.id.scanningFragment) {
                    return;
                }
                if (currentFragment == R.id.scanResultDevicesFragment) {
                    return;
                }
                // Each link of the chain is null-checked first, so whenUpdateDeviceMode can use
                // the current speaker without checking again.
                if (speaker != null
                        && speaker.getTreDeviceInfo() != null
                        && speaker.getTreDeviceInfo().getMCUFWVersion() != null
                        && speaker.isFWVersionMoreThanAndEqual1080()) {
                    whenUpdateDeviceMode();
                }
            }
        }
    };

    /**
     * Maps the speaker's last TWS mode string and TWS status onto APP_MODE and a screen. In mode
     * 0, "02" goes to TWS home, and "03" goes to scanning only when TWS status is 1; both set
     * APP_MODE to 1. In mode 1, "03" always returns home, "00" returns home unless a TWS setup
     * screen is showing, and "02" with status 1 goes to TWS home from one of five setup screens.
     * Example: APP_MODE 1, "00", current twsScanningFragment, so nothing changes.
     */
    private void whenUpdateDeviceMode() {
        synchronized (this) {
            final Speaker speaker = SpeakerManager.getInstance().getCurrent();
            if (APP_MODE == 0) {
                if ("02".equals(speaker.getTwsBeforeMode())) {   //不记录 0 ，有记录为 2 ，则bottomNavigator 跳转到twsHomeFragment
                    clearNavigationGoFirst();
                    getNavController().navigate(R.id.action_global_twsHomeFragment);
                    APP_MODE = 1;
                } else if ("03".equals(speaker.getTwsBeforeMode())) {  //不记录0 ，现在记录为3 ,则bottomNavigator 跳转到scanFragment
                    if (speaker.getTwsStatus() != null && speaker.getTwsStatus().getTwsStatus() == 1) {
                        clearNavigationGoFirst();
                        APP_MODE = 1;
                        getNavController().navigate(R.id.action_global_scanningFragment);
                    }
                }
            } else if (APP_MODE == 1) {
                // Taken before any navigation, so the setup-screen tests below see the screen the
                // user was on.
                int sourceFragmentId = getNavController().getCurrentDestination().getId();
                if ("03".equals(speaker.getTwsBeforeMode())) {
                    clearNavigationGoFirst();
                    APP_MODE = 0;
                    getNavController().navigate(R.id.action_global_homeFragment);
                } else if ("00".equals(speaker.getTwsBeforeMode())) {
                    if (sourceFragmentId != R.id.twsInstructionFragment
                            && sourceFragmentId != R.id.twsScanningFragment
                            && sourceFragmentId != R.id.twsScanningFailFragment
                            && sourceFragmentId != R.id.twsDevicesListFragment
                            && sourceFragmentId != R.id.twsConnectingFragment
                            && sourceFragmentId != R.id.twsConnectingFailFragment) {
                        clearNavigationGoFirst();
                        APP_MODE = 0;
                        getNavController().navigate(R.id.action_global_homeFragment);
                    }
                } else if ("02".equals(speaker.getTwsBeforeMode())) {
                    if (speaker.getTwsStatus() != null && speaker.getTwsStatus().getTwsStatus() == 1) {
                        // twsConnectingFragment is left out of this list, unlike the "00" branch,
                        // so that screen is not replaced here.
                        if (sourceFragmentId == R.id.twsInstructionFragment
                                || sourceFragmentId == R.id.twsScanningFragment
                                || sourceFragmentId == R.id.twsScanningFailFragment
                                || sourceFragmentId == R.id.twsDevicesListFragment
                                || sourceFragmentId == R.id.twsConnectingFailFragment) {
                            clearNavigationGoFirst();
                            getNavController().navigate(R.id.action_global_twsHomeFragment);
                            APP_MODE = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets each bottom tab in turn. Each setSelectedItemId goes through the item listener
     * installed in onCreate, and the following popBackStack trims the stack to that destination
     * with the destination kept. popBackStack does nothing and returns false when the destination
     * is not on the stack. Callers navigate right after this, so the new screen lands on the
     * trimmed stack.
     */
    private void clearNavigationGoFirst() {
        Log.d(TAG, "clearNavigationGoFirst: gohome");
        getBottomNavigation().setSelectedItemId(R.id.smartVolumeBeginFragment);
        getNavController().popBackStack(R.id.smartVolumeBeginFragment, false);

        getBottomNavigation().setSelectedItemId(R.id.pairedDeviceListFragment);
        getNavController().popBackStack(R.id.pairedDeviceListFragment, false);

        getBottomNavigation().setSelectedItemId(R.id.welcomeFragment);
        // The welcome item is selected, but the stack is popped to homeFragment, not to the
        // welcome screen.
        getNavController().popBackStack(R.id.homeFragment, false);

    }

    /**
     * Registered once in onCreate and unregistered in onDestroy, so it also hears disconnects
     * while paused. Handles GATT disconnects and Bluetooth adapter state changes.
     */
    private final BroadcastReceiver blueServiceDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            int currentFragment = getNavController().getCurrentDestination().getId();
            // Checked after the destination lookup, so the lookup runs even when dialogs are
            // switched off.
            if (!isShowBlueDisconnectDialog) {
                return;
            }
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                // A GATT disconnect while the adapter is off is dropped here; the adapter-off case
                // is handled in the ACTION_STATE_CHANGED branch below instead.
                if (!mBluetoothAdapter.isEnabled()) {
                    return;
                } else {
                    workBlueDisconnect(currentFragment);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields BluetoothAdapter.ERROR, which never equals STATE_OFF, so
                // such an intent is a no-op.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "onReceive: 蓝牙关闭");

                if (BluetoothAdapter.STATE_OFF == blueState) {
                    speakerBinder = getSpeakerBinder();
                    // The service connection is dropped before the dialog, so the speaker state is
                    // already disconnected when the dialog appears.
                    speakerBinder.disconnect();
                    workBlueDisconnect(currentFragment);
                }
            }
        }
    };

    /**
     * Synchronized on the activity, like the block in whenUpdateDeviceMode. Scan screens show no
     * dialog. Below RESUMED, a dialog cannot be shown, so the flag is set and onResume shows it
     * later. Otherwise any open volume dialog is dismissed and a new disconnect dialog is shown.
     */
    private synchronized void workBlueDisconnect(int currentFragment) {
        if (currentFragment == R.id.scanResultDevicesFragment
                || currentFragment == R.id.scanningFragment
                || currentFragment == R.id.scanResultFailFragment) {
            return;
        }

        // Once the flag is set, later disconnects only keep it set until onResume shows a single
        // dialog for all of them.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || isDisConnectToDevice) {
            isDisConnectToDevice = true;
            return;
        }
        if (volumeControllerDialogFragment != null) {
            Log.d(TAG, "workBlueDisconnect: 音量显示种");
            try {
                // dismiss() throws when the volume dialog was never attached to a fragment
                // manager, so the exception is caught and only logged.
                volumeControllerDialogFragment.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "workBlueDisconnect: VolumeControllerDialogFragment与activity未绑定");
            }
        }
        BluetoothDisconnectDialogFragment fragment = new BluetoothDisconnectDialogFragment();
        fragment.show(getSupportFragmentManager(), "");
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (isDisConnectToDevice) {
            if (volumeControllerDialogFragment != null) {
                // As in workBlueDisconnect: dismiss() throws when the volume dialog was never shown.
                try {
                    volumeControllerDialogFragment.dismiss();
                } catch (Exception e) {
                    Log.d(TAG, "onResume: VolumeControllerDialogFragment与activity未绑定");
                }
            }
            // Shows the disconnect that was deferred because it arrived while the activity was not
            // resumed.
            BluetoothDisconnectDialogFragment fragment = new BluetoothDisconnectDialogFragment();
            fragment.show(getSupportFragmentManager(), "");
            isDisConnectToDevice = false;
        }
        //判断是tws 主还是从
        final Speaker speaker = SpeakerManager.getInstance().getCurrent();
        // Sends one GetLastTwsModeCommand at once. The timer below has an initial delay, so
        // without this the first poll would wait 30 seconds.
        if (speaker != null && speaker.getTreDeviceInfo().getMCUFWVersion() != null
                && speaker.isFWVersionMoreThanAndEqual1080()
        ) {
            speakerBinder = getSpeakerBinder();
            speakerBinder.postCommand(speaker.getDevice(), GetLastTwsModeCommand.INSTANCE);
        }
        commandTimer = new Timer();
        // The TimerTask runs on the Timer's own background thread. It repeats the same firmware
        // check on each run because the current speaker can change between runs. The reply is not
        // read here.
        commandTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Speaker speaker = SpeakerManager.getInstance().getCurrent();
                if (speaker != null && speaker.getTreDeviceInfo().getMCUFWVersion() != null
                        && speaker.isFWVersionMoreThanAndEqual1080()
                ) {
                    speakerBinder = getSpeakerBinder();
                    speakerBinder.postCommand(speaker.getDevice(), GetLastTwsModeCommand.INSTANCE);
                }
            }
        }, 30 * 1000, 30 * 1000);


        // Registered last, after the polling has started, and paired with the unregister in
        // onPause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both calls depend on onResume having run first, which the activity lifecycle guarantees.
        commandTimer.cancel();
        unregisterReceiver(mGattUpdateReceiver);
    }


    /**
     * Filter for mGattUpdateReceiver; the custom action strings must match those the broadcasting
     * side sends.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DGETSMARTRESULT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_TWS_STATUS");
        return intentFilter;
    }

    private static IntentFilter blueServiceDisconnectIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Linear search through the array; an empty array gives false.
     */
    private boolean isExistNavigation(int[] array, int targetId) {
        boolean result = false;

        for (int i : array) {
            if (targetId == i) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getScreenDimen returns the shorter screen side in dp, so a phone is anything narrower
        // than 600 dp.
        isPhone = getScreenDimen() < 600;

        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // "NOT_EXIST" is the default value that marks a first run. A new id is then generated and
        // saved with apply(), so later launches reuse it. getPreferences scopes the file to this
        // activity.
        OTA_UPDATE_DEVICE_ID = sharedPref.getString("trevolo_update_device_id", "NOT_EXIST");
        if ("NOT_EXIST".equals(OTA_UPDATE_DEVICE_ID)) {
            OTA_UPDATE_DEVICE_ID = getUpdateDeviceId();
            editor.putString("trevolo_update_device_id", OTA_UPDATE_DEVICE_ID);
            editor.apply();
        }
        //ota加载
        otaTools = OTATools.getInstance(this);
        // Gets the OTATools singleton for this activity and calls checkVersion with a fixed
        // string.
        otaTools.checkVersion("trevolou");

        // Installs NavigationUI's own item listener, which the call below replaces; the
        // replacement hands every non-home item back to NavigationUI.
        NavigationUI.setupWithNavController(
                getBottomNavigation(),
                getNavController());
        // Navigation 2.3 keeps one back stack: the home item (the start destination) would build a
        // new welcome screen, which scans again and drops the speaker. It shows the home screen of
        // the current mode instead; the other items keep NavigationUI's behaviour.
        getBottomNavigation().setOnItemSelectedListener(item -> {
            if (item.getItemId() != R.id.welcomeFragment) {
                return NavigationUI.onNavDestinationSelected(item, getNavController());
            }
            // A second tap while already on the home of the current mode does nothing and still
            // returns true, so the item stays selected.
            if (getNavController().getCurrentDestination().getId() != (APP_MODE == 0 ? R.id.homeFragment : R.id.twsHomeFragment)) {
                getNavController().navigate(APP_MODE == 0 ? R.id.action_global_homeFragment : R.id.action_global_twsHomeFragment);
            }
            return true;
        });
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Runs on every destination change. It shows the bottom bar only for ids in
        // showBottomNavigationFragmentIds and rebuilds the whole action bar.
        getNavController().addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (isExistNavigation(showBottomNavigationFragmentIds, destination.getId())) {
                showBottomNavigationView();
            } else {
                hideBottomNavigationView();
            }
            setActionBar(destination);
        });
        // Registered once here and paired with the unregister in onDestroy.
        registerReceiver(blueServiceDisconnectReceiver, blueServiceDisconnectIntentFilter());

    }

    /**
     * 二次返回退出
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // On the top-level screens in directBack, back does not pop. The first press shows a toast
        // and arms the flag, and a second press within 2000 ms ends the process. Any other screen
        // uses normal back navigation.
        if (isExistNavigation(directBack, getNavController().getCurrentDestination().getId())) {
            if (doubleBackToExitPressedOnce) {
                System.exit(0);
            }
            doubleBackToExitPressedOnce = true;
            ToastUtils.showToast(R.string.toast_exit, Toast.LENGTH_SHORT);
            // Posted to the main looper, so the flag is cleared on the UI thread 2000 ms after the
            // first press.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;

                        }
                    }, 2000);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set action bar.
     *
     * @param destination the destination
     */
    private void setActionBar(NavDestination destination) {
        // A fresh custom view is inflated and wired on every destination change, so no listener or
        // visibility setting carries over from the previous screen.
        ActionBar actionBar = getSupportActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        actionBarView.findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavController().navigate(R.id.action_global_settingFragment);
            }
        });
        actionBarView.findViewById(R.id.iv_problem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavController().navigate(R.id.tutorialFragment);
            }
        });
        actionBarView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBarView.findViewById(R.id.iv_volume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same dialog instance is reused for each show, which is why
                // workBlueDisconnect and onResume can dismiss it.
                volumeControllerDialogFragment.show(getSupportFragmentManager(), "volumeControllerDialogFragment");
            }
        });

        // setActionVisible never touches iv_volume, so on those screens the volume button keeps
        // whatever visibility the layout gives it.
        setActionBarButtonVisible(destination, actionBarView);

        // on the first arrival at the home screen, select its bottom navigation item
        if (destination.getId() == R.id.homeFragment) {
            if (isFirst) {
                isFirst = false;
                getBottomNavigation().setSelectedItemId(R.id.homeFragment);
            }
        }

        TextView label = actionBarView.findViewById(R.id.tx_label_name);
        // The label comes from the destination's label in the navigation graph and may be null.
        label.setText(destination.getLabel());
        actionBar.setCustomView(actionBarView, layoutParams);
    }


    /**
     * Set action visible.
     *
     * @param view    the view
     * @param back    the back
     * @param problem the problem
     * @param setting the setting
     */
    private void setActionVisible(View view, int back, int problem, int setting) {
        Log.d(TAG, "setActionVisible: " + back + problem + setting);
        // 0 means INVISIBLE, which keeps the space of the button. Any other value means VISIBLE.
        // Example: (1, 0, 1) shows back and setting and hides help.
        view.findViewById(R.id.iv_back).setVisibility(back == 0 ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.iv_problem).setVisibility(problem == 0 ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.iv_setting).setVisibility(setting == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Back and help are GONE here, not INVISIBLE, so these bars lay out without their space. The
     * volume button needs a current speaker for which isFWVersionMoreThanAndEqual101024() is true.
     */
    private void setVolumeActionBar(View view, int volumeStatus, int settingStatus) {
        view.findViewById(R.id.iv_back).setVisibility(View.GONE);
        view.findViewById(R.id.iv_problem).setVisibility(View.GONE);
        final Speaker current = SpeakerManager.getInstance().getCurrent();
        if (current != null) {
            if (current.isFWVersionMoreThanAndEqual101024()) {
                // The volume button follows volumeStatus only on supported firmware; otherwise it
                // is GONE.
                view.findViewById(R.id.iv_volume).setVisibility(volumeStatus == 0 ? View.INVISIBLE : View.VISIBLE);
            } else {
                view.findViewById(R.id.iv_volume).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.iv_volume).setVisibility(View.GONE);
        }
        view.findViewById(R.id.iv_setting).setVisibility(settingStatus == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Set action bar button visible.
     *
     * @param destination the destination
     * @param actionView  the action view
     */
    private void setActionBarButtonVisible(NavDestination destination, View actionView) {
        Log.d(TAG, "setActionBarButtonVisible: " + destination.getId());
        // Chooses the buttons per destination. The top-level homes use setVolumeActionBar, and
        // progress and scanning screens hide every button. Any id not listed falls to the default,
        // which shows only back.
        switch (destination.getId()) {
            case R.id.pairedDeviceListFragment:
            case R.id.homeFragment:
                setVolumeActionBar(actionView, 1, 1);
                break;
            case R.id.scanResultDevicesFragment:
            case R.id.scanResultFailFragment:
            case R.id.scanningFragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            case R.id.versionCodeFragment:
            case R.id.versionUpdateFragment:
            case R.id.failLocationFragment:
            case R.id.settingFragment:
            case R.id.languageSettingFragment:
            case R.id.firstPleaseConnectDeviceFragment:
            case R.id.pleaseConnectDeviceFragment:
            case R.id.modifyBqIemFragment:
            case R.id.editDeviceFragment:
                setActionVisible(actionView, 1, 0, 0);
                break;
            case R.id.tutorialFragment:
            case R.id.welcomeFragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            case R.id.smartVolumeBeginFragment:
                setVolumeActionBar(actionView, 1, 1);
                break;
            case R.id.smartVolumeDetectingFragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            case R.id.smartVolumeResultFragment:
                setActionVisible(actionView, 1, 0, 1);
                break;
            case R.id.smartVolumeDetectNoPositionFragment:
                setActionVisible(actionView, 1, 0, 0);
                break;
            case R.id.twsInstructionFragment:
            case R.id.twsScanningFailFragment:
            case R.id.twsDevicesListFragment:
            case R.id.twsConnectingFailFragment:
                setActionVisible(actionView, 1, 0, 0);
                break;
            case R.id.twsScanningFragment:
            case R.id.twsConnectingFragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            case R.id.twsHomeFragment:
                setVolumeActionBar(actionView, 1, 1);
                break;
            case R.id.hearingBeginningFragment:
            case R.id.hearingDetectSuccessFragment:
            case R.id.hearingDetectingFailFragment:
            case R.id.hearingModeListFragment:
            case R.id.hearingTestPlayingFragment:
                setActionVisible(actionView, 1, 0, 0);
                break;
            case R.id.hearingPratcticePlayFragment:
            case R.id.hearingTestResultFragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            case R.id.hearing_Test_Detecting_Fragment:
                setActionVisible(actionView, 0, 0, 0);
                break;
            default:
                setActionVisible(actionView, 1, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: main onDestroy");
        // Unregistered before the disconnect, so the teardown raises no dialog on a dying
        // activity.
        unregisterReceiver(blueServiceDisconnectReceiver);
        disconnectAllSpeaker();


    }

    /**
     * getNavController
     *
     * @return NavController
     */
    public NavController getNavController() {
        // requireNonNull throws NullPointerException when nav_host_fragment is not in the current
        // layout, for example before setContentView.
        return Objects.requireNonNull((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    /**
     * Get bottom navigation bottom navigation view.
     *
     * @return the bottom navigation view
     */
    public BottomNavigationView getBottomNavigation() {
        // Looked up on every call, so it returns null before setContentView has run.
        return findViewById(R.id.bottomNavigationView);
    }

    /**
     * showBottomNavigationView
     */
    private void showBottomNavigationView() {
        getBottomNavigation().setVisibility(View.VISIBLE);
    }

    /**
     * hideBottomNavigationView
     */
    private void hideBottomNavigationView() {
        getBottomNavigation().setVisibility(View.GONE);
    }

    /**
     * Empty Observer callback; nothing in this class registers the activity with an Observable.
     */
    @Override
    public void update(Observable o, Object arg) {
    }

    /**
     * Gets current fragment.
     *
     * @return the current fragment
     */
    public BaseFragment getCurrentFragment() {
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        navHostFragment.getNavController().getCurrentDestination().getId();
        // Returns the first fragment in the host's child fragment manager, cast to BaseFragment.
        return navHostFragment == null ? null :
                (BaseFragment) navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * dispatchOnBackEvent
     *
     * @return always false
     */
    public boolean dispatchOnBackEvent() {
        return false;
    }

    /**
     * Gets screen dimen.
     *
     * @return the screen dimen
     */
    public int getScreenDimen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int wh = ScreenUtils.getScreenHeight(App.getContext());
        int ww = ScreenUtils.getScreenWidth(App.getContext());

        // Divides pixels by density to get dp. Example: 1080 x 2340 px at density 2.75 gives 392.7
        // x 850.9 dp, which returns 392, so isPhone is true.
        float dw = ww / displayMetrics.density;
        float dh = wh / displayMetrics.density;

        return (int) ((dw < dh) ? dw : dh);
    }


    private String getUpdateDeviceId() {

        // A 15-digit timestamp down to milliseconds plus a random 0 to 9999 suffix. The combined
        // string goes to EncryptUtils.toMD5_16, and the result is saved as OTA_UPDATE_DEVICE_ID.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
        Random random = new Random();
        final String id = format.format(new Date()) + random.nextInt(10000);
        return EncryptUtils.toMD5_16(id);
    }

    public void disconnectAllSpeaker() {
        // Only when the activity really ends; a recreated activity keeps its speakers.
        speakerBinder = getSpeakerBinder();
        // The binder is null-checked here, unlike in the other callers of getSpeakerBinder.
        if (isFinishing() && speakerBinder != null) {
            speakerBinder.disconnect();
        }
    }
}
