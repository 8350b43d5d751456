/*
 * Runs the app's launch sequence: it loads or creates a stored phone identifier, shows a privacy
 * consent dialog on first launch, requests location and Bluetooth runtime permissions, and makes
 * sure Bluetooth and GPS are on before playing a Lottie animation. Control passes through chained
 * callbacks: privacy dialog, requestPermission, requestPermissionLauncher, the Bluetooth enable
 * result, openGPS, the GPS settings result, animation end, checkUpdate, then the update dialog
 * callbacks. Each refused permission, declined Bluetooth prompt or cancelled location dialog ends
 * the process with System.exit. State shared across the steps lives in SharedPreferences, static
 * MatomoUtil and MainActivity fields, and the isAnimOver flag.
 */
package com.brarovex.speaker.trevolo.view.scan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.navigation.Navigation;

import com.airbnb.lottie.LottieAnimationView;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.ota.OTATools;
import com.brarovex.speaker.trevolo.ota.dialog.AdviceDialogFragment;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.NetworkUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class WelcomeFragment extends BaseFragment implements AdviceDialogFragment.NoticeDialogListener {

    /**
     * Log tag used by the location and analytics logging below.
     */
    private static final String TAG = WelcomeFragment.class.getSimpleName();

    /**
     * Activity-scoped preferences that hold the privacy first-run flag, the stored consent choice
     * and the phone identifier. Assigned in onCreateView, so code that runs before that cannot use
     * it.
     */
    private SharedPreferences sharedPref;

    /**
     * Never reset to false, so once the animation has ended every later resume repeats the update
     * check.
     */
    private boolean isAnimOver = false;

    private LottieAnimationView mAnimationView;

    /**
     * Assigned only in the permission callback when fine location is granted, which is why
     * onDestroy checks it for null.
     */
    private LocationManager lm;

    /**
     * Result of the most recent checkUpdate call.
     */
    private boolean newVersion;

    private OTATools otaTools;

    private boolean isClickQuickUpdate = false;

    private SharedPreferences.Editor editor;

    private boolean isFirstPrivacySetting = false;//是否是第一次显示隐私弹窗

    private boolean isPrivacyValue = true;//隐私弹窗结果的值

    private int sendPrivacyMatomo = 0;// 0 不发送
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() must be non-null here. The editor is kept as a field so the privacy dialog
        // callbacks can write through it later.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        //读取第一次显示的值 默认是true  点击弹窗就不再是true
        isFirstPrivacySetting = sharedPref.getBoolean("trevolo_hearing_first_privacy_setting", true);
        // A default of true means consent is treated as given when nothing has been stored yet.
        isPrivacyValue = sharedPref.getBoolean("trevolo_hearing_first_privacy_setting_value", true);

        //读取设备个体的id 第一次使用被设为手机时间戳
        String tempPhoneId = sharedPref.getString("trevolo_phone_device_id","NOT_EXIST");
        // The "NOT_EXIST" sentinel marks the first run. A new id is generated and persisted so
        // later launches reuse it. MatomoUtil.PHONE_ID is set on both paths before any analytics
        // call in this class.
        if ("NOT_EXIST".equals(tempPhoneId)){
            MatomoUtil.PHONE_ID = getDeviceId();
            editor.putString("trevolo_phone_device_id",MatomoUtil.PHONE_ID);
            editor.apply();
        } else {
            MatomoUtil.PHONE_ID = tempPhoneId;
        }

        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isAnimOver is set only when the animation ends, so nothing happens here before that. On
        // later resumes, for example returning after "update now", the update check runs again
        // unless the update dialog is still open; without network it goes straight to scanning.
        if (isAnimOver && getChildFragmentManager().findFragmentByTag("adviceDialogFragment") == null) {
            if (NetworkUtil.isNetworkAvailable(getContext())) {
                if (!checkUpdate()) {
                    Navigation.findNavController(getView()).navigate(R.id.action_welcomeFragment_to_scanningFragment);
                }
            } else {
                Navigation.findNavController(getView()).navigate(R.id.action_welcomeFragment_to_scanningFragment);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        otaTools = OTATools.getInstance(getActivity());

        // The listener is attached before any permission flow starts, so the end of the animation
        // is caught whether playAnimation is later called from openGPS or from the GPS settings
        // result.
        initAnimationView(view);
        //第一次显示弹窗
        if (isFirstPrivacySetting){
            // Both buttons clear the first-run flag so the dialog is not shown again. They differ
            // only in the stored consent value and MainActivity.isAgreeCollection. Both go on to
            // requestPermission, so declining collection does not stop the launch.
            PrivacySettingDialog privacySettingDialog = new PrivacySettingDialog(new PrivacySettingDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick() {
                    sendPrivacyMatomo = 1;//agree to send
                    editor.putBoolean("trevolo_hearing_first_privacy_setting",false);
                    editor.putBoolean("trevolo_hearing_first_privacy_setting_value",true);
                    editor.apply();
                    MainActivity.isAgreeCollection = true;
                    requestPermission();
                }

                @Override
                public void onDialogNegativeClick() {
                    editor.putBoolean("trevolo_hearing_first_privacy_setting",false);
                    editor.putBoolean("trevolo_hearing_first_privacy_setting_value",false);
                    editor.apply();
                    MainActivity.isAgreeCollection = false;
                    requestPermission();
                }
            });
            privacySettingDialog.show(getChildFragmentManager(),"commonDialogFragment");
        } else {
            // On later launches the consent is restored from preferences, again defaulting to
            // true.
            MainActivity.isAgreeCollection = sharedPref.getBoolean("trevolo_hearing_first_privacy_setting_value",true);
            requestPermission();
        }
    }

    /**
     * Appends to the shared permissionsList, which the result callback then checks entry by entry.
     * On Android 12 and later five permissions are requested; on older versions only the two
     * location permissions are.
     */
    private void requestPermission(){
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//Android 12 起蓝牙扫描和连接需要运行时权限
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        // The launcher's callback decides the next step: it exits the process or continues to
        // Bluetooth and GPS.
        requestPermissionLauncher.launch(permissionsList.toArray(new String[0]));
    }

    private void initAnimationView(final View view) {
        mAnimationView = view.findViewById(R.id.animation_view);
        mAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set before navigating so that onResume knows the launch sequence has finished.
                isAnimOver = true;
                // Without a network the update check is skipped. When checkUpdate returns true, a
                // dialog is showing and navigation waits for that dialog's button callbacks.
                if (NetworkUtil.isNetworkAvailable(getContext())) {
                    if (!checkUpdate()) {
                        // Uses the view passed to initAnimationView rather than getView().
                        Navigation.findNavController(view).navigate(R.id.action_welcomeFragment_to_scanningFragment);
                    }
                } else {
                    Navigation.findNavController(view).navigate(R.id.action_welcomeFragment_to_scanningFragment);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lm != null) {
            // Unregisters locationListener from the location manager obtained in the permission
            // callback.
            lm.removeUpdates(locationListener);
        }
    }

    /**
     * Plays the animation only when the GPS provider is enabled. Playing it is what moves the
     * launch forward, because navigation happens in onAnimationEnd.
     */
    public void openGPS() {
        if (checkGPSIsOpen()) {
            mAnimationView.playAnimation();
        } else {
            openGPSSettings();
        }
    }

    /**
     * Continuation point after Bluetooth is known to be on; it is reached from the permission
     * callback and from the Bluetooth enable result.
     */
    private void getPermissionAndOpenSwitch(){
        openGPS();
    }

    private void openGPSSettings() {
        // Re-checks so the dialog is not shown if GPS was switched on in the meantime. The dialog
        // cannot be dismissed, so the user must pick one of its two buttons.
        if (!checkGPSIsOpen()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.message_location_access))
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing cancel terminates the whole process instead of
                                    // continuing without location.
                                    System.exit(0);
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system location settings. mGPSPermissionResult
                                    // ignores the result code and checks the provider state again.
                                    mGPSPermissionResult.launch(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }
    private boolean checkGPSIsOpen() {
        // This local variable shadows the lm field and does not assign it.
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so a device with only network location enabled counts
        // as off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    private boolean checkUpdate() {
        // Returns true when a newer version is available. In that case a dialog is shown and the
        // caller skips navigation.
        newVersion = otaTools.checkVersion("trevolou");
        if (newVersion) {
            MatomoUtil.sendData("ota_app_update", "ota_update_popupnoti");
            // A forced update passes 2 and an optional one passes 1 to AdviceDialogFragment. The
            // "adviceDialogFragment" tag is what onResume looks up to avoid repeating the check
            // while the dialog is open.
            if (otaTools.isForced()) {
                new AdviceDialogFragment(this, 2, otaTools.getDownloadUrl())
                        .show(getChildFragmentManager(), "adviceDialogFragment");
            } else {
                new AdviceDialogFragment(this, 1, otaTools.getDownloadUrl())
                        .show(getChildFragmentManager(), "adviceDialogFragment");
            }
        }
        return newVersion;
    }

    @Override
    public void onDialogPositiveClick(DialogInterface dialogInterface) {
        // Does not navigate, so the fragment stays put. When the user returns, onResume runs the
        // update check again.
        isClickQuickUpdate = true;
        MatomoUtil.sendData("ota_update", "ota_app_update", "update_now");
    }

    @Override
    public void onDialogNegativeClick(DialogInterface dialogInterface) {
        // "Later" goes on to scanning, the same destination used when no update exists.
        Navigation.findNavController(getView()).navigate(R.id.action_welcomeFragment_to_scanningFragment);
        MatomoUtil.sendData("ota_update", "ota_app_update", "update_later");
    }

    //新增一个为获取到权限之后
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            resultPermissions -> {
                // The adapter is fetched before the permission checks because the final step needs
                // to know whether Bluetooth is enabled.
                BluetoothAdapter mAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // Any permission in the list that is missing or denied ends the process. For
                // example, on Android 12, denying BLUETOOTH_ADVERTISE exits even if both location
                // permissions were granted.
                for (String permission:this.permissionsList) {
                    if (!resultPermissions.getOrDefault(permission, false)){
                        System.exit(0);
                    }
                }

                // Fine location is always in permissionsList, so when the loop above passes, this
                // value is true and the fine-location branch runs.
                Boolean fineLocationGranted = resultPermissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                Boolean coarseLocationGranted = resultPermissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                if (fineLocationGranted != null && fineLocationGranted) {
                    //获取GPS地理位置,为了统计
                    Location tempLocation = getLastLocation();
                    lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // When no provider has a cached fix, analytics is initialised with 0, 0 and
                    // true instead of real coordinates.
                    if (tempLocation == null) {
                        //为获取到经纬度 则通过文字判断
                        Log.d(TAG, "为获取到经纬度 使用系统文字判断: ");
                        MatomoUtil.createMaStationInstance(getActivity().getApplicationContext(),0,0,true);
                        MatomoUtil.sendData("app_launch_start","app_launch");
                    } else {
                        Log.d(TAG, "纬度: " + tempLocation.getLatitude());
                        Log.d(TAG, "经度: " + tempLocation.getLongitude());
                        // Arguments go in longitude-then-latitude order, which is the reverse of
                        // how they are logged above.
                        MatomoUtil.createMaStationInstance(getActivity().getApplicationContext(),tempLocation.getLongitude(),tempLocation.getLatitude(),false);
                        MatomoUtil.sendData("app_launch_start","app_launch");
                    }
                } else if (coarseLocationGranted != null) {
                    if(coarseLocationGranted){//粗略位置权限是否打开
                    }
                }

                // If Bluetooth is already on, the flow goes straight to the GPS check. Otherwise
                // the system enable prompt is shown and its result is handled by
                // mBlueToothPermissionResult.
                if (mAdapter.isEnabled()){
                    getPermissionAndOpenSwitch();
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    this.mBlueToothPermissionResult.launch(enableBtIntent);
                }
            }
    );

    /**
     * Repeats the same analytics setup as the permission callback whenever it receives a non-null
     * location.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null){
                Log.d(TAG, "h纬度: " + location.getLatitude());
                Log.d(TAG, "h经度: " + location.getLongitude());
                MatomoUtil.createMaStationInstance(getActivity().getApplicationContext(),location.getLongitude(),location.getLatitude(),false);
                MatomoUtil.sendData("app_launch_start","app_launch");
            } else {
                Log.d(TAG, "onLocationChanged:  is null ");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * RESULT_OK continues to the GPS check. Any other result code, such as the user refusing,
     * exits the process.
     */
    private final ActivityResultLauncher<Intent> mBlueToothPermissionResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            //拿回蓝牙权限
            if (result.getResultCode() == Activity.RESULT_OK){
                getPermissionAndOpenSwitch();
            } else {
                System.exit(0);
            }
        }
    });

    /**
     * Loops back to the location dialog until GPS is on or the user cancels, which exits.
     */
    private final ActivityResultLauncher<Intent> mGPSPermissionResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (checkGPSIsOpen()) {
                mAnimationView.playAnimation();
            } else {
                openGPSSettings();
            }
        }
    });

    //获取权限
    private List<String> permissionsList = new ArrayList<>();//权限列表
    /**
     * Walks every enabled provider's last known location and keeps the one with the smallest
     * accuracy radius. For example, gps at 20 m beats network at 500 m. Returns null if no
     * provider has a cached fix, and never starts a new location request.
     */
    private Location getLastLocation() {
        LocationManager locationManager =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            return null;
        }

        List<String> providers = locationManager.getProviders(true);

        Location bestLocation = null;

        for (String provider : providers) {

            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 未授予定位权限时不做处理
            }

            Location location = locationManager.getLastKnownLocation(provider);


            if (location == null) {
                continue;
            }

            // 保留精度最高的位置
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }

        return bestLocation;
    }

    /*
     * 时间戳加随机数作为设备唯一标识 安装应用后就不再改变 一直存在本地sharePrefences直到不再使用这款应用
     * */
    private String getDeviceId(){
        // The pattern yields 17 digits. The random suffix from nextInt(10000) is 0 to 9999 and is
        // appended without padding, so the id is 18 to 21 characters long; a suffix of 42, for
        // instance, adds only two digits.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        String timestamp = formatter.format(date);
        Random random = new Random();
        return timestamp+random.nextInt(10000);
    }
}
