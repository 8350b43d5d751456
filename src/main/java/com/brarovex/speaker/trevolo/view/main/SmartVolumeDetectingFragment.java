/*
 * Runs one smart-volume detection. When the view is created it subscribes to the Speaker, sends
 * MMISmartVolumeCommand and arms an 8-second fallback on detectHandler. A SMART_VOLUME
 * notification sets isGetResult and, if the fragment is resumed, moves on to the result or
 * fail-location screen; if the fallback fires first, it moves to the no-position screen. onPause
 * disarms the fallback, and onResume either acts on a result that arrived while paused or re-arms
 * the fallback for the time left, counted from beforeTime. The observer stays registered until
 * onDestroyView.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.SmartVolume;
import com.brarovex.speaker.ble.command.MMISmartVolumeCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class SmartVolumeDetectingFragment extends BaseFragment implements Observer {
    private Speaker mSpeaker;
    private String TAG = "SmartVolumeDetectingFragment";
    /**
     * Set when a SMART_VOLUME notification arrives, even while paused, so onResume can navigate
     * later.
     */
    private boolean isGetResult = false;
    /**
     * Makes the first onResume skip the catch-up logic, since onViewCreated has already armed the
     * fallback.
     */
    private boolean isFirst = true;
    private SpeakerService.SpeakerBinder speakerBinder;
    /**
     * Taken when the fragment object is constructed, not when its view is created; the onResume
     * deadline counts from here.
     */
    private Calendar beforeTime = Calendar.getInstance();
    private static final long DETECT_PERIOD  = 8000;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the fallback runs on that thread.
     */
    private final Handler detectHandler = new Handler();
    /**
     * Used only as a Runnable posted to detectHandler and never started, so run() executes on the
     * handler's thread; keeping a single instance lets removeCallbacks in onPause find it.
     */
    private final Thread goNoPositionFragment = new Thread(new Runnable() {
        @Override
        public void run() {
            NavController navController = Navigation.findNavController(getView());
            navController.navigate(R.id.action_smartVolumeDetectingFragment_to_smartVolumeDetectNoPositionFragment);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_smart_volume_detecting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSpeaker.addObserver(this);
        speakerBinder.postCommand(mSpeaker.getDevice(), MMISmartVolumeCommand.INSTANCE, true);
        // Fallback if no reply comes within DETECT_PERIOD ms. Whichever navigation happens first
        // pauses this fragment, and onPause then removes the pending fallback.
        detectHandler.postDelayed(goNoPositionFragment,DETECT_PERIOD);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addObserver in onViewCreated, so results are still recorded while the
        // fragment is paused.
        mSpeaker.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isFirst) {
            if (isGetResult) {
                accordingToSmartVolumeJump(mSpeaker.getSmartVolume());
            } else {
                /*
                * 距离进入页面的时间超过AddObserver的时间
                * 则立刻获取数值或跳转
                * 否则之后跳转
                * */
                Calendar deadline = (Calendar) beforeTime.clone();
                deadline.add(Calendar.MILLISECOND, (int) DETECT_PERIOD);
                // The deadline is DETECT_PERIOD after beforeTime on every resume. Example: entered
                // at t=0 and resumed at t=3, the fallback is posted for 5 s later; resumed at t=9,
                // it navigates at once.
                Calendar afterTime = Calendar.getInstance();

                if (afterTime.before(deadline)) {
                    long diffMilliSec = deadline.getTimeInMillis() - afterTime.getTimeInMillis();

                    detectHandler.postDelayed(goNoPositionFragment, diffMilliSec);
                }
                else{

                    Navigation.findNavController(getView()).navigate(R.id.action_smartVolumeDetectingFragment_to_smartVolumeDetectNoPositionFragment);
                }
            }
        }

        // Every later resume runs the catch-up logic above.
        isFirst = false;


    }

    @Override
    public void onPause() {
        super.onPause();
        detectHandler.removeCallbacks(goNoPositionFragment);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg.equals(CommandType.SMART_VOLUME)) {
            Log.d(TAG, "update: ");
            isGetResult = true;
            // Navigating while stopped would fail; onResume navigates from isGetResult then.
            if (isResumed()) {
                accordingToSmartVolumeJump(mSpeaker.getSmartVolume());
            }

        }
    }

    /**
     * On success it sends an analytics event and goes to the result screen; otherwise it goes to
     * the fail-location screen. The DMIC value maps 0 to "quite", 1 to "medium" and anything else
     * to "noisy"; the range value maps 1 to "0-25", 2 to "25-50", 3 to "50-100" and anything else
     * to "100+". Example: DMIC 1, range 3 and volume level 12 send "12", "medium", "50-100". The
     * values come from mSpeaker.getSmartVolume(), the same object both callers pass in.
     */
    public void accordingToSmartVolumeJump(SmartVolume smartVolume) {

        if (smartVolume.isSuccess()) {

            String  noise;
            String location;
            if (0 == mSpeaker.getSmartVolume().getDMICValue()) {
                noise = "quite";
            } else if (1 == mSpeaker.getSmartVolume().getDMICValue()) {
                noise = "medium";
            } else {
                noise = "noisy";
            }
            if (1 == mSpeaker.getSmartVolume().getRangeValue()) {
                location = "0-25";

            } else if (2 == mSpeaker.getSmartVolume().getRangeValue()) {
                location = "25-50";
            } else if(3 == mSpeaker.getSmartVolume().getRangeValue() ) {
                location = "50-100";
            }else{
                location = "100+";
            }

            MatomoUtil.sendDataDetectingResult("safevolume_detectingresult",
                     "safevolume_app",  String.valueOf(mSpeaker.getSmartVolume().getVolumeLevel()), noise, location);
            Navigation.findNavController(getView()).navigate(R.id.action_smartVolumeDetectingFragment_to_smartVolumeResultFragment);
        }else{
            Navigation.findNavController(getView()).navigate(R.id.action_smartVolumeDetectingFragment_to_failLocationFragment);
        }
    }
}
