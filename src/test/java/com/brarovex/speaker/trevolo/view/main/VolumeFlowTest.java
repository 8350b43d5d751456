package com.brarovex.speaker.trevolo.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brarovex.speaker.standin.SpeakerState;
import com.brarovex.speaker.trevolo.AppHarness;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dialog.CommonDialogFragment;
import com.brarovex.speaker.trevolo.dialog.VolumeControllerDialogFragment;
import com.brarovex.speaker.ui.widget.CribProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action bar's volume panel and the smart volume tab, against the stand-in speaker. */
@RunWith(RobolectricTestRunner.class)
public class VolumeFlowTest {

    /**
     * Built inside the test, so the speaker's state can be set before the app starts.
     */
    private AppHarness harness;

    @After
    public void leaveTheApp() {
        harness.close();
    }

    /** How many times a result or fail screen was built. */
    private int outcomes;

    @Test
    public void volumePanelSetsTheSpeakerAndDetectionShowsItsMeasurement() throws Exception {
        harness = new AppHarness();
        SpeakerState speaker = harness.speaker(1).getState();
        // The range is 0 to 20 and the start is 12. The optimal volume, distance and noise are
        // what the smart volume result shows.
        speaker.volumeMax = 20;
        speaker.volume = 12;
        speaker.optimalVolume = 17;
        speaker.distance = 600;
        speaker.ambientNoise = 45;
        harness.start();
        // Registered after start, once the activity and nav host exist, and before any
        // measurement.
        countOutcomes(harness);
        harness.reachHome();
        // "Later" on the first-use hearing test prompt.
        ((AlertDialog) harness.waitForDialog(CommonDialogFragment.class, 2000).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The volume panel shows the speaker's range and volume; -, + and the bar set it.
        assertEquals(View.VISIBLE, harness.view(R.id.iv_volume).getVisibility());
        harness.click(R.id.iv_volume);
        Dialog panel = harness.waitForDialog(VolumeControllerDialogFragment.class, 2000).getDialog();
        SeekBar bar = (SeekBar) harness.view(R.id.seekBar);
        assertEquals(0, bar.getMin());
        assertEquals(20, bar.getMax());
        assertEquals(12, bar.getProgress());
        // One + and two − clicks take the volume from 12 to 13 and then 11.
        harness.click(R.id.iv_volume_up);
        harness.run(300);
        assertEquals(13, speaker.volume);
        harness.click(R.id.iv_volume_down);
        harness.click(R.id.iv_volume_down);
        harness.run(300);
        assertEquals(11, speaker.volume);
        // Dragging the thumb to the right end sends the top of the range once the finger lifts.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f);
        harness.run(300);
        assertEquals(20, speaker.volume);
        // A tap below the panel closes it; opened again it shows the speaker's volume.
        MotionEvent below = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, panel.getWindow().getDecorView().getHeight() + 200, 0);
        panel.onTouchEvent(below);
        harness.run(300);
        assertFalse(panel.isShowing());
        harness.click(R.id.iv_volume);
        panel = harness.waitForDialog(VolumeControllerDialogFragment.class, 2000).getDialog();
        // The reopened panel reads 20 from the speaker, not a value left over in the panel.
        assertEquals(20, ((SeekBar) harness.view(R.id.seekBar)).getProgress());
        // Closes the panel before the tab change.
        panel.onTouchEvent(below);

        harness.click(R.id.smartVolumeBeginFragment);
        harness.waitFor(R.id.smartVolumeBeginFragment, 2000);
        harness.click(R.id.bt_start_detect);
        harness.waitFor(R.id.smartVolumeResultFragment, 3000);
        // The extra second of run time lets a second build of the result screen show up in the
        // count.
        harness.run(1000);
        // Volume 17, noise 45 = a quiet room, distance 600 = the third range; the screen is built once.
        assertEquals(1, outcomes);
        assertEquals("17", shown(harness, R.id.tsv_volume_number));
        assertEquals(17, ((CribProgress) harness.view(R.id.cribProgress)).getProgress());
        assertEquals(harness.app.getString(R.string.smart_volume_result_column_environment_content_quite),
                ((TextView) harness.view(R.id.volume_environment_content)).getText().toString());
        assertEquals(View.VISIBLE, harness.view(R.id.iv_volume_3).getVisibility());
        assertEquals(View.INVISIBLE, harness.view(R.id.iv_volume_2).getVisibility());

        // A failed measurement leads to the fail screen.
        speaker.measurementOk = false;
        harness.run(5000);
        harness.click(R.id.bt_re_detect);
        harness.waitFor(R.id.failLocationFragment, 3000);
        harness.run(500);
        assertEquals(2, outcomes);

        // No answer in time leads to the no-position screen; an answer that comes later still shows.
        speaker.measurementOk = true;
        // The speaker answers only after 10 s. The no-position screen appears within 9 s of
        // detecting, and the late answer still brings the result within 3 s more.
        speaker.measureMillis = 10000;
        harness.click(R.id.btn_a2dp_guide);
        harness.waitFor(R.id.smartVolumeDetectingFragment, 1000);
        harness.waitFor(R.id.smartVolumeDetectNoPositionFragment, 9000);
        harness.waitFor(R.id.smartVolumeResultFragment, 3000);
        assertEquals("17", shown(harness, R.id.tsv_volume_number));

        // Back from the result returns to the start of the tab.
        harness.click(R.id.iv_back);
        harness.waitFor(R.id.smartVolumeBeginFragment, 1000);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void countOutcomes(AppHarness harness) {
        // Screens live in the nav host's child fragment manager. Passing false counts only its
        // direct fragments, not nested ones.
        FragmentManager screens = harness.activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager();
        screens.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v,
                                              @Nullable Bundle savedInstanceState) {
                // Counted per view creation, so a screen rebuilt for the same measurement raises
                // the count as well.
                if (f instanceof SmartVolumeResultFragment || f instanceof FailLocationFragment) {
                    outcomes++;
                }
            }
        }, false);
    }

    /** The text a TextSwitchView shows. */
    private static String shown(AppHarness harness, int id) {
        // Reads the text of the child the switcher currently shows.
        return ((TextView) ((TextSwitcher) harness.view(id)).getCurrentView()).getText().toString();
    }
}
