/*
 * Runs a timed Bluetooth LE scan for speakers and sends the user to a results page or a failure
 * page. Each resume registers two broadcast receivers and requests location permission, plus
 * Bluetooth scan, connect and advertise permissions on Android 12 and later. Once every permission
 * is granted, the flow asks to enable Bluetooth if needed, checks GPS and then calls scanDevice; a
 * refusal at any of these steps ends the process. Accepted scan results are stored in mSpeakers by
 * device id, and the filtered display list is published to MainActivity.bleSpeakerList. Navigation
 * happens either on the first result that yields a non-empty list or when stopScanRunnable fires
 * after scanTime; onPause stops the scan, cancels pending runnables and unregisters the receivers.
 */
package com.brarovex.speaker.trevolo.view.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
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
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.BleUtils;
import com.brarovex.speaker.ble.TreGattHandler;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.dialog.FWSuggestUpdateDialogFragment;
import com.brarovex.speaker.trevolo.models.BLESpeaker;
import com.brarovex.speaker.trevolo.util.BleAdvertisedData;
import com.brarovex.speaker.trevolo.util.BleUtil;
import com.brarovex.speaker.trevolo.util.Constants;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.ScanResultProcessUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanningFragment extends BaseFragment {
    private final String TAG = ScanningFragment.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private final HashSet<BluetoothDevice> mBleDeviceList = new HashSet<>();
    private final Handler myHandler = new Handler();
    private boolean isFirstUpdate = true;

    private Calendar calendar = Calendar.getInstance();

    private BluetoothDevice connectedBluetoothDevice;
    private final Handler goScanResultHandler = new Handler();

    /**
     * Display list built from mSpeakers. It is assigned to MainActivity.bleSpeakerList, so the
     * clear and addAll in jumpToScanResultDevicesFragment change the list that MainActivity holds.
     */
    private List<BLESpeaker> bleSpeakerList = new ArrayList<>();
    /**
     * Keyed by device id, so a later advertisement from the same speaker replaces the earlier
     * entry instead of adding a duplicate. It is cleared at the start of every scan.
     */
    public ConcurrentHashMap<String, BLESpeaker> mSpeakers = new ConcurrentHashMap<String, BLESpeaker>();

    /**
     * Filled by prepareListData when the scan timer fires. Its size decides which analytics event
     * jumpToScanResultDevicesFragment sends.
     */
    private ArrayList<String> speakerList;
    private TreVoloGattManager treVoloGattManager;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    boolean isFirstUse;
    private Speaker mSpeaker;
    private FWSuggestUpdateDialogFragment fwSuggestUpdateDialogFragment;
    private AlertDialog alertDialog;

    private List<String> permissionsList = new ArrayList<>();
    /**
     * Set to true at each scan start and to false after the first navigation from onScanResult, so
     * repeated results do not navigate again. It is volatile because scan callbacks and the timer
     * read it.
     */
    private volatile boolean isCanJump = true;
    /**
     * Scan length in milliseconds: 5000 ms means stopScanRunnable fires five seconds after
     * scanDevice posts it.
     */
    private final long scanTime = 5000L;
    private final long connectTime = 15000L;

    /**
     * Registers a back button callback that disconnects the connected device and shows the scan failure page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                if(connectedBluetoothDevice!=null)
                    treVoloGattManager.disconnectBle(connectedBluetoothDevice);

                Navigation.findNavController(getView()).navigate(R.id.scanResultFailFragment);

            }
        };

        // Passing this fragment as the lifecycle owner ties the callback to the fragment's
        // lifecycle, so the dispatcher drops it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written to the activity's private
        // preferences.
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);
        editor = sharedPref.edit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanning, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        treVoloGattManager = TreVoloGattManager.getInstance(getContext());
        // Asks the shared manager to disconnect every device each time the view is created, which
        // is before onResume starts any scan.
        treVoloGattManager.disconnectAll();
        speakerList = new ArrayList<>();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered here and unregistered in onPause. The pairing must stay
        // balanced, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        requireActivity().registerReceiver(mReceiver, filter);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        // The grant results arrive in requestPermissionLauncher, which decides between enabling
        // Bluetooth, checking GPS and exiting.
        requestPermissionLauncher.launch(permissionsList.toArray(new String[0]));
    }

    /**
     * Handles the reply to the system Bluetooth enable request. RESULT_OK continues to the GPS
     * check, and any other result ends the process.
     */
    private final ActivityResultLauncher<Intent> mBlueToothPermissionResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        getPermissionAndOpenSwitch();
                    } else {
                        System.exit(0);
                    }
                }
            });

    /**
     * Starts the scan straight away when the GPS provider is on; otherwise it shows the location
     * dialog and waits for the user.
     */
    private void getPermissionAndOpenSwitch(){
        if (checkGPSIsOpen()) {
            scanDevice();
        } else {
            openGPSSettings();
        }
    }

    private final ActivityResultLauncher<Intent> onlyBlueToothPermissionResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        scanDevice();
                    } else {
                        System.exit(0);
                    }
                }
            });


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_TURNING_OFF takes action: it leaves for the failure page because a scan
            // cannot continue without the adapter. The other states are only logged.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive:Bluetooth off ");

                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "onReceive: Bluetooth on");

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: STATE_TURNING_OFF");
                        clearScanResultGoResultFragment();

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "onReceiveTurning Bluetooth on...: ");
                        break;
                }
            }
        }
    };




    /**
     * The boolean from checkGPSIsOpen is not used here. Returning from the settings screen resumes
     * this fragment, and onResume runs the permission flow again, which re-checks GPS and scans.
     */
    private final ActivityResultLauncher<Intent> mGPSPermissionResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    checkGPSIsOpen();
                }
            });


    private void openGPSSettings() {
        if (checkGPSIsOpen()) {
            return;
        }

        // The dialog cannot be cancelled, so the user must pick either OK, which opens location
        // settings, or Cancel, which ends the process.
        alertDialog = new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.message_location_access))
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mGPSPermissionResult.launch(
                                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setCancelable(false)
                .create();
        if (!alertDialog.isShowing()) {
            Log.d(TAG, "openGPSSettings: show ");
            alertDialog.show();
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device that has network location alone still
        // counts as off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void clearScanResultGoResultFragment() {
        // Uses the navigation action from this fragment, while the back callback navigates to the
        // destination id directly.
        Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultFailFragment, null);

    }

    public void scanDevice() {

        // Any pending stop is removed before a new one is posted, so a repeated scanDevice call
        // leaves a single timer that measures a full scanTime from now.
        myHandler.removeCallbacks(stopScanRunnable);
        myHandler.postDelayed(stopScanRunnable, scanTime);
        mSpeakers.clear();
        speakerList.clear();
        isCanJump = true;
        Log.d(TAG, "scanDevice: 开始扫描");
        // Any running scan is stopped before a new one starts. If the adapter is off, stopBleScan
        // throws IllegalStateException, which is logged and ignored.
        try {
            BleUtils.getInstance(getContext()).stopBleScan();
        } catch (IllegalStateException ex) {
            Log.d(TAG, "run: BT Adapter is not turned ON");
        }


        // With null filters every advertisement reaches the callback, and isTreVoloSpeaker does
        // the filtering. Low-latency mode keeps results arriving quickly within the short window.
        BleUtils.getInstance(getContext()).startBleScan(null, newScanSettings(), new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                if (TreGattHandler.isTreVoloSpeaker(result)) {
                    String name = result.getDevice().getName();
                    Log.d(TAG, "onScanResult: find " + name);

                    // Unlike addSpeaker, this stores the entry unconditionally. The display list
                    // is then rebuilt from the whole map on every accepted result.
                    BLESpeaker speaker = ScanResultProcessUtil.addSpeaker(result.getDevice() , result.getScanRecord() , result.getRssi());
                    mSpeakers.put(speaker.getDeviceId(), speaker);
                    bleSpeakerList = ScanResultProcessUtil.getShowSpeakerList(mSpeakers);
                        Log.d(TAG, "onScanResult: size " + bleSpeakerList.size());
                    MainActivity.bleSpeakerList = bleSpeakerList;
                    // The lock is the anonymous ScanCallback, not the fragment, so it only orders
                    // callbacks delivered to this one scan.
                    synchronized (this) {
                        // Navigation waits until the filtered list is non-empty. For example, if
                        // the first accepted advertisement is dropped by getShowSpeakerList, the
                        // size stays 0 and scanning continues.
                        if (isCanJump && bleSpeakerList.size() >= 1) {
                            /*onScanResult fires repeatedly, so navigate to the result page only once*/
                            isCanJump = false;
                            Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultDevicesFragment);
                            Log.d(TAG, "onScanResult: 可以跳转了");
                        }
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
        });

    }


    /**
     * Every entry in permissionsList must come back granted. getOrDefault treats a permission
     * missing from the result map as denied, which ends the process. If all are granted, a
     * disabled adapter triggers the enable request; otherwise the flow goes to the GPS check.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            resultPermissions -> {
                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                boolean isAllPermissionsGranted = true;
                for (String permission : permissionsList) {
                    if (!resultPermissions.getOrDefault(permission, false)) {
                        isAllPermissionsGranted = false;
                        break;
                    }
                }
                if (isAllPermissionsGranted) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        mBlueToothPermissionResult.launch(enableBtIntent);
                    } else {
                        getPermissionAndOpenSwitch();
                    }
                } else {
                    System.exit(0);
                }
            });


    @Override
    public void onPause() {
        super.onPause();
        // The location dialog is dismissed so it does not stay attached to a window that is no
        // longer in the foreground.
        if(alertDialog!=null){
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        try {
            BleUtils.getInstance(getContext()).stopBleScan();
        } catch (IllegalStateException ex) {
            Log.d(TAG, "run: BT Adapter is not turned ON");
        }
        // Both runnables are cancelled so that a timer cannot navigate after the fragment has left
        // the screen.
        myHandler.removeCallbacks(stopScanRunnable);
        goScanResultHandler.removeCallbacks(goScanResultRunnable);
        requireActivity().unregisterReceiver(mReceiver);
        requireActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Stops the scan after the scan time has passed and shows the collected results.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            calendar = Calendar.getInstance();
            try {
                BleUtils.getInstance(getContext()).stopBleScan();
            } catch (IllegalStateException ex) {
                Log.d(TAG, "run: BT Adapter is not turned ON");
            }
            // speakerList must be filled before jumpToScanResultDevicesFragment reads its size for
            // analytics.
            prepareListData();
            jumpToScanResultDevicesFragment();


        }
    };


    private final Runnable goScanResultRunnable = new Runnable() {
        @Override
        public void run() {
            clearScanResultGoResultFragment();
        }
    };


    private ScanSettings newScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }


    /**
     * Chooses the next screen from the filtered list. An empty list goes to the failure page, and
     * two or more speakers go to the results page. A single speaker goes to the results page only
     * when its group info has exactly two entries; with null or any other size no navigation
     * happens here.
     */
    private void jumpToScanResultDevicesFragment() {
        /*
         * Compile a list of speakers from the mSpeakers hashmap object and hand it to the next fragment
         */
        bleSpeakerList.clear();
        // The analytics count comes from speakerList, while the navigation below depends on
        // bleSpeakerList, which is rebuilt from mSpeakers.
        if (speakerList.size() == 0) {
            MatomoUtil.sendData("bluetooth_detect", "bluetooth", "cannotdetect");
        } else {
            MatomoUtil.sendData("bluetooth_detect", "bluetooth", "detected", speakerList.size());
        }
        bleSpeakerList.addAll(ScanResultProcessUtil.getShowSpeakerList(mSpeakers));
        MainActivity.bleSpeakerList = bleSpeakerList;
        if (bleSpeakerList.size() == 0)
            Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultFailFragment, null);
        else {
            if (bleSpeakerList.size() == 1) {
                if (bleSpeakerList.get(0).getGroupInfo() != null && bleSpeakerList.get(0).getGroupInfo().size() == 2) {
                    Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultDevicesFragment);
                }
            } else {
                Navigation.findNavController(getView()).navigate(R.id.action_scanningFragment_to_scanResultDevicesFragment);
            }
        }
    }


    /**
     * Builds a speaker from the advertisement and stores it under its device id. Both branches
     * replace the map entry with the newest object and differ only in the log message.
     */
    public void addSpeaker(BluetoothDevice btDevice, ScanRecord hdrPkts, int mRssi)

    {
        BLESpeaker newOne = ScanResultProcessUtil.addSpeaker(btDevice, hdrPkts, mRssi);
        String devID = newOne.getDeviceId();
        BLESpeaker desp = mSpeakers.get(devID);
        if (desp == null) {
            mSpeakers.put(devID, newOne);
            Log.d(TAG, "new Speaker:" + newOne.getName());
        } else {
            /*
             * Replace the existing entry with the latest advertisement
             */
            mSpeakers.put(devID, newOne);
            Log.d(TAG, "Speaker Object Existing: update RSSI for " + newOne.getName());

        }
    }


    public void prepareListData() {
        // Fills speakerList from the current contents of mSpeakers.
        ScanResultProcessUtil.prepareListData(mSpeakers, speakerList);
    }




    /**
     * The positive button opens the firmware update screen through the activity's NavController.
     * The negative button does nothing.
     */
    private FWSuggestUpdateDialogFragment.NoticeDialogListener listener = new FWSuggestUpdateDialogFragment.NoticeDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogInterface dialog) {
            ((MainActivity) getActivity()).getNavController().navigate(R.id.action_global_versionUpdateFragment);
        }

        @Override
        public void onDialogNegativeClick(DialogInterface dialog) {
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND".equals(action)) {
                Log.d(TAG, "onReceive: service cannot  find");
                fwSuggestUpdateDialogFragment = new FWSuggestUpdateDialogFragment(listener, 1);
                // The dialog is shown only while the fragment is at least RESUMED, because showing
                // a DialogFragment after state has been saved throws IllegalStateException. A
                // broadcast arriving at any other time is dropped.
                if ((getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
                    fwSuggestUpdateDialogFragment.show(getParentFragmentManager(), "fwSuggestUpdateDialogFragment");
                }

            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Matches only this one action string, so the sender must broadcast exactly this text for
        // the dialog to appear.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND");
        return intentFilter;
    }


}
