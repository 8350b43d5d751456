/*
 * Scans for Bluetooth LE speakers, lists them, connects to one and then moves to the screen that
 * fits the connected speaker. onResume starts a chain: permission request, then a Bluetooth-enable
 * request or a GPS check, then scanDevice. scanDevice arms two main-thread runnables, an
 * empty-list check at 5 s and a scan stop at 15 s, while its callback merges results by device id
 * and refreshes the adapter. A tap, or a single result when the scan ends, goes to
 * connectBLEDevice. That method arms a 15 s timeout, shows a progress dialog and observes the
 * Speaker so update() can call connectionNavigation once. onPause undoes the receivers, runnables,
 * scan and observer.
 */
package com.brarovex.speaker.trevolo.view.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.ble.BleUtils;
import com.brarovex.speaker.ble.TreGattHandler;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.adapter.TwsDevicesAdapter;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.ConnectTimeoutDialogFragment;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;
import com.brarovex.speaker.trevolo.dialog.ProgressBarDialogFragment;
import com.brarovex.speaker.trevolo.models.BLESpeaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ScanResultProcessUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Observer receives Speaker changes, the progress dialog's dismiss callback counts as a user
 * cancel, and the adapter's item click arrives as connectDevice.
 */
public class ScanDevicesFragment extends BaseFragment implements Observer, ProgressBarDialogFragment.NoticeDialogListener, TwsDevicesAdapter.OnItemClickListener {

    /**
     * Read in onViewCreated with a default of true, so when the key is absent the tutorial screen
     * is chosen after connecting.
     */
    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    private Handler myHandler;
    /**
     * Starts out as the list shared with MainActivity (onViewCreated), which scanDevice clears.
     * Each scan result then replaces this reference with a fresh list from getShowSpeakerList, so
     * later clears and size checks act on that newer list.
     */
    public List<BLESpeaker> bleSpeakerList;
    private String TAG = ScanDevicesFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private TreVoloGattManager treVoloGattManager;
    private ProgressBarDialogFragment progressBarDialogFragment = new ProgressBarDialogFragment(ScanDevicesFragment.this);

    private TwsDevicesAdapter twsDevicesAdapter;
    /**
     * Collects every BLESpeaker built from matching results in the current scan. It is cleared at
     * the start of each scan.
     */
    private CopyOnWriteArraySet<BLESpeaker> scanResultSet = new CopyOnWriteArraySet<>();
    /**
     * Rebuilt from scanResultSet on every result and keyed by device id. Of two entries with the
     * same id, the one met later while iterating the set is kept.
     */
    public volatile ConcurrentHashMap<String, BLESpeaker> mSpeakers = new ConcurrentHashMap<>();

    private Button scanButton;
    /**
     * Scan stop delay (15 s), empty-list check delay (5 s), and the minimum time after start
     * before the list view replaces the scanning view (1.8 s).
     */
    private static final long scanTime = 15 * 1000;
    private static final long checkTime = 5 * 1000;
    private static final long minScanTime = 1800;
    private Speaker mSpeaker;
    private boolean isFirstUse;
    private ConstraintLayout scanningLayout, devicesLayout;
    private SharedPreferences sharedPref;
    private BLESpeaker connectBLESpeaker;
    private boolean isConnecting = false;
    private boolean isFinishScan = false;

    //當前滑動的頁面
    private int currentPage = 0;
    private NavController navController;

    /**
     * Set just before startBleScan and compared with minScanTime. A result at 1000 ms keeps the
     * scanning view, and one at 2000 ms switches to the list.
     */
    private long startScanTime;
    /**
     * Filled in onResume, then each entry is checked against the grant map in
     * requestPermissionLauncher's callback.
     */
    private List<String> permissionsList = new ArrayList<>();

    /**
     * Reached only after every permission is granted and the adapter is enabled. It scans when the
     * GPS provider is on and otherwise asks the user to enable location.
     */
    private void getPermissionAndOpenSwitch() {
        if (checkGPSIsOpen()) {
            scanDevice();
        } else {
            openGPSSettings();
        }
    }

