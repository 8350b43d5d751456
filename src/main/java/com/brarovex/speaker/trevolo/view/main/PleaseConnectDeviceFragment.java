/*
 * Guides the user to connect the phone to the speaker in the system Bluetooth settings and leaves
 * once the connection is seen. While resumed it observes the Speaker and polls the link status
 * every second on a Timer. When a link-status reply reports a connection, it sends
 * LinkStatusCommand, stops observing and pops itself off the back stack. onPause removes the
 * observer and cancels the Timer, so polling stops whenever the screen is not in front.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class PleaseConnectDeviceFragment extends BaseFragment implements Observer {
    private TextView guideTextView;
    private Button a2dpGuideButton;
    private Speaker mSpeaker;
    private SharedPreferences sharedPref;
    private static final String IS_FIRST_USE_KEY = "isFirstUse";
    /**
     * Read in onCreate, with true as the default when the key has never been stored.
     */
    private boolean isFirstUse;
    private Timer timer;
    private SpeakerService.SpeakerBinder speakerBinder;

    public PleaseConnectDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        isFirstUse = sharedPref.getBoolean(IS_FIRST_USE_KEY, true);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_please_connect_device, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        guideTextView = view.findViewById(R.id.text_a2dp_guide);
        a2dpGuideButton = view.findViewById(R.id.btn_a2dp_guide);
        // The speaker's name is "treVolo " plus its TWS master name, placed into a string resource
        // that is parsed as HTML, so the resource text may contain markup.
        String deviceName = "treVolo "+mSpeaker.getTwsMasterBluetoothDeviceName();
        guideTextView.setText(Html.fromHtml(getString(R.string.text_a2dp_guide1,deviceName)));
        a2dpGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the system Bluetooth settings screen.
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        mSpeaker.addObserver(this);
        // A new Timer is made on each resume because onPause cancels the old one and a cancelled
        // Timer cannot schedule again. The first poll runs at once, then every 1000 ms, on the
        // Timer's own thread rather than the main thread.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                speakerBinder.postCommand(mSpeaker.getDevice(),ReadLinkStatusCommand.INSTANCE);

            }
        };

        timer.schedule(task, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
        timer.cancel();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Each link-status reply is checked. When the speaker reports it is connected, the speaker
        // is sent the linked database value followed by "00", and this screen is closed.
        if (arg.equals(CommandType.Read_LinkStatus_Command)) {
            if(mSpeaker.getLinkStatus().isConnect())
            {
                speakerBinder.postCommand(mSpeaker.getDevice(),LinkStatusCommand.INSTANCE, mSpeaker.getDataBaseBTMStatus().getLinkedDataBase()+"00");
                // Stops observing now, so a reply arriving before onPause does not pop again.
                mSpeaker.deleteObserver(this);
                Navigation.findNavController(getView()).popBackStack();
            }
        }
    }
}
