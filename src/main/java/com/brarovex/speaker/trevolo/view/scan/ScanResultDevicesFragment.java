/*
 * Shows the speakers found by a timed BLE scan, lets the user pick one, connects to it and
 * navigates on once it is ready. onViewCreated seeds the list from MainActivity.bleSpeakerList and
 * calls scanDevice, which starts a low-latency scan and posts stopScanRunnable to end it 15
 * seconds later. Scan results are merged by device id into mSpeakers, and the adapter is
 * refreshed. When a scan ends with exactly one listed speaker, that speaker is connected
 * automatically; otherwise a list click reaches connectDevice. connectBLEDevice shows a progress
 * dialog, arms a 15-second timeout and observes the Speaker, and once the speaker is prepared
 * connectionNavigation picks the next screen.
 */
package com.brarovex.speaker.trevolo.view.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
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

/**
 * Observer receives Speaker changes, NoticeDialogListener receives dismissal of the progress
 * dialog, and OnItemClickListener receives list picks.
 */
public class ScanResultDevicesFragment extends BaseFragment implements Observer, ProgressBarDialogFragment.NoticeDialogListener,
        TwsDevicesAdapter.OnItemClickListener {

    private Speaker mSpeaker;
    /**
     * Starts as the list object shared with MainActivity; each matching scan result replaces it
     * with a new list from getShowSpeakerList, and stopScanRunnable reads it for auto-connect.
     */
    public List<BLESpeaker> bleSpeakerList;
    private TwsDevicesAdapter twsDevicesAdapter;
    private TreVoloGattManager treVoloGattManager;
    private ProgressBarDialogFragment progressBarDialogFragment = new ProgressBarDialogFragment(ScanResultDevicesFragment.this);
    /**
     * Milliseconds from the start of a scan until stopScanRunnable ends it.
     */
    private long scanTime = 15000;
    /**
     * Carries only stopScanRunnable, which is why onDestroy can clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler myHandler = new Handler();
    private NavController navController;
    private ScanCallback scanCallback;
    private List<BLESpeaker> scanSpeakerList = new ArrayList<>();
    /**
     * Keyed by device id, so repeated results for one speaker overwrite its entry instead of
     * adding a duplicate; each scan reseeds it from bleSpeakerList.
     */
    public ConcurrentHashMap<String, BLESpeaker> mSpeakers = new ConcurrentHashMap<>();
    /**
     * Speaker of the pending attempt; onResume reconnects to it when non-null, so the timeout,
     * dismiss and missing-service paths null it to end the attempt.
     */
    private BLESpeaker connectBLESpeaker;
    /**
     * Keeps stopScanRunnable from auto-connecting during an attempt; set by connectBLEDevice and
     * cleared only in onDialogDismiss.
     */
    private boolean isConnecting = false;
    private boolean isFinishScan = false;
    private ConnectTimeoutDialogFragment.ReconnectDialogListener reconnectDialogListener = new ConnectTimeoutDialogFragment.ReconnectDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogInterface dialog) {
        }
    };
    private ConnectTimeoutDialogFragment connectTimeoutDialogFragment = new ConnectTimeoutDialogFragment(reconnectDialogListener);
    /**
     * Milliseconds before timeoutRunnable gives up on an attempt.
     */
    private static final long connectTimeout = 15000;
    private Handler timeoutHandler = new Handler();
    private boolean isConnectTimeOut = false;
    private Runnable timeoutRunnable=new Runnable() {
        @Override
        public void run() {
            synchronized (this){

                // Makes connectionNavigation return early if the speaker becomes prepared after
                // the deadline.
                isConnectTimeOut = true;
                Log.d(TAG, "run: 连接超时");
                // The BLE link is dropped only while the progress dialog is still visible; if it
                // is already gone, the connection is left as it is.
                if (progressBarDialogFragment.isVisible()) {
                    progressBarDialogFragment.dismiss();
                    if (connectBLESpeaker != null) {
                        treVoloGattManager.disconnectBle(connectBLESpeaker.getBtDevice());
                    }
                }
                // The attempt is over, so onResume does not restart it.
                connectBLESpeaker = null;

                //固件更新弹窗正在显示时不再弹出超时弹窗
                if (fwSuggestUpdateDialogFragment != null && fwSuggestUpdateDialogFragment.getDialog() != null && fwSuggestUpdateDialogFragment.getDialog().isShowing() && !fwSuggestUpdateDialogFragment.isRemoving()) {
                    //不弹窗
                } else {
                    // The listener passed to this dialog does nothing on a positive click, so the
                    // dialog only informs the user.
                    connectTimeoutDialogFragment.show(getChildFragmentManager(), "connectTimeoutDialogFragment");
                }
            }
        }
    };
    private FWSuggestUpdateDialogFragment fwSuggestUpdateDialogFragment;
    /**
     * Set when the missing-service broadcast arrives while the fragment is not resumed; onResume
     * then shows the dialog and clears it.
     */
    private boolean isShowFWUpdate = false;
    /**
     * Lets navigation happen once per attempt: connectBLEDevice resets it to true, and it is
     * cleared just before connectionNavigation runs.
     */
    private boolean isFirst = true;
    /**
     * Set to true by connectBLEDevice and not changed elsewhere in this class.
     */
    private boolean isGo = true;
    private FWSuggestUpdateDialogFragment.NoticeDialogListener listener = new FWSuggestUpdateDialogFragment.NoticeDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogInterface dialog) {
            // Clears any pending deferred dialog before leaving for the version update screen.
            isShowFWUpdate = false;
            NavController navController = Navigation.findNavController(getView());
            navController.navigate(R.id.action_global_versionUpdateFragment);
        }
        @Override
        public void onDialogNegativeClick(DialogInterface dialog) {
        }
    };
    private String TAG = ScanResultDevicesFragment.class.getSimpleName();
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only between
     * them.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND".equals(action)) {//service 不能发现的时候弹窗
                Log.d(TAG, "onReceive: service cannot  find");
                if (progressBarDialogFragment != null && progressBarDialogFragment.isVisible()) {
                    progressBarDialogFragment.dismiss();
                }
                connectBLESpeaker = null;
                fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(listener, 1);
                // Showing a dialog is left for onResume when the fragment is not resumed; the flag
                // carries the request over.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
                } else {
                    isShowFWUpdate = true;
                }
            }
        }
    };
    /**
     * Read from the activity preferences with a default of true; while it is true,
     * connectionNavigation goes to the tutorial instead of a home screen.
     */
    private boolean isFirstUse;
    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    private SharedPreferences sharedPref;
    /**
     * Matches only the missing-service action that mGattUpdateReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND");
        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        treVoloGattManager = TreVoloGattManager.getInstance(getContext());
        // Cancels the pending stop-scan so no auto-connect fires after leaving, then steps aside
        // and passes the back press on, which leaves this screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myHandler.removeCallbacks(stopScanRunnable);
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }

        };
        // Passing the fragment as owner removes the callback with its lifecycle.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scan_result_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared list is used as it is, so the screen first shows the speakers already known
        // before any new result arrives.
        bleSpeakerList = MainActivity.bleSpeakerList;
        Log.d(TAG, "onViewCreated: show size " + bleSpeakerList.size());

        initRetryView(view);
        initDeviceListView(view);
        navController = Navigation.findNavController(view);
        // getPreferences gives a preferences file private to the host activity.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);

        // Runs after initDeviceListView because onScanResult updates twsDevicesAdapter.
        scanDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume to pair with the unregister in onPause.
        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // A deferred firmware dialog takes precedence; the early return skips the reconnect for
        // this resume.
        if (isShowFWUpdate) {
            isShowFWUpdate = false;
            fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(listener, 1);
            fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
            return;
        } else {
            if (connectBLESpeaker != null) {
                // onPause removed the observer and the timeout, so calling connectBLEDevice again
                // re-arms both for the pending attempt.
                connectBLEDevice(connectBLESpeaker);
            }
        }

    }

    private void initDeviceListView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Passing this makes list picks arrive at connectDevice.
        twsDevicesAdapter = new TwsDevicesAdapter(bleSpeakerList, this);
        recyclerView.setAdapter(twsDevicesAdapter);
    }

    private void initRetryView(View view) {
        View btnRetry = view.findViewById(R.id.btn_a2dp_guide);
        btnRetry.setOnClickListener(jumpToScanningFragment());
    }

    /**
     * On each click: stops this screen's scan, logs the retry and goes back to scanning.
     */
    private View.OnClickListener jumpToScanningFragment() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop is attempted only once a scan has been started; an
                // IllegalStateException, thrown when the adapter is off, is caught and logged.
                if (scanCallback != null) {
                    try {
                        BleUtils.getInstance(getContext()).stopBleScan();
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "run: BT Adapter is not turned ON");
                    }
                }
                // Removing the pending stop keeps it from auto-connecting after this screen is
                // left.
                myHandler.removeCallbacks(stopScanRunnable);
                MatomoUtil.sendData("bluetooth_connect_retry","bluetooth");
                Navigation.createNavigateOnClickListener(R.id.action_global_scanningFragment).onClick(v);
            }
        };
    }

    /**
     * Starts or resumes one connection attempt: it resets the attempt flags, restarts the timeout,
     * picks the app mode, shows the progress dialog, then either connects or reuses the already
     * connected speaker.
     */
    private void connectBLEDevice(BLESpeaker bleSpeaker) {

        isConnecting = true;
        isConnectTimeOut = false;
        isGo=true;
        connectBLESpeaker = bleSpeaker;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        // Removing before posting keeps at most one timeout pending, so each call restarts the
        // full 15-second window.
        timeoutHandler.postDelayed(timeoutRunnable, connectTimeout);

        // Group statuses 1, 5 and 7 switch the mode to 1, which connectionNavigation sends to the
        // TWS home screen; any other status keeps 0.
        MainActivity.APP_MODE = 0;

        //组合状态下使用立体声模式
        if (bleSpeaker.getGroupStatus() == 1 || bleSpeaker.getGroupStatus() == 5 || bleSpeaker.getGroupStatus() == 7) {
            MainActivity.APP_MODE = 1;
        }

        // onPause and timeoutRunnable both dismiss this dialog.
        progressBarDialogFragment.show(getParentFragmentManager(), "bluetoothDisconnectDialogFragment");

        //判断是否已经连接上该设备
        BluetoothDevice bluetoothDevice = bleSpeaker.getBtDevice();

        if (!treVoloGattManager.isConnected(bluetoothDevice)) {
            isFirst = true;
            mSpeaker = getSpeakerBinder().connect(bluetoothDevice);
            // Keeps the last four characters of the name, for example "Speaker-A1B2" gives "A1B2";
            // the code expects names of at least four characters.
            mSpeaker.setTwsMasterBluetoothDeviceNameNormal(bleSpeaker.getName().substring(bleSpeaker.getName().length() - 4));
            SpeakerManager.getInstance().setCurrent(mSpeaker);
            if(MainActivity.APP_MODE == 1) {
                String name;
                // The partner is the group member other than this device: entry 1 if this device
                // is entry 0 and a second entry exists, otherwise entry 0.
                if (mSpeaker.getDevice().equals(bleSpeaker.getGroupInfo().get(0).getBtDevice())) {
                    if (bleSpeaker.getGroupInfo().size() > 1) {
                        name = (bleSpeaker.getGroupInfo().get(1)).getBtDevice().getName();
                        mSpeaker.setTwsBluetoothDeviceName(name.substring(name.length() - 4));
                    }
                } else {
                    name = (bleSpeaker.getGroupInfo().get(0)).getBtDevice().getName();
                    mSpeaker.setTwsBluetoothDeviceName(name.substring(name.length() - 4));
                }
            }
            // From here on, update() is called as the speaker's state changes.
            mSpeaker.addObserver(this);
        } else {
            isFirst = true;
            // Already connected: reuse the current speaker and navigate right away if it is
            // prepared; otherwise update() navigates once it is.
            mSpeaker = SpeakerManager.getInstance().getCurrent();
            mSpeaker.addObserver(this);
            //若这个界面已经存在当前的设备则直接跳转
            if(mSpeaker.isPrepared() && isFirst && isGo){
                isFirst=false;
                SpeakerManager.getInstance().setCurrent(mSpeaker);
                progressBarDialogFragment.dismiss();
                synchronized(this){
                    connectionNavigation();
                }
            }
        }

    }

    /**
     * Chooses the screen after an attempt: nothing after a timeout, the please-connect screen if
     * the link is down, the tutorial on first use, and otherwise home or TWS home by APP_MODE.
     */
    public void connectionNavigation() {

        if (isConnectTimeOut) {
            Log.d(TAG, "connectionNavigation: 超时不跳转");
            return;
        }
        if (mSpeaker.getLinkStatus().isConnect()) {
            //连接Gatt成功

            if ((mSpeaker.isFWVersionMoreThanAndEqual1080()) && ("02".equals(mSpeaker.getTwsBeforeMode()))) {
                // A speaker can switch to TWS mode here even when the group status set mode 0 in
                // connectBLEDevice.
                MainActivity.APP_MODE = 1;
            }
            if (isFirstUse) {
                NavController navController = Navigation.findNavController(getView());
                navController.navigate(R.id.action_scanResultDevicesFragment_to_tutorialFragment);
            } else {
                if (MainActivity.APP_MODE == 0) {
                    navController.navigate(R.id.action_scanResultDevicesFragment_to_homeFragment, null);
                } else {
                    navController.navigate(R.id.action_global_twsHomeFragment, null);
                }
            }

        } else {
            //连接Gatt失败
            navController.navigate(R.id.action_scanResultDevicesFragment_to_firstPleaseConnectDeviceFragment, null);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // isAdded rather than isVisible, so the dialog is dismissed even if it is attached but not
        // yet shown.
        if (progressBarDialogFragment.isAdded()) {
            progressBarDialogFragment.dismiss();
        }
        // The timeout does not run while paused; onResume re-arms it through connectBLEDevice if
        // an attempt is still pending.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (mSpeaker != null) {
            // Detaching stops update() from navigating while the fragment is paused.
            mSpeaker.deleteObserver(this);
        }
        requireActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the first prepared notification of an attempt navigates; later updates are ignored
        // until connectBLEDevice resets isFirst.
        if(mSpeaker.isPrepared() && isFirst && isGo){
            isFirst=false;
            synchronized(this){
                connectionNavigation();

            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Drops the pending stopScanRunnable and stops the scan it would have ended; the connect
        // timeout is on timeoutHandler instead.
        myHandler.removeCallbacksAndMessages(null);
        BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        //Waiting Popup window断开连接
        Log.d(TAG, "onDialogDismiss: 断开连接");
        // Disconnects through the speaker binder, then clears the attempt so onResume does not
        // reconnect and a later scan end may auto-connect again.
        getSpeakerBinder().disconnect(connectBLESpeaker.getBtDevice());
        connectBLESpeaker = null;
        isConnecting = false;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    public void connectDevice(BLESpeaker bleSpeaker) {
        connectBLEDevice(bleSpeaker);
    }

    /**
     * Restarts scanning: it stops any earlier scan, re-arms the 15-second stop, reseeds mSpeakers
     * from the current list and registers a fresh callback, so speakers already shown stay listed.
     */
    public void scanDevice() {

        Log.d(TAG, "scanDevice: 开始扫描");
        try {
            BleUtils.getInstance(getContext()).stopBleScan();
        } catch (IllegalStateException e) {
            Log.d(TAG, "run: BT Adapter is not turned ON");
        }

        myHandler.removeCallbacks(stopScanRunnable);
        // Removing before posting keeps a single stop pending, so a restart extends the scan to a
        // full 15 seconds.
        myHandler.postDelayed(stopScanRunnable, scanTime);
        mSpeakers.clear();
        for (BLESpeaker bleSpeaker : bleSpeakerList) {
            mSpeakers.put(bleSpeaker.getDeviceId(), bleSpeaker);
        }
        scanSpeakerList.clear();

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {//上报扫描结果
                super.onScanResult(callbackType, result);
                // Only advertisements that TreGattHandler recognizes reach the list.
                if (TreGattHandler.isTreVoloSpeaker(result)) {
                    String btName = result.getDevice().getName();
                    Log.d(TAG, "onScanResult: find "+btName);
                    synchronized (this){
                        BLESpeaker bleSpeaker = ScanResultProcessUtil.addSpeaker(result.getDevice(), result.getScanRecord(), result.getRssi());
                        mSpeakers.put(bleSpeaker.getDeviceId(), bleSpeaker);
                        // The list is rebuilt from the whole map; when it comes back empty, the
                        // adapter keeps showing its previous list.
                        bleSpeakerList = ScanResultProcessUtil.getShowSpeakerList(mSpeakers);
                        if (bleSpeakerList.size() > 0) {
                            twsDevicesAdapter.setSpeakers(bleSpeakerList);
                            twsDevicesAdapter.notifyDataSetChanged();
                        }
                    }

                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {//没有处理
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                //错误码
                Log.d(TAG, "onScanFailed: " + errorCode);
            }
        };
        // No filters are passed, so every advertiser is reported and filtering happens in
        // onScanResult.
        BleUtils.getInstance(getContext()).startBleScan(null, newScanSettings(), scanCallback);


    }

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanCallback != null) {
                try {
                    BleUtils.getInstance(getContext()).stopBleScan(scanCallback);
                } catch (IllegalStateException e) {
                    Log.d(TAG, "run: BT Adapter is not turned ON");
                }
            }
            // For example, one speaker found connects it at once if the fragment is resumed and no
            // attempt is running; two or more speakers wait for a pick.
            if (bleSpeakerList.size() == 1) {//如果只有一个当前设备
                if (!isConnecting && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    connectBLEDevice(bleSpeakerList.get(0));
                }
            }
            isFinishScan = true;
            Log.d(TAG, "run: 扫描结束");
        }
    };

    /**
     * Low latency gives the most frequent results during the 15-second window, at a higher power
     * cost.
     */
    private ScanSettings newScanSettings() {//设置低延时扫描
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }
}
