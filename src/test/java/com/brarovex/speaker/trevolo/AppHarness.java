package com.brarovex.speaker.trevolo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavDestination;

import com.brarovex.http.retrofit.RetrofitService;
import com.brarovex.speaker.ble.BleUtils;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.standin.PhoneLauncher;
import com.brarovex.speaker.standin.StandInSpeaker;
import com.brarovex.speaker.trevolo.dao.AppDatabase;
import com.brarovex.speaker.trevolo.dao.AppExecutors;
import com.brarovex.speaker.trevolo.dao.BQItem;
import com.brarovex.speaker.trevolo.dao.BQItemRepository;
import com.brarovex.speaker.trevolo.ota.OTATools;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.util.OkHttpUtils;
import com.brarovex.speaker.trevolo.util.ToastUtils;
import com.brarovex.speaker.trevolo.view.main.MainActivity;
import com.brarovex.speaker.trevolo.view.main.SmartVolumeBeginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Test helper: starts the app from scratch as the phone launcher does (phone on, permissions
 * granted), lets the main looper and the app's own threads run, and finds screens, dialogs and views.
 */
public class AppHarness {

    /** Classes whose static singletons live as long as the process: cleared between tests. */
    private static final Class<?>[] SINGLETONS = {RetrofitService.class, TreVoloGattManager.class, BleUtils.class,
            OTATools.class, ToastUtils.class, OkHttpUtils.class, MatomoUtil.class,
            AppDatabase.class, BQItemRepository.class, AppExecutors.class, SpeakerManager.class};

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * controller and activity stay null until start is called; close checks controller before it
     * touches activity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppHarness() throws Exception {
        // Must come before the app starts; otherwise the listed singletons and MainActivity's
        // statics keep objects from earlier tests in this process.
        resetProcess();
        PhoneLauncher.switchPhoneOn(app);
    }

    /** Leaves the app as a user does: the activity finishes, which drops its speaker links and timers' work. */
    public void close() {
        // Skips the teardown when start was never called or the activity is already destroyed, so
        // close can run in every tearDown.
        if (controller != null && !activity.isDestroyed()) {
            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    /** A stand-in speaker, switched on. */
    public StandInSpeaker speaker(int number) {
        // The number fills the last address byte as upper-case hex, so 1 gives 00:11:22:33:44:01
        // and 26 gives 00:11:22:33:44:1A; only 0 to 255 fit in one byte.
        StandInSpeaker speaker = StandInSpeaker.create(app, String.format("00:11:22:33:44:%02X", number), "Speaker " + number);
        speaker.switchOn();
        return speaker;
    }

    public MainActivity start() {
        // setup takes the activity through create, start and resume before it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper run in step with real time, so timers on other threads keep pace. */
    public void run(long millis) throws InterruptedException {
        // Steps while t is below millis, so 120 runs three steps (150 ms) and 0 runs none. The
        // real sleep lets threads that work in wall-clock time keep pace with the looper's virtual
        // clock.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public int destination() {
        NavDestination destination = activity.getNavController().getCurrentDestination();
        // 0 stands for no current destination; no resource ID is 0.
        return destination == null ? 0 : destination.getId();
    }

    /** Runs until the app shows the destination, or fails naming what it shows. */
    public void waitFor(int destinationId, long millis) throws InterruptedException {
        // The budget counts 100 ms loop steps rather than measured time, and the destination is
        // checked before each step, so a screen that is already shown costs no wait.
        for (long t = 0; t < millis && destination() != destinationId; t += 100) {
            run(100);
        }
        if (destination() != destinationId) {
            fail("expected " + app.getResources().getResourceEntryName(destinationId) + " but the app shows "
                    + PhoneLauncher.describe(activity));
        }
    }

    /** Runs until a dialog of that class shows, or fails. */
    public <T extends DialogFragment> T waitForDialog(Class<T> type, long millis) throws InterruptedException {
        // With <= the loop checks millis/100 + 1 times, for example 51 times for 5000. It checks
        // before running, so a dialog that is already showing is returned at once.
        for (long t = 0; t <= millis; t += 100) {
            for (DialogFragment dialog : PhoneLauncher.dialogs(activity.getSupportFragmentManager())) {
                if (type.isInstance(dialog)) {
                    return type.cast(dialog);
                }
            }
            run(100);
        }
        fail("no " + type.getSimpleName() + "; the app shows " + PhoneLauncher.describe(activity));
        // Never reached, because fail throws.
        return null;
    }

    /** A view of the current screen or of a dialog over it. */
    public View view(int id) {
        View view = activity.findViewById(id);
        for (DialogFragment dialog : PhoneLauncher.dialogs(activity.getSupportFragmentManager())) {
            // Searched only while the view is still missing, so a view in the activity wins over
            // one in a dialog, and an earlier dialog wins over later ones.
            if (view == null && dialog.getDialog().getWindow() != null) {
                view = dialog.getDialog().getWindow().getDecorView().findViewById(id);
            }
        }
        if (view == null) {
            fail("no view " + app.getResources().getResourceEntryName(id) + " on " + PhoneLauncher.describe(activity));
        }
        return view;
    }

    public String text(int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps an AlertDialog's button (DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    public void answer(DialogFragment dialog, int which) throws InterruptedException {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // The 300 ms run lets the button's handler and its follow-up work happen before the caller
        // checks the result.
        run(300);
    }

    public void click(int id) throws InterruptedException {
        view(id).performClick();
        // The short run lets work posted by the click handler, such as navigation, take place
        // before the caller looks again.
        run(100);
    }

    /** First run: agree to the privacy prompt, connect the only speaker, leave the tutorial for home. */
    public void reachHome() throws InterruptedException {
        waitForDialog(com.brarovex.speaker.trevolo.dialog.PrivacySettingDialog.class, 5000);
        click(R.id.btn_confirm);
        // The long wait covers connecting the speaker, which happens before the tutorial screen
        // appears.
        waitFor(R.id.tutorialFragment, 20000);
        click(R.id.bt_tutorial_start);
        waitFor(R.id.homeFragment, 5000);
    }

    private static void resetProcess() throws IllegalAccessException {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final reference fields are cleared: final fields cannot be set
                // this way and primitives cannot hold null, so only the objects these classes keep
                // in static references are dropped.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    // setAccessible allows private fields to be written.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // These statics are set back to fixed starting values rather than nulled. The consent flag
        // isAgreeCollection starts as true.
        MainActivity.bleSpeakerList = new ArrayList<>();
        MainActivity.twsScanningSpeakList = new ArrayList<>();
        MainActivity.speakerId = null;
        MainActivity.isAgreeCollection = true;
        MainActivity.isPhone = false;
        MainActivity.bqItem = new BQItem();
        MainActivity.APP_MODE = 0;
        MainActivity.isHaveUpdate = false;
        MainActivity.isShowBlueDisconnectDialog = true;
        MainActivity.OTA_UPDATE_DEVICE_ID = "";
        MainActivity.isCanJump = true;
        SmartVolumeBeginFragment.isResetTab = false;
    }
}
