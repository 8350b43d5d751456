/*
 * Keeps the app-update state in a SharedPreferences file: the pending version code, the download
 * URL and a forced flag. These values come from a JSON POST to the update endpoint on the
 * configured server. checkVersion is the entry point. It clears the stored state once the
 * installed version reaches the stored one, requests fresh data when nothing is pending, and
 * reports whether an update is pending. The server reply is saved asynchronously, so a new request
 * only affects the result of a later call. The other methods open Google Play, look for an already
 * downloaded APK, and install an APK only if its package name and signature set match the
 * installed app. One instance is shared through getInstance.
 */
package com.brarovex.speaker.trevolo.ota;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brarovex.http.retrofit.RetrofitService;
import com.brarovex.speaker.trevolo.util.ToastUtils;
import com.brarovex.speaker.trevolo.view.main.MainActivity;
import com.blankj.utilcode.utils.AppUtils;
import com.blankj.utilcode.utils.SPUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class OTATools
{

    /**
     * JVM system property holding the one server base (scheme, host, port) of the app-update, the
     * firmware-check and the analytics URLs, e.g. -Dtrevolo.server=http://127.0.0.1:8080.
     */
    public static final String SERVER_PROPERTY = "trevolo.server";
    /**
     * Used when the system property is unset.
     */
    private static final String DEFAULT_SERVER = "https://ota.example";

    private static final String UPDATE_PATH = "/api/app/updateApps";

    /**
     * Lazily created shared instance; it keeps the context given on the first getInstance call.
     */
    private static OTATools tools;

    private static final String SP_NAME = "ota_update_info";
    private static final String KEY_VC = "version_code";
    private static final String KEY_URL = "url";
    private static final String KEY_FORCE = "force";
    /**
     * Server status for an optional update; any other status value stores the update as forced.
     */
    private static final String VALUE_STATE_DEFAULT = "default";
    private final Context mContext;
    private SPUtils mSpUtils;

    /**
     * Read on every request, so a changed property takes effect at once.
     */
    public static String getServerBase() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    private OTATools(Context context) {
        mContext = context;
        mSpUtils = new SPUtils(context, SP_NAME);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static OTATools getInstance(Context context) {
        if (tools == null) {
            synchronized (OTATools.class) {
                if (tools == null) {
                    tools = new OTATools(context);
                }
            }
        }
        return tools;
    }

    /**
     * Examples: stored code 12 and installed 12 clears the state, sends a request and returns
     * false. Stored 15 with a URL and installed 12 sends nothing and returns true. Stored 15 with
     * an empty URL sends a request and returns false.
     */
    public boolean checkVersion(String model) {
        int lastVersionCode = mSpUtils.getInt(KEY_VC);
        int currentVersionCode = AppUtils.getAppVersionCode(mContext);
        boolean versionState = currentVersionCode >= lastVersionCode;
        if (versionState) {
            mSpUtils.putInt(KEY_VC, 0);
            mSpUtils.putString(KEY_URL, "");
            mSpUtils.putBoolean(KEY_FORCE, false);
        }
        String mac = "";
        try {
            // If encryption throws, mac stays empty and the request is still sent with an empty
            // uuid.
            mac = EncryptUtils.encrypt("mac", MainActivity.OTA_UPDATE_DEVICE_ID);
            Log.d("OTA", "checkVersion: " + MainActivity.OTA_UPDATE_DEVICE_ID);
        } catch (Exception e) {
            Log.d("APP OTA", "checkVersion: “加密fail");
        }

        Log.d("OTA", "checkVersion: mac " + mac);

        boolean resultState = versionState || TextUtils.isEmpty(getDownloadUrl());

        // No pending update is stored, so ask the server for one
        if (resultState) {
            requestNewVersion(model, mac, AppUtils.getAppPackageName(mContext), AppUtils.getAppVersionName(mContext));
        }
        // True only when a newer stored update with a non-empty URL is waiting.
        return !resultState;
    }

    public boolean isForced() {
        return mSpUtils != null && mSpUtils.getBoolean(KEY_FORCE);
    }

    public String getDownloadUrl() {
        if (mSpUtils == null) {
            return "";
        } else {
            return mSpUtils.getString(KEY_URL);
        }
    }

    public boolean hasGooglePlay() {
        // Only SUCCESS counts; any other availability result, such as missing or outdated
        // services, returns false.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        return availability == ConnectionResult.SUCCESS;
    }

    /**
     * Tries the market: scheme first, falls back to the Play web page, and shows a toast if
     * neither resolves to an activity.
     */
    public void startGooglePlay() {
        String appPackageName = AppUtils.getAppPackageName(mContext);
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=" + appPackageName));
        if (rateIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(rateIntent);
        } else {
            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            if (rateIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(rateIntent);
            } else {
                ToastUtils.showToast("You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Inspects only the first entry File.list returns, whose order is unspecified. The result is
     * true only if that entry is an APK whose versionName equals the target.
     */
    public boolean hasDownloadedApk(String targetVersionName) {
        String dirPath = mContext.getExternalCacheDir().getPath() + "/ota";
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        String[] files = dirFile.list();
        if (files == null || files.length <= 0) {
            return false;
        }
        String apkPath = dirFile.getPath() + File.separator + files[0];
        if (!apkPath.endsWith(".apk")) {
            return false;
        }
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            return false;
        }
        return targetVersionName.equals(info.versionName);
    }

    public void installApp(String filepath) {
        File file = new File(filepath);
        // A missing file or one that fails the signature check does nothing at all.
        if (file.isFile() && isSignedLikeInstalledApp(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //对目标文件包装，返回一个content://xxx格式的uri
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.brarovex.speaker.ota.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mContext.startActivity(intent);
        }
    }

    /**
     * Compares signatures as sets, so their order does not matter. An installed set {A} matches an
     * archive set {A}, but not an archive set {A, B}. An unreadable archive, an archive without
     * signatures or one with another package name is rejected.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager manager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName)) {
            return false;
        }
        try {
            Signature[] installed = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            return installed != null && new HashSet<>(Arrays.asList(installed))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void requestNewVersion(String model, String mac, String packageName, String versionName) {
        // The four %s placeholders are filled in order with the encrypted device id, the model,
        // the package name and the version name.
        String json = "{" +
                "      \"uuid\":\"%s\"," +
                "      \"model\":\"%s\"," +
                "      \"apps\":[" +
                "          {" +
                "              \"pkg\":\"%s\"," +
                "              \"vcn\":\"%s\"" +
                "          }" +
                "      ]" +
                "}";

        String requestJson = String.format(json, mac, model, packageName, versionName);
        RetrofitService.instance(mContext).postJson(getServerBase() + UPDATE_PATH, requestJson, new RetrofitService.OnJsonResponseListener<OtaBean>() {
            @Override
            protected void onResponse(int code, Map head, OtaBean response) {
                // A missing response or data object leaves the stored state unchanged.
                if (response == null || response.getData() == null) {
                    return;
                }
                List<OtaBean.DataBean.AppsBean> apps = response.getData().getApps();
                // Anything other than exactly one app entry is ignored.
                if (apps.size() != 1) {
                    return;
                }
                OtaBean.DataBean.AppsBean appsBean = apps.get(0);
                mSpUtils.putString(KEY_URL, appsBean.getAurl());
                // The forced flag is true unless the status equals "default".
                mSpUtils.putBoolean(KEY_FORCE, !VALUE_STATE_DEFAULT.equals(appsBean.getStatue()));
                mSpUtils.putInt(KEY_VC, appsBean.getVc());
            }
        });
    }

    private void startInstallPermissionSettingActivity() {
        Uri packageUri = Uri.parse("package:" + AppUtils.getAppPackageName(mContext));
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        // NEW_TASK lets the stored context start the settings page even when it is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public boolean checkInstallPermission() {
        // Below Android 8.0 there is no per-app install permission to query, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mContext.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }
}