    private boolean checkGPSIsOpen() {
        // Only the GPS provider is checked, so a device with network location alone counts as off.
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void clearScanResultGoResultFragment() {
        // Called from the Bluetooth broadcast receiver, so there may be no view to navigate from;
        // then nothing happens.
        if (getView() != null) {
            Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultFailFragment, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so the scan-stop and list-check runnables can touch views
        // directly.
        myHandler = new Handler(Looper.getMainLooper());
        treVoloGattManager = TreVoloGattManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scan_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This assignment must come before initDeviceListView, which hands the same list to the
        // adapter.
        bleSpeakerList = MainActivity.bleSpeakerList;
        Log.d(TAG, "onViewCreated: show size " + bleSpeakerList.size());

        scanningLayout = view.findViewById(R.id.scanningLayout);
        devicesLayout = view.findViewById(R.id.devicesLayout);
        scanButton = view.findViewById(R.id.btn_a2dp_guide);
        progressBar = view.findViewById(R.id.progressBar);
        initRetryView(view);
        initDeviceListView(view);
        navController = Navigation.findNavController(view);
        // getPreferences uses a file private to the hosting activity, not the app-wide default
        // preferences.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);
    }


    @Override
    public void onResume() {
        super.onResume();
        //註冊藍芽監聽
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Each registration here is paired with an unregister in onPause. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so the two methods must stay
        // balanced.
        requireActivity().registerReceiver(mReceiver, filter);
        //註冊FW 升級監聽
        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        Log.d(TAG, "onResume: ");
        // A firmware-update prompt deferred while paused is shown now. Returning here skips the
        // button reset, reconnect and permission request below.
        if (isShowFWUpdate) {
            isShowFWUpdate = false;
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(listener, 1);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            return;
        }
        // Put the scan button back to its idle state, which the list view disables.
        scanButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        scanButton.setText(R.string.btn_ble_guide);

        // A non-null connectBLESpeaker means an attempt was under way when the fragment paused, so
        // it is restarted. Dismissing the dialog, the timeout and the missing-service broadcast
        // all clear it.
        if (connectBLESpeaker != null) {
            connectBLEDevice(connectBLESpeaker);
        } else {
            //獲取權限
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Android 12 and later need the Bluetooth runtime permissions as well as location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
                permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            // The result arrives in requestPermissionLauncher's callback, which continues the
            // chain toward scanDevice.
            requestPermissionLauncher.launch(
                    permissionsList.toArray(new String[0]));
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Holds the one action that mGattUpdateReceiver compares against.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND");
        return intentFilter;
    }

    private void initDeviceListView(View view) {
        //初始化设备列表
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping a row calls back into connectDevice through this fragment as listener.
        twsDevicesAdapter = new TwsDevicesAdapter(bleSpeakerList, this);
        recyclerView.setAdapter(twsDevicesAdapter);
    }

    private void initRetryView(View view) {
        //点击重试按钮
        Button retryBtn = view.findViewById(R.id.btn_a2dp_guide);
        // This is the same button view as scanButton, so the retry handler and the idle/scanning
        // label changes share one control.
        retryBtn.setOnClickListener(jumpToScanningFragment());
    }

    private AlertDialog alertDialog;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is started. Any listed permission that is absent from the result counts as denied
     * through getOrDefault and ends the process. After that comes either a Bluetooth-enable
     * request or the GPS check and scan.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), resultPermissions -> {
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        for (String s : permissionsList) {
            //检测所有权限是否都已授予
            boolean granted = resultPermissions.getOrDefault(s, false);
            if (!granted) {
                System.exit(0);
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.mBlueToothPermissionResult.launch(enableBtIntent);
        } else {
            getPermissionAndOpenSwitch();
        }
    });

    private final ActivityResultLauncher<Intent> mBlueToothPermissionResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // Only RESULT_OK continues and it just logs. Any other result, such as the
                    // user refusing, ends the process.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Log.d(TAG, "onActivityResult: 蓝牙打开了");
                    } else {
                        System.exit(0);
                    }
                }
            });


    /**
     * Returns at once when GPS is already on. Otherwise it shows a dialog that cannot be
     * cancelled: cancel ends the process, and OK opens the system location settings.
     */
    private void openGPSSettings() {
        if (checkGPSIsOpen()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        alertDialog = builder
                .setMessage(getString(R.string.message_location_access))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mGPSPermissionResult.launch(intent);
                    }
                }).setCancelable(false)
                .create();
        if (!alertDialog.isShowing()) {
            Log.d(TAG, "openGPSSettings: show ");
            alertDialog.show();
        }
    }

    /**
     * The positive button clears the deferred flag and opens the firmware update screen. The
     * negative button leaves the fragment as it is.
     */
    private FWSuggestUpdateDialogFragment.NoticeDialogListener listener = new FWSuggestUpdateDialogFragment.NoticeDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogInterface dialogFragment) {
            //点击更新
            isShowFWUpdate = false;
            Navigation.findNavController(getView()).navigate(R.id.action_global_versionUpdateFragment);
        }

        @Override
        public void onDialogNegativeClick(DialogInterface dialogFragment) {
            //点击取消
        }
    };
    /**
     * Set by mGattUpdateReceiver when the fragment is not resumed. onResume consumes it to show
     * the firmware prompt late.
     */
    private boolean isShowFWUpdate = false;
    private FWSuggestUpdateDialogFragment fwSuggestUpdateDialogFragment;

    private final ActivityResultLauncher<Intent> mGPSPermissionResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    checkGPSIsOpen();
                }
            });

    private View.OnClickListener jumpToScanningFragment() {
        // Stops any running scan (an IllegalStateException means the adapter is off and is only
        // logged). It then switches back to the scanning view, which resets currentPage to 0 so
        // scanDevice does not return early, and starts a fresh scan.
        return view -> {
            //清空scan 列表跳转到scanning
            try {
                BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
            } catch (IllegalStateException e) {
                Log.d(TAG, "run: BT Adapter is not turned ON");
            }
            showScanningOrDeviceList(0);
            scanDevice();

            MatomoUtil.sendData("bluetooth_connect_retry", "bluetooth");
        };
    }


    private void connectBLEDevice(BLESpeaker bleSpeaker) {

        // The flags reset for the new attempt: isConnectTimeOut false lets connectionNavigation
        // proceed, and isFirst true allows one navigation.
        isConnecting = true;
        isConnectTimeOut = false;
        isGo = true;
        connectBLESpeaker = bleSpeaker;

        // Clears any earlier pending timeout so only one is armed, 15 s from this call.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, connectTimeout);

        MainActivity.APP_MODE = 0;
        // Group status 1, 5 or 7 selects mode 1 and any other value selects 0.
        // connectionNavigation later reads the mode to choose between the home and group home
        // screens.
        if (bleSpeaker.getGroupStatus() == 1
                || bleSpeaker.getGroupStatus() == 5
                || bleSpeaker.getGroupStatus() == 7) {
            MainActivity.APP_MODE = 1;

        }
        progressBarDialogFragment.show(getParentFragmentManager(), "bluetoothDisconnectDialogFragment");

        if (!treVoloGattManager.isConnected(bleSpeaker.getBtDevice())) {
            isFirst = true;

            mSpeaker = getSpeakerBinder().connect(bleSpeaker.getBtDevice());
            // Keeps the last four characters of the scanned name, so a name such as XYZ-1A2B
            // becomes 1A2B. A name shorter than four characters makes substring throw.
            mSpeaker.setTwsMasterBluetoothDeviceNameNormal(bleSpeaker.getName().substring(bleSpeaker.getName().length() - 4));

            SpeakerManager.getInstance().setCurrent(mSpeaker);

            // In group mode the partner name comes from the other group member. If the chosen
            // device is entry 0, entry 1 is used, but only when it exists; otherwise entry 0 is
            // used.
            if (MainActivity.APP_MODE == 1) {
                //当前为1VS2时，并且当前选中的设备等于group list的第0位
                if (mSpeaker.getDevice().equals(bleSpeaker.getGroupInfo().get(0).getBtDevice())) {
                    if (bleSpeaker.getGroupInfo().size() > 1) {
                        String twsName = bleSpeaker.getGroupInfo().get(1).getBtDevice().getName();
                        mSpeaker.setTwsBluetoothDeviceName(twsName.substring(twsName.length() - 4));
                    }

                } else {
                    String twsName = bleSpeaker.getGroupInfo().get(0).getBtDevice().getName();
                    mSpeaker.setTwsBluetoothDeviceName(twsName.substring(twsName.length() - 4));
                }
            }

            // From here on, Speaker notifications reach update(), which performs the navigation
            // once the speaker is prepared.
            mSpeaker.addObserver(this);

        } else {
            isFirst = true;

            // Already connected: the current speaker is reused. If it is already prepared,
            // navigation happens immediately instead of waiting for update(), and isFirst is
            // cleared so a later notification does not navigate a second time.
            mSpeaker = SpeakerManager.getInstance().getCurrent();
            mSpeaker.addObserver(this);

            if (mSpeaker.isPrepared() && isFirst && isGo) {
                isFirst = false;
                SpeakerManager.getInstance().setCurrent(mSpeaker);
                progressBarDialogFragment.dismiss();
                synchronized (this) {
                    connectionNavigation();
                }

            }
        }

    }

    private boolean isGo = true;

    //连接成功跳转的逻辑
    public void connectionNavigation() {
        // A timed-out attempt never navigates. Otherwise a connected speaker leads to the tutorial
        // on first use, or to the home or group home screen by APP_MODE, and a speaker that is not
        // connected leads to the please-connect screen.
        if (isConnectTimeOut) {
            Log.d(TAG, "connectionNavigation: 超时不跳转");
            return;
        }
        if (mSpeaker.getLinkStatus().isConnect()) {
            //切换到连接上设备的页面
            if (mSpeaker.isFWVersionMoreThanAndEqual1080() && "02".equals(mSpeaker.getTwsBeforeMode())) {
                MainActivity.APP_MODE = 1;
            }

            if (isFirstUse) {
                //第一次使用跳转到教程页面
                navController.navigate(R.id.action_global_tutorialFragment);
            } else {
                if (MainActivity.APP_MODE == 0) {
                    navController.navigate(R.id.action_scanningFragment_to_homeFragment, null);
                } else {
                    navController.navigate(R.id.action_global_twsHomeFragment, null);
                }
            }
        } else {
            //跳转到连接失败的页面
            navController.navigate(R.id.action_scanningFragment_to_firstPleaseConnectDeviceFragment, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen undoes what onResume and scanning set up. That means the dialog, the
        // Bluetooth state and GATT receivers, all three pending runnables, the scan and the
        // observer, so none of them fire into a paused fragment.
        if (progressBarDialogFragment.isAdded()) {
            progressBarDialogFragment.dismiss();
        }
        requireActivity().unregisterReceiver(mReceiver);
        requireActivity().unregisterReceiver(mGattUpdateReceiver);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        myHandler.removeCallbacks(checkDevicesListRunnable);
        myHandler.removeCallbacks(stopScanRunnable);
        try {
            BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
        } catch (IllegalStateException e) {
            Log.d(TAG, "run: BT Adapter is not turned ON");
        }

        // The observer is removed so that Speaker changes cannot trigger navigation while paused.
        // connectBLEDevice adds it back when onResume resumes a pending attempt.
        if (mSpeaker != null) {
            mSpeaker.deleteObserver(this);
        }

    }

    /**
     * One-shot guard for each connection attempt. connectBLEDevice sets it, and it is cleared at
     * the moment navigation is triggered.
     */
    private boolean isFirst = true;

    @Override
    public void update(Observable o, Object arg) {
        // Observable notifies on whatever thread calls notifyObservers, so the navigation is
        // posted to the UI thread. isFirst is cleared before posting so repeated notifications
        // schedule it only once.
        if (mSpeaker.isPrepared() && isFirst && isGo) {
            isFirst = false;
            synchronized (this) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionNavigation();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Repeats the scan and runnable cleanup from onPause. The receivers are not touched here
        // because onPause already unregistered them.
        myHandler.removeCallbacks(checkDevicesListRunnable);
        myHandler.removeCallbacks(stopScanRunnable);
        try {
            BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
        } catch (IllegalStateException e) {
            Log.d(TAG, "run: BT Adapter is not turned ON");
        }

    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        //主动断开连接
        Log.d(TAG, "onDialogDismiss: 断开连接");
        // Closing the progress dialog counts as the user cancelling. The link is dropped and
        // connectBLESpeaker is cleared so onResume does not reconnect.
        getSpeakerBinder().disconnect(connectBLESpeaker.getBtDevice());
        connectBLESpeaker = null;

        isConnecting = false;

        // Cancels the pending timeout so the timeout dialog does not appear after a cancel.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);

    }


    /**
     * Set only by timeoutRunnable and reset by connectBLEDevice; connectionNavigation checks it to
     * suppress navigation.
     */
    private boolean isConnectTimeOut = false;
    private Handler timeoutHandler = new Handler();
    private static final long connectTimeout = 15 * 1000;

    /**
     * Fires 15 s after connectBLEDevice unless it is cancelled first. The link is dropped only
     * when the progress dialog was still visible. The timeout dialog is skipped when the firmware
     * prompt from mGattUpdateReceiver is already on screen, and in that case isConnecting also
     * stays set.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                isConnectTimeOut = true;
                Log.d(TAG, "run: 连接超时");
                if (progressBarDialogFragment.isVisible()) {
                    progressBarDialogFragment.dismiss();
                    if (connectBLESpeaker != null)
                        treVoloGattManager.disconnectBle(connectBLESpeaker.getBtDevice());
                }
                // The attempt is over, so onResume does not restart it.
                connectBLESpeaker = null;
                if (fwSuggestUpdateDialogFragment != null && fwSuggestUpdateDialogFragment.getDialog() != null
                        && fwSuggestUpdateDialogFragment.getDialog().isShowing() && !fwSuggestUpdateDialogFragment.isRemoving()) {
                    //fw升级弹窗显示中，不需要再弹窗提醒连接超时
                } else {
                    isConnecting = false;
                    connectTimeoutDialogFragment.show(getChildFragmentManager(), "connectTimeoutDialogFragment");
                }
            }


        }
    };

    private ConnectTimeoutDialogFragment.ReconnectDialogListener reconnectDialogListener = new ConnectTimeoutDialogFragment.ReconnectDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogInterface dialog) {
        }
    };

    /**
     * Created once and reused for every timeout, so it is shown again on each later expiry.
     */
    private ConnectTimeoutDialogFragment connectTimeoutDialogFragment = new ConnectTimeoutDialogFragment(reconnectDialogListener);

    @Override
    public void connectDevice(BLESpeaker bleSpeaker) {
        // Reached from a tap on a list row.
        connectBLEDevice(bleSpeaker);
    }

    public void scanDevice() {
        Log.d(TAG, "scanDevice: current page " + currentPage);
        // While the device list page is showing (currentPage 1) a call does nothing. Only
        // showScanningOrDeviceList(0), from the retry button, makes scanning possible again.
        if (currentPage == 1)
            return;
        scanResultSet.clear();
        Log.d(TAG, "scanDevice: 开始扫描");
        // Both runnables are removed before they are re-armed so a rescan restarts the 5 s and 15
        // s timers instead of stacking them.
        myHandler.removeCallbacks(stopScanRunnable);
        myHandler.removeCallbacks(checkDevicesListRunnable);

        myHandler.postDelayed(stopScanRunnable, scanTime);
        myHandler.postDelayed(checkDevicesListRunnable, checkTime);
        mSpeakers.clear();
        bleSpeakerList.clear();
        // A new callback replaces the field each time, and stopBleScan calls elsewhere pass the
        // field, so they stop the most recently started scan.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.d(TAG, "onScanResult: allDeviceName " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                // The scan has no filter (null below), so non-matching devices are dropped here.
                if (TreGattHandler.isTreVoloSpeaker(result)) {
                    String name = result.getDevice().getName();
                    Log.d(TAG, "onScanResult: find " + name);
                    synchronized (this) {
                        BLESpeaker bleSpeaker = ScanResultProcessUtil.addSpeaker(result.getDevice(), result.getScanRecord(), result.getRssi());
                        scanResultSet.add(bleSpeaker);

                        //进行重复设备的合并
                        mSpeakers.clear();
                        for (BLESpeaker currentScan : scanResultSet) {
                            mSpeakers.put(currentScan.getDeviceId(), currentScan);
                        }
                        Log.d(TAG, "onScanResult: " + mSpeakers.size());
                        bleSpeakerList = ScanResultProcessUtil.getShowSpeakerList(mSpeakers);

                        //搜索到结果，就显示
                        if (System.currentTimeMillis() - startScanTime >= minScanTime) {
                            if (bleSpeakerList.size() >= 1) {
                                showScanningOrDeviceList(1);
                            }
                        }
                        twsDevicesAdapter.setSpeakers(bleSpeakerList);
                        twsDevicesAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.d(TAG, "onScanFailed: " + errorCode);
            }
        };
        startScanTime = System.currentTimeMillis();

        BleUtils.getInstance(getContext()).startBleScan(null, newScanSettings(), scanCallback);
    }


    private ScanSettings newScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    private ScanCallback scanCallback;

    /**
     * Runs 5 s after a scan starts. With no speakers it goes to the failure screen and stops the
     * scan; with at least one, the scan continues until stopScanRunnable at 15 s.
     */
    private Runnable checkDevicesListRunnable = new Runnable() {
        @Override
        public void run() {
            //倒计时到达是，扫描列表为空，直接跳转到scanning result fail 页面
            if (bleSpeakerList.size() == 0) {
                Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultFailFragment);
                try {
                    BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
                } catch (IllegalStateException e) {
                    Log.d(TAG, "run: BT Adapter is not turned ON");
                }
            }

        }
    };
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service not found: the progress dialog is closed and the pending attempt cleared. A
            // firmware update prompt is then shown now if resumed, or deferred through
            // isShowFWUpdate until onResume.
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND".equals(intent.getAction())) {
                //找不到service
                Log.d(TAG, "onReceive: service cannot  find");

                if (progressBarDialogFragment != null && progressBarDialogFragment.isVisible()) {
                    progressBarDialogFragment.dismiss();
                }
                connectBLESpeaker = null;
                // This new instance is the one timeoutRunnable checks, so a timeout while the
                // prompt is visible shows no timeout dialog.
                fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(listener, 1);

                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
                } else {
                    isShowFWUpdate = true;
                }

            }

        }
    };


    /**
     * Runs 15 s after the scan starts. Exactly one speaker, no attempt in progress and a resumed
     * fragment lead to an automatic connection. Two or more speakers wait for a tap. Either way
     * the button returns to idle.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: 停止扫描");
            if (scanCallback != null) {
                try {
                    BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
                } catch (IllegalStateException e) {
                    Log.d(TAG, "run: BT Adapter is not turned ON");
                }
            }

            //扫描结束，若搜索到一举设备，则进行直接连接
            if (bleSpeakerList.size() == 1) {
                if (!isConnecting) {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        connectBLEDevice(bleSpeakerList.get(0));
                    }
                }
            }

            scanButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            scanButton.setText(R.string.btn_ble_guide);

            //搜索过程标记结束，可继续搜索
            isFinishScan = true;
            Log.d(TAG, "run: 扫描结束");
        }
    };


    /**
     * 更新界面显示，用于切换显示ScanningView或者BluetoothDevicesListView
     *
     * @param viewType 如果viewType=0，显示ScanningView ,如果viewType=1，显示BluetoothDevicesListView
     */
    private void showScanningOrDeviceList(int viewType) {
        // The recorded page is what scanDevice checks. Type 1 disables the button and shows the
        // progress bar as a scanning indicator; any value other than 0 or 1 only updates
        // currentPage.
        currentPage = viewType;
        if (viewType == 0) {
            scanningLayout.setVisibility(View.VISIBLE);
            devicesLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (viewType == 1) {
            scanningLayout.setVisibility(View.GONE);
            devicesLayout.setVisibility(View.VISIBLE);
            scanButton.setEnabled(false);
            scanButton.setText(R.string.bLEScaningDeviceTitle);
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Only the turning-off state acts, by leaving for the failure screen. The other states are
     * logged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive:Bluetooth off ");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: " + "STATE_TURNING_OFF");

                        clearScanResultGoResultFragment();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "onReceive: " + "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "onReceiveTurning Bluetooth on...: ");
                        break;
                }
            }
        }
    };

}
