/*
 * Downloads an update APK from the URL in the launch intent into an "ota" folder under the
 * external cache directory. While it downloads, it shows a non-cancellable horizontal progress
 * dialog driven by the download listener callbacks. When the file is complete, it hands it to
 * OTATools for installation. The lifecycle drives the download task: onCreate empties the folder,
 * onStart creates or restarts the task, onStop pauses it, and onNewIntent and onDestroy remove it.
 * mFilePath is shared by onFinish, onResume and onActivityResult, so installation is retried when
 * the user comes back from the unknown-sources settings screen. On failure it shows a toast and,
 * after two seconds, kills the listed processes and then its own.
 */
package com.brarovex.speaker.trevolo.ota;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarovex.http.HttpService;
import com.brarovex.http.retrofit.RetrofitService;
import com.brarovex.http.task.DownloadTask;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.ToastUtils;

import java.io.File;
import java.util.List;

public class DownloadForegroundService extends Activity implements HttpService.OnFileDownloadListener {

    private static final String TAG = "DownloadService";
    private static final String KEY_URL = "apk_url";
    private String mDirPath;
    private HttpService mHttpService;
    private DownloadTask mDownloadTask;
    private ProgressDialog mProgressDialog;

    /**
     * Last progress value already added to the dialog, used to turn absolute progress reports into
     * increments.
     */
    private int mBeforeProgress = 0;
    /**
     * Empty until onFinish stores the downloaded file; a non-empty value makes onResume and
     * onActivityResult try the install again.
     */
    private String mFilePath;

    /**
     * Request code that ties the unknown-sources settings result back to onActivityResult.
     */
    private static final int REQUEST_CODE_INSTALL_PERMISSION = 107;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this activity.
     */
    public static void startDownloadService(Context context, String url) {
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.putExtra(KEY_URL, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mHttpService = RetrofitService.instance(this);
        // Same folder that OTATools.hasDownloadedApk inspects.
        mDirPath = getExternalCacheDir().getPath() + "/ota";
        // Deletes earlier downloads so the folder only holds what this instance fetches.
        initAndClearDir();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Dropping the old task makes onStart create a fresh download for the new URL instead of
        // restarting the old one.
        if (mDownloadTask != null) {
            mHttpService.removeDownload(mDownloadTask);
            mDownloadTask = null;
        }
        // Without setIntent, getIntent in onStart would still return the first URL.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String url = getIntent().getStringExtra(KEY_URL);
        // A missing or empty URL starts nothing, and no progress dialog appears.
        if (!TextUtils.isEmpty(url)) {
            // The first start creates the task with a new timestamped path; a start after onStop
            // resumes the paused task.
            if (mDownloadTask == null) {
                mDownloadTask = mHttpService.downloadFile(url, newApkPath(), this);
            } else {
                mHttpService.restartDownload(mDownloadTask, this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set only after a finished download, so returning from the installer or settings screen
        // asks to install again.
        if (!TextUtils.isEmpty(mFilePath)) {
            installProcess(mFilePath);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDownloadTask != null) {
            mHttpService.pauseDownload(mDownloadTask);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        if (mDownloadTask != null) {
            mHttpService.removeDownload(mDownloadTask);
            mDownloadTask = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Runs when a download begins; it clears any earlier result and replaces an existing dialog so
     * dialogs do not stack.
     */
    @Override
    public void onPrepare() {
        Log.d(TAG, "onPrepare: ");
        mFilePath = "";
        mBeforeProgress = 0;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = newProgressDialog(this);
        mProgressDialog.show();
    }

    @Override
    public void onProgress(int progress, long currentFileSize, long totalFileSize) {
        Log.d(TAG, "onPrepare: " + progress);

        // Adds only the change since the last report: reports of 10 then 25 add 10 and then 15,
        // leaving the bar at 25 of the dialog's default maximum of 100.
        mProgressDialog.incrementProgressBy(progress - mBeforeProgress);
        mBeforeProgress = progress;
    }

    @Override
    public void onFinish(String filePath) {
        Log.d(TAG, "onFinish: " + filePath);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Stored before installing so the install can be retried from onResume or
        // onActivityResult.
        mFilePath = filePath;
        installProcess(filePath);
    }

    @Override
    public void onFail(Throwable e) {
        Log.d(TAG, "onFail: ");
        ToastUtils.showToast("更新失败!", Toast.LENGTH_LONG);
        e.printStackTrace();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The two-second delay leaves the failure toast visible before the processes are killed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                killAppProcess();
            }
        }, 2000);
    }

    /**
     * Cancellation by back key and by outside touch is disabled, so the dialog stays until the
     * code dismisses it.
     */
    public static ProgressDialog newProgressDialog(Context context) {
        ProgressDialog progress = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        progress.setTitle(context.getString(R.string.string_install_dialog_title));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progress;
    }

    /**
     * Not calling super keeps the activity in front during the download and install.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
    }

    /**
     * Builds the path as the folder, a separator, the current time in milliseconds and ".apk"; the
     * suffix is what hasDownloadedApk checks for.
     */
    private String newApkPath() {
        return mDirPath + File.separator + System.currentTimeMillis() + ".apk";
    }

    private void initAndClearDir() {
        File dirFile = new File(mDirPath);
        // A missing folder is created and the method returns, since there is nothing to delete
        // yet.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdir();
            return;
        }
        File[] files = dirFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.exists()) {
                Log.d(TAG, "delete:  " + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Kills each listed process other than this one, then this process; System.exit follows in
     * case the process is still running.
     */
    private void killAppProcess()
    {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : procList)
        {
            if(appProcess.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(appProcess.pid);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void installProcess(String filePath) {
        // From Android 8.0 the app needs the per-app unknown-sources permission, so without it the
        // user gets a non-cancellable dialog leading to settings instead of the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setCancelable(false);
            builder.setTitle(R.string.string_install_process_no_permission_title);
            builder.setMessage(R.string.string_install_process_no_permission_message);
            builder.setPositiveButton(R.string.string_install_process_no_permission_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Repeats the version check so the settings action, which exists only from
                    // Android 8.0, is reached only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startInstallPermissionSettingActivity();
                    }
                }
            });
            builder.show();
        } else {
            // Installs only if the file is signed like the installed app (see
            // OTATools.installApp).
            OTATools.getInstance(this).installApp(filePath);
        }
    }

    /**
     * 跳转到 允许安装未知来源的设置界面
     */
    private void startInstallPermissionSettingActivity() {
        // The "package:" URI opens the settings page for this app only.
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivityForResult(intent, REQUEST_CODE_INSTALL_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result retries here; onResume, which runs after this callback, also retries
        // while mFilePath is set.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
            if (!TextUtils.isEmpty(mFilePath)) {
                installProcess(mFilePath);
            }
        }
    }
}
