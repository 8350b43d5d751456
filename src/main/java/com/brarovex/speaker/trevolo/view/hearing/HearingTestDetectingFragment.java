/*
 * Asks the current speaker for its DMIC measurement and, three seconds after the view appears,
 * moves to a success or failure screen based on the reply. onViewCreated registers the fragment as
 * an Observer of the Speaker, sends GetDMICResultCommand and schedules getResultRunnable. update
 * stores the SmartVolume when a GET_DMIC_COMMAND notification arrives. Both the delayed runnable
 * and onResume call accordingToSmartVolumeJump, which reads only that stored field, so a reply
 * arriving after the delay is not waited for.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.SmartVolume;
import com.brarovex.speaker.ble.command.GetDMICResultCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;

import java.util.Observable;
import java.util.Observer;

public class HearingTestDetectingFragment extends BaseFragment implements Observer {

    private String TAG = HearingTestDetectingFragment.class.getSimpleName();

    private Speaker mSpeaker;

    private SpeakerService.SpeakerBinder speakerBinder;

    private SmartVolume result;

    /**
     * Set once a DMIC notification has arrived, so onResume can make the decision again without
     * waiting for the timer.
     */
    private boolean isUpdate = false;

    /**
     * Milliseconds between sending the request and deciding; if no reply has been stored by then,
     * result is still null and the fail screen is chosen.
     */
    private static final long DETECT_PERIOD = 3000;

    private final Handler detectHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hearing_test_detecting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSpeaker.addObserver(this);
        speakerBinder.postCommand(mSpeaker.getDevice(), GetDMICResultCommand.INSTANCE, true);
        detectHandler.postDelayed(getResultRunnable, DETECT_PERIOD);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted again with the next view, so the decision never runs without a view.
        detectHandler.removeCallbacks(getResultRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before any DMIC reply has arrived this does nothing and the decision is left to the
        // delayed runnable.
        if (isUpdate){
            accordingToSmartVolumeJump();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only DMIC replies are handled; notifications for other command types from the same
        // Speaker are ignored.
        if (arg.equals(CommandType.GET_DMIC_COMMAND)) {
            isUpdate = true;
            result = mSpeaker.getDmicResultSmartVolume();
            Log.d(TAG, "update: result " + result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // java.util.Observable does not add an observer twice, so the registration repeated in
        // each onViewCreated still needs only this one removal.
        mSpeaker.deleteObserver(this);
        detectHandler.removeCallbacks(getResultRunnable);
    }

    private Runnable getResultRunnable = new Runnable() {
        @Override
        public void run() {
            accordingToSmartVolumeJump();
        }
    };

    public void accordingToSmartVolumeJump() {
        // Null means no DMIC reply arrived before the decision ran, which counts as a failed
        // detection.
        if (result == null){
            Navigation.findNavController(getView()).navigate(R.id.action_hearing_Test_Detecting_Fragment_to_hearingDetectingFailFragment);
            return;
        }
        Log.d(TAG, "accordingToSmartVolumeJump: " + result);
        // Both conditions must hold: a successful result with real value 45 leads to success,
        // while 61, or any unsuccessful result, leads to fail; the logged getDMICValue is not the
        // value compared.
        if (result.isSuccess() && result.getRealDMICValue() <= 60) {
            Log.d(TAG, "accordingToSmartVolumeJump: " + result.getDMICValue());
            Navigation.findNavController(getView()).navigate(R.id.action_hearing_Test_Detecting_Fragment_to_hearingDetectSuccessFragment);
        } else {
            Navigation.findNavController(getView()).navigate(R.id.action_hearing_Test_Detecting_Fragment_to_hearingDetectingFailFragment);
        }
    }


}
