package com.brarovex.speaker.trevolo.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;

import com.brarovex.speaker.standin.ServerStandIn;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.ota.dialog.AdviceDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * The app update: the welcome screen's prompt from the server stand-in's answer, the download
 * screen and the install step.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /** One above the installed version code (manifest). */
    private static final int NEWER = 220111402;

    private AppHarness harness;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        server = new ServerStandIn().start();
        server.useAsAppServer();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
        server.shutdown();
    }

    @Test
    public void optionalUpdateCanBePutOffForScanning() throws Exception {
        // The false flag makes the update optional, so the prompt keeps its negative button.
        server.setLatestApp(NEWER, false, archive(1024));
        harness.start();
        agreeToPrivacy();
        harness.waitForDialog(AdviceDialogFragment.class, 15000);
        // The prompt appears while the app is still on the welcome screen, before any navigation.
        assertEquals(R.id.welcomeFragment, harness.destination());

        harness.click(android.R.id.button2);
        // Putting the update off lets the app go on to the scanning screen within 2 s.
        harness.waitFor(R.id.scanningFragment, 2000);
    }

    @Test
    public void forcedUpdateDownloadsAndOffersTheInstallerOnlyForThisAppSignedAlike() throws Exception {
        byte[] archive = archive(300 * 1024);
        server.setLatestApp(NEWER, true, archive);
        harness.start();
        agreeToPrivacy();
        AdviceDialogFragment prompt = harness.waitForDialog(AdviceDialogFragment.class, 15000);
        // A forced update hides the negative button, so the user cannot put it off.
        assertEquals(View.GONE, harness.view(android.R.id.button2).getVisibility());
        prompt.getDialog().onBackPressed();
        harness.run(1000);
        // Back does not close a forced prompt or leave the welcome screen.
        assertTrue(prompt.getDialog().isShowing());
        assertEquals(R.id.welcomeFragment, harness.destination());

        // Accepting starts the download screen, which openDownloadScreen picks up from the started
        // activities.
        harness.click(android.R.id.button1);
        ActivityController<DownloadForegroundService> screen = openDownloadScreen();
        AlertDialog permission = waitForInstallStep();
        File apk = downloaded(screen.get());
        // The whole archive has arrived byte for byte by the time the install step is offered.
        assertArrayEquals(archive, Files.readAllBytes(apk.toPath()));

        // The phone: the user allows installs from this app in settings; its package manager reads
        // the archive as this app, first signed with another key.
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.run(100);
        // Tapping the dialog's positive button started the unknown-sources settings page.
        Intent settings = nextStarted(screen.get(), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertNotNull(settings);
        PackageManager pm = harness.app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        Signature key = new Signature("0a0b0c0d");
        // The installed app gets one signature, and the archive reads as the same package at NEWER
        // but with a different signature.
        shadowOf(pm).getInternalMutablePackageInfo(harness.app.getPackageName()).signatures = new Signature[]{key};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archiveInfo(new Signature("01020304")));
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
        // After an OK result from settings, mismatched signatures must keep the installer from
        // starting.
        assertNull(nextStarted(screen.get(), Intent.ACTION_VIEW));

        // Now the archive carries the installed app's own signature.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archiveInfo(key));
        // Pausing and resuming the screen makes it try the install step again, and this time it
        // starts the installer.
        screen.pause().resume();
        Intent installer = nextStarted(screen.get(), Intent.ACTION_VIEW);
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The archive is handed to the installer through the app's file provider with the
        // package-archive MIME type.
        assertEquals("com.brarovex.speaker.ota.fileProvider", installer.getData().getAuthority());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        byte[] archive = archive(512 * 1024);
        server.setLatestApp(NEWER, false, archive);
        server.setArchiveRate(64 * 1024);
        // Starts the download directly from the archive's URL, without the welcome prompt.
        DownloadForegroundService.startDownloadService(harness.app, server.getBaseUrl() + server.getArchivePath());
        ActivityController<DownloadForegroundService> screen = openDownloadScreen();
        File apk = null;
        // Polls for up to 100 steps of 100 ms until at least 64 KiB are on disk, so the pause
        // lands mid-download.
        for (long t = 0; t < 10000 && (apk == null || apk.length() < 64 * 1024); t += 100) {
            harness.run(100);
            apk = downloaded(screen.get());
        }

        // The user leaves the screen mid-download and comes back.
        screen.pause().stop();
        // The first 500 ms lets writes already under way finish before the paused length is taken.
        harness.run(500);
        long paused = apk.length();
        harness.run(500);
        // The file must not grow while the screen is stopped.
        assertEquals(paused, apk.length());
        assertTrue(paused < archive.length);
        screen.restart().resume();
        waitForInstallStep();
        // Equal bytes after resuming show that the rest was added after the paused length with no
        // gap or repeat.
        assertArrayEquals(archive, Files.readAllBytes(apk.toPath()));
    }

    private void agreeToPrivacy() throws InterruptedException {
        harness.waitForDialog(PrivacySettingDialog.class, 5000);
        harness.click(R.id.btn_confirm);
    }

    private ActivityController<DownloadForegroundService> openDownloadScreen() {
        // Takes the next activity started anywhere in the app, which must be the download screen.
        Intent intent = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(DownloadForegroundService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadForegroundService.class, intent).setup();
    }

    /** The next activity started (from any of the app's screens) with that action; others are skipped. */
    private static Intent nextStarted(Activity activity, String action) {
        ShadowActivity shadow = shadowOf(activity);
        // Each call removes an entry, so skipped intents are gone and later calls see only ones
        // started afterwards; returns null once the queue is empty.
        for (ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); next != null;
                next = shadow.getNextStartedActivityForResult()) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    /** Runs until the download has finished and the install step asks for the install permission. */
    private AlertDialog waitForInstallStep() throws InterruptedException {
        // Up to 200 checks of 100 ms each.
        for (long t = 0; t < 20000; t += 100) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded, and only a showing
            // plain AlertDialog counts as the install step.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            harness.run(100);
        }
        fail("the download did not reach the install step");
        return null;
    }

    private static File downloaded(DownloadForegroundService screen) {
        File[] files = new File(screen.getExternalCacheDir(), "ota").listFiles();
        // null when the ota folder is missing or empty; listFiles gives no order, so this expects
        // a single file.
        return files == null || files.length == 0 ? null : files[0];
    }

    private PackageInfo archiveInfo(Signature signature) {
        PackageInfo info = new PackageInfo();
        // The package name and NEWER make the archive read as an update of this app; only the
        // signature differs between calls.
        info.packageName = harness.app.getPackageName();
        info.versionCode = NEWER;
        info.signatures = new Signature[]{signature};
        return info;
    }

    private static byte[] archive(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always gives the same
        // bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
