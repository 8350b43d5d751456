/*
 * Connects a second speaker to the current one and gives the two their TWS roles through BLE
 * commands. Once the current speaker reports TWS status 1, it moves to the TWS home screen; if 30
 * seconds pass first, it shows the failure screen. onResume starts each attempt through
 * connectDevice, which either opens a new connection or reuses an existing one. After that,
 * progress is driven by Observer notifications from both speakers, handled in update, and by
 * delayed runnables on three Handlers. onPause removes those runnables, both observer
 * registrations and the second speaker's BLE link.
 */
package com.brarovex.speaker.trevolo.view.tws;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.airbnb.lottie.LottieAnimationView;
import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.GetLastTwsModeCommand;
import com.brarovex.speaker.ble.command.GetTwsStatusCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TwsConnectingFragment extends BaseFragment implements Observer {
    private static final String TAG = TwsConnectingFragment.class.getSimpleName();

    private TreVoloGattManager treVoloGattManager;
    private final SpeakerManager speakerManager = SpeakerManager.getInstance();
    private Speaker masterSpeaker, secondSpeaker;
    /**
     * Handlers built without a Looper argument post to the looper of the thread that constructs
     * this fragment.
     */
    private final Handler myHandler = new Handler();
    /**
     * 30,000 ms. The timeout is scheduled at the start of every connectDevice call and is removed
     * only in onResume and onPause.
     */
    private static final long CONNECT_TIME_OUT = 1000 * 30;//蓝牙连接超时

    private BluetoothDevice bluetoothDevice;
    /**
     * Lets update start the firmware check and role setup once per attempt; onResume sets it back
     * to true.
     */
    private boolean isFirst = true;
    /**
     * Only goTwsHome clears this flag, so the two paths that post goResultRunnable still lead to a
     * single jump per attempt.
     */
    private boolean canJump = true; //如果就是设置失败了，不需要多次调用
    private  Handler masterHandler = new Handler();
    /**
     * Last role step: sends 0200F4 and then 0200E0 to the current speaker, 3 seconds after
     * setSalverRunnable has run.
     */
    private  Runnable setMasterRunnable = new Runnable() {
        @Override
        public void run() {
            getSpeakerBinder().postCommand(masterSpeaker.getDevice(), AllSettingCommand.INSTANCE,  "0200F4");
            getSpeakerBinder().postCommand(masterSpeaker.getDevice(),AllSettingCommand.INSTANCE,"0200E0");

        }
    };

    private Handler allHandler=new Handler();
    /**
     * Middle role step, run 3 seconds after setDeviceRole: sends 0200F4 and then 0200E1 to the
     * second speaker and schedules setMasterRunnable 3 seconds later. The whole role sequence
     * therefore takes about 6 seconds.
     */
    private Runnable setSalverRunnable = new Runnable() {
        @Override
        public void run() {
            getSpeakerBinder().postCommand(secondSpeaker.getDevice(), AllSettingCommand.INSTANCE, "0200F4");
            getSpeakerBinder().postCommand(secondSpeaker.getDevice(),AllSettingCommand.INSTANCE, "0200E1");
            masterHandler.postDelayed(setMasterRunnable,3000);
        }
    };

    private Runnable goResultRunnable = new Runnable() {
        @Override
        public void run() {
            goTwsHome();
        }
    };


    public TwsConnectingFragment() {
        // Required empty public constructor
    }

    /**
     * Timeout action: a second speaker, if there is one, gets D00400 and is disconnected, and then
     * the failure screen is shown.
     */
    private final Runnable stopConnectRunnable = () -> {
        if (secondSpeaker != null) {
            getSpeakerBinder().postCommand(secondSpeaker.getDevice(), AllSettingCommand.INSTANCE, "D00400",true);
            getSpeakerBinder().disconnect(secondSpeaker.getDevice());
        }
        Navigation.findNavController(getView()).navigate(R.id.action_twsConnectingFragment_to_twsConnectingFailFragment);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The arguments carry a List of devices under "list", as built by
            // TwsDevicesListFragment, and only the first one is used. Without arguments the device
            // stays null.
            bluetoothDevice = ((List<BluetoothDevice>) getArguments().getSerializable("list")).get(0);
        }
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (secondSpeaker != null) {
                    getSpeakerBinder().postCommand(secondSpeaker.getDevice(), AllSettingCommand.INSTANCE, "D00400", true);
                }
                Navigation.findNavController(getView()).popBackStack();
            }
        };
        // Tied to this fragment's lifecycle, so the back handler applies only while the fragment
        // is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tws_connecting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        treVoloGattManager = TreVoloGattManager.getInstance(getContext());

        LottieAnimationView lottieAnimationView = view.findViewById(R.id.animation_connecting_view);
        lottieAnimationView.setAnimation(isPad() ? R.raw.tws_connecting_ipad : R.raw.tws_connecting);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on each resume so a new attempt can set the roles and reach TWS home once.
        canJump = true;
        isFirst = true;
        masterSpeaker = speakerManager.getCurrent();

        // Removes any timeout left from an earlier attempt before connectDevice schedules a new
        // one.
        myHandler.removeCallbacks(stopConnectRunnable);
        masterSpeaker.addObserver(this);
        connectDevice(bluetoothDevice);
    }

    @Override
    public void onPause() {
        super.onPause();

        myHandler.removeCallbacks(stopConnectRunnable);

        masterSpeaker.deleteObserver(this);

        if (secondSpeaker != null) {
            secondSpeaker.deleteObserver(this);
            treVoloGattManager.disconnectBle(secondSpeaker.getDevice());
        }
        // Removing all three runnables stops a half-finished role sequence and any pending jump to
        // TWS home.
        allHandler.removeCallbacks(goResultRunnable);
        masterHandler.removeCallbacks(setMasterRunnable);
        allHandler.removeCallbacks(setSalverRunnable);
    }

    /**
     * 连接蓝牙
     */
    public void connectDevice(BluetoothDevice device) {
        //蓝牙连接超时
        myHandler.postDelayed(stopConnectRunnable, CONNECT_TIME_OUT);

        // For a new connection, the firmware check waits for update. A device that is already
        // connected may already know its version and is checked here instead.
        if (!treVoloGattManager.isConnected(device)) {
            secondSpeaker = getSpeakerBinder().connect(device);
            secondSpeaker.setGetAllStatus(false);
            secondSpeaker.addObserver(this);

            SpeakerManager.getInstance().setSalverSpeaker(secondSpeaker);
        } else {
            secondSpeaker = speakerManager.getSpeaker(device);
            masterSpeaker = SpeakerManager.getInstance().getCurrent();

            secondSpeaker.addObserver(this);
            SpeakerManager.getInstance().setSalverSpeaker(secondSpeaker);

            //这是之前就连上的，判断是不是tws 状态
            if (masterSpeaker.getTwsStatus() != null && masterSpeaker.getTwsStatus().getTwsStatus() == 1) {
                // If the current speaker already reports TWS status 1, role setup is skipped: the
                // status is queried with "02" and TWS home follows after 2 seconds.
                getSpeakerBinder().postCommand(masterSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "02");
                //然后再跳转到
                allHandler.postDelayed(goResultRunnable,2000);
            } else {
                // If the version is still null at this point, this call does nothing more, and
                // update runs the check when a later notification brings the version.
                if (secondSpeaker.getTreDeviceInfo().getMCUFWVersion() != null) {
                    // Cleared here as in update(), so a later notification does not run the check
                    // and role setup again.
                    isFirst = false;
                    // A second speaker that fails isFWVersionMoreThanAndEqual1080 is disconnected
                    // and the failure screen is shown; the return skips role setup.
                    if (!secondSpeaker.isFWVersionMoreThanAndEqual1080()) {
                        treVoloGattManager.disconnectBle(secondSpeaker.getDevice());
                        Navigation.findNavController(getView()).navigate(R.id.action_twsConnectingFragment_to_twsConnectingFailFragment);
                        return;
                    }
                    setDeviceRole(masterSpeaker.getDevice(), secondSpeaker.getDevice());
                }
            }
        }
    }

    /**
     * Starts the three-step role sequence. Here the current speaker gets D00400 and
     * GetLastTwsModeCommand and the second speaker gets D00400; setSalverRunnable and
     * setMasterRunnable follow at 3-second intervals.
     */
    public void setDeviceRole(BluetoothDevice deviceMaster, BluetoothDevice deviceSlave) {
        Log.d(TAG, "setDeviceRole: 设置角色");
        if (secondSpeaker != null) {
            //先问一下之前有没有断开，清空一下之前的角色
           getSpeakerBinder().postCommand(deviceMaster, AllSettingCommand.INSTANCE,  "D00400",true);
            getSpeakerBinder().postCommand(deviceMaster, GetLastTwsModeCommand.INSTANCE);
            getSpeakerBinder().postCommand(deviceSlave, AllSettingCommand.INSTANCE, "D00400",true);
        }

        allHandler.postDelayed(setSalverRunnable,3000);
    }

    /**
     * Being synchronized and checking canJump means the first call wins; any later call returns at
     * once.
     */
    private synchronized void goTwsHome() {
        if (!canJump) {
            return;
        }
        canJump = false;

        //先断连第二个耳机
        getSpeakerBinder().disconnect(secondSpeaker.getDevice());
        //跳转到TWSHomeFragment
        MainActivity activity = (MainActivity) getActivity();
        // Each of the three tabs is selected in turn and its stack is popped to its root
        // destination. The last pair leaves the welcome tab with its stack popped to homeFragment,
        // and TWS home is then pushed on top.
        activity.getBottomNavigation().setSelectedItemId(R.id.smartVolumeBeginFragment);
        activity.getNavController().popBackStack(R.id.smartVolumeBeginFragment, false);
        activity.getBottomNavigation().setSelectedItemId(R.id.pairedDeviceListFragment);
        activity.getNavController().popBackStack(R.id.pairedDeviceListFragment, false);
        activity.getBottomNavigation().setSelectedItemId(R.id.welcomeFragment);
        activity.getNavController().popBackStack(R.id.homeFragment, false);

        // Stores the last four characters of the second speaker's Bluetooth name on the current
        // speaker; for example, "treVolo AB12" gives "AB12". The name must be at least four
        // characters long.
        masterSpeaker.setTwsBluetoothDeviceName(secondSpeaker.getDevice().getName().substring(secondSpeaker.getDevice().getName().length() - 4));
        //连接成功
        MatomoUtil.sendData("tws_connected","setting");
        Navigation.findNavController(getView()).navigate(R.id.action_global_twsHomeFragment);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o == secondSpeaker) {
            // Notifications are ignored unless the fragment is RESUMED.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // Waits for the second speaker's firmware version; the first notification that
                // carries it runs the check and role setup.
                if (secondSpeaker.getTreDeviceInfo().getMCUFWVersion() != null) {
                    // isFirst is reset in onResume, so the firmware check and role setup run at
                    // most once per connection attempt (the disconnect below notifies again).
                    if (isFirst) {
                        isFirst = false;
                        if (!secondSpeaker.isFWVersionMoreThanAndEqual1080()) {
                            treVoloGattManager.disconnectBle(secondSpeaker.getDevice());
                            Navigation.findNavController(getView()).navigate(R.id.action_twsConnectingFragment_to_twsConnectingFailFragment);
                            return;
                        }
                        setDeviceRole(masterSpeaker.getDevice(), secondSpeaker.getDevice());
                    }
                }
            }
        } else if (o == masterSpeaker) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                if (masterSpeaker.getTwsStatus() != null && masterSpeaker.getTwsStatus().getTwsStatus() == 1) {
                    // Only a TWS_STATUS notification that arrives with status 1 triggers the
                    // status query and the jump 2 seconds later; other notifications from the
                    // current speaker do nothing.
                    if (arg == CommandType.TWS_STATUS) {
                        getSpeakerBinder().postCommand(masterSpeaker.getDevice(), GetTwsStatusCommand.INSTANCE, "02");
                        //然后再跳转到
                        allHandler.postDelayed(goResultRunnable,2000);
                    }
                }
            }
        }
    }
}
