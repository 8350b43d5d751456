/*
 * Asks the user to connect the speaker over Bluetooth and waits until the speaker reports a link.
 * While it is resumed, a Timer polls the link status once per second and the fragment observes the
 * speaker. A Read_LinkStatus reply that shows a connection makes it leave the screen. The same
 * routing also runs on Back: the tutorial on first use, otherwise the home screen or the TWS home
 * screen depending on MainActivity.APP_MODE. onPause stops the polling, removes the observer and
 * sets MainActivity.isCanJump back to true.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.command.LinkStatusCommand;
import com.brarovex.speaker.ble.command.ReadLinkStatusCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class FirstPleaseConnectDeviceFragment extends BaseFragment implements Observer {

    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;

    private SharedPreferences sharedPref;
    /**
     * Preference key in the activity's private preferences. A missing value counts as first use.
     */
    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    private boolean isFirstUse;

    private TextView guideTextView ;
    private Button a2dpGuideButton ;

    /**
     * A new Timer is created in every onResume because onPause cancels it, and a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // This routing matches the one in update, so Back and a detected connection lead
                // to the same destination.
                if(isFirstUse == true){
                    Navigation.findNavController(getView()).navigate(R.id.action_global_tutorialFragment);
                }else {
                    // With a firmware version that passes the 1080 check and a previous TWS mode
                    // of "02", APP_MODE is switched to 1 before it is read below, which selects
                    // the TWS home screen.
                    if(mSpeaker.isFWVersionMoreThanAndEqual1080()&&"02".equals(mSpeaker.getTwsBeforeMode())){
                        MainActivity.APP_MODE = 1;
                    }
                    if (MainActivity.APP_MODE==0) {
                        Navigation.findNavController(getView()).navigate(R.id.action_firstPleaseConnectDeviceFragment_to_homeFragment);
                    }else {
                        Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
                    }
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_please_connect_device, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        guideTextView = view.findViewById(R.id.text_a2dp_guide);
        a2dpGuideButton = view.findViewById(R.id.btn_a2dp_guide);

        // The master device name is formatted into the HTML guide string, so the user sees which
        // Bluetooth entry to pick.
        String deviceName = "treVolo " + mSpeaker.getTwsMasterBluetoothDeviceName();
        guideTextView.setText(Html.fromHtml(getString(R.string.text_a2dp_guide1, deviceName)));
        a2dpGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Bluetooth settings screen, where the user makes the connection
                // that the polling then detects.
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentOpenBluetoothSettings);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Poll the link status every second until the speaker reports a connection
        timer = new Timer();
        // The delay is 0, so the first read is posted at once, then every 1000 ms on the Timer's
        // background thread until onPause cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(), ReadLinkStatusCommand.INSTANCE);

            }
        }, 0, 1000);
        mSpeaker.addObserver(this);
        // Held false while this screen is resumed and set back to true in onPause.
        MainActivity.isCanJump = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
        timer.cancel();
        MainActivity.isCanJump = true;
    }
    @Override
    public void update(Observable o, Object arg) {
        // Only replies to the link status read are handled here, and only a connected status
        // triggers anything.
        if (arg.equals(CommandType.Read_LinkStatus_Command)) {
            if(mSpeaker.getLinkStatus().isConnect()){
                // Before navigating, a link status command is posted with the linked database
                // value followed by "00".
                speakerBinder.postCommand(mSpeaker.getDevice(), LinkStatusCommand.INSTANCE,mSpeaker.getDataBaseBTMStatus().getLinkedDataBase()+"00");
                // Stops observing now, so a reply arriving before onPause does not navigate again.
                mSpeaker.deleteObserver(this);
                if(isFirstUse == true){
                    Navigation.findNavController(getView()).navigate(R.id.action_global_tutorialFragment);
                }else {
                    if(mSpeaker.isFWVersionMoreThanAndEqual1080()&&"02".equals(mSpeaker.getTwsBeforeMode())){
                        MainActivity.APP_MODE = 1;
                    }
                    if (MainActivity.APP_MODE==0) {
                        Navigation.findNavController(getView()).navigate(R.id.action_firstPleaseConnectDeviceFragment_to_homeFragment);
                    }else {
                        Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
                    }
                }
            }
        }
    }
}
