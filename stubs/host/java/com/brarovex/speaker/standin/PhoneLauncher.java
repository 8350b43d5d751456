/*
 * Stand-in for the phone: starts the app the way Android starts it, under Robolectric (the Android host
 * here). Not a test (its name doesn't end in Test, so `mvn test` skips it); run it with
 *   mvn -q test -Dtest=PhoneLauncher -Dseconds=30
 * With -Dserver=on the server stand-in runs; -Dserver.app=<versionCode>[:forced] makes it hold a newer
 * app (the build's own resource package as its archive), -Dserver.fw=<version>[:forced] a newer
 * speaker firmware (e.g. 1.0.10.25).
 * It builds the real App and MainActivity from the manifest (SpeakerService is bound for real through
 * -Drobolectric.bindRealServices=true), lets the main looper run in real time for the given seconds,
 * prints each destination the app shows (its label) and each dialog, and saves a PNG of the screen at
 * each change under target/screens/. Bluetooth and location are on and every permission the app asks
 * for is granted, as a user would. The user answers the privacy prompt (-Dconsent) and, once its
 * picture is saved, taps through the first-use tutorial.
 */
package com.brarovex.speaker.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDestination;

import com.brarovex.speaker.ble.util.CodeConvertUtils;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLauncher {

    @Test
    public void run() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        Application app = RuntimeEnvironment.getApplication();
        switchPhoneOn(app);
        int speakers = Integer.parseInt(System.getProperty("speakers", "1"));
        for (int i = 1; i <= speakers; i++) {
            StandInSpeaker.create(app, String.format("00:11:22:33:44:%02X", i), "Speaker " + i).switchOn();
        }
        ServerStandIn server = null;
        if ("on".equals(System.getProperty("server"))) {
            server = new ServerStandIn().start();
            server.useAsAppServer();
            holdUpdates(server);
            System.out.println("server stand-in: " + server.getBaseUrl());
        }
        String consent = System.getProperty("consent", "agree");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        String shown = null;
        int shot = 0;
        Instant end = Instant.now().plusSeconds(seconds);
        while (Instant.now().isBefore(end) && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = describe(activity);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("screen: " + now);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                File png = new File(dir, String.format("%02d-%s.png", ++shot, now.replaceAll("[^A-Za-z0-9]+", "_")));
                save(activity, png);
            }
            answerPrivacy(activity, consent);
            finishTutorial(activity);
        }
        System.out.println("screens saved in " + dir.getAbsolutePath());
        if (server != null) {
            server.shutdown();
        }
    }

    /** The newer app and firmware the server holds, from -Dserver.app and -Dserver.fw. */
    static void holdUpdates(ServerStandIn server) throws IOException {
        String app = System.getProperty("server.app");
        if (app != null) {
            server.setLatestApp(Integer.parseInt(app.split(":")[0]), app.endsWith(":forced"),
                    Files.readAllBytes(Paths.get("target", "resources.ap_")));
        }
        String fw = System.getProperty("server.fw");
        if (fw != null) {
            server.setFirmware("com.brarovex.learningspeaker.FW",
                    Long.parseLong(CodeConvertUtils.convertVersionCode(fw.split(":")[0])), fw.endsWith(":forced"));
        }
    }

    /** Bluetooth and location on, and every permission of the manifest granted. */
    public static void switchPhoneOn(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Taps the privacy prompt's button as the user would. */
    static void answerPrivacy(MainActivity activity, String consent) {
        for (DialogFragment dialog : dialogs(activity.getSupportFragmentManager())) {
            if (dialog instanceof PrivacySettingDialog && !"none".equals(consent)) {
                View button = dialog.requireView().findViewById("decline".equals(consent) ? R.id.btn_cancel : R.id.btn_confirm);
                System.out.println("user: " + consent);
                button.performClick();
            }
        }
    }

    /** Taps the tutorial's button as the user would once it has been read. */
    static void finishTutorial(MainActivity activity) {
        NavDestination destination = activity.getNavController().getCurrentDestination();
        View button = activity.findViewById(R.id.bt_tutorial_start);
        if (destination != null && destination.getId() == R.id.tutorialFragment && button != null) {
            System.out.println("user: got it");
            button.performClick();
        }
    }

    /** The destination's label, followed by the dialogs showing over it. */
    public static String describe(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        NavDestination destination = activity.getNavController().getCurrentDestination();
        text.append(destination == null ? "-" : destination.getLabel());
        for (DialogFragment dialog : dialogs(activity.getSupportFragmentManager())) {
            text.append(" + ").append(dialog.getClass().getSimpleName());
        }
        return text.toString();
    }

    public static List<DialogFragment> dialogs(FragmentManager manager) {
        List<DialogFragment> found = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                found.add((DialogFragment) fragment);
            }
            if (fragment.isAdded()) {
                found.addAll(dialogs(fragment.getChildFragmentManager()));
            }
        }
        return found;
    }

    /** Draws the activity, then each dialog window centred over it, dimming what is behind as Android does. */
    static void save(MainActivity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (DialogFragment dialog : dialogs(activity.getSupportFragmentManager())) {
            WindowManager.LayoutParams attributes = dialog.getDialog().getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // the dim the window manager draws behind the dialog
                canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
            }
            View view = dialog.getDialog().getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
