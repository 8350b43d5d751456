/*
 * Bound Android service that connects BLE speakers, sends them commands and stores their replies
 * on each speaker's model. A client calls connect through the binder, which starts a GATT
 * connection with this service as the callback and binds a Speaker in SpeakerManager; the GATT
 * manager then reports through onReady, onDataBack, onDisconnected and onError. onReady repeats a
 * query pass every 3 s for 9.5 s, and each pass asks only for values that are still null on the
 * speaker. onDataBack fills those values, so later passes send fewer requests. Every command
 * overload goes through one shared lock, and some state changes are announced to the app as
 * broadcast intents.
 */
package com.brarovex.speaker.trevolo;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.HexTool;
import com.brarovex.speaker.ble.OnTreGattCallback;
import com.brarovex.speaker.ble.TreVoloGattManager;
import com.brarovex.speaker.ble.bean.BTMStatus;
import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.ble.bean.BehaviorStatus;
import com.brarovex.speaker.ble.bean.LanguageSKU;
import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.ble.bean.LinkStatus;
import com.brarovex.speaker.ble.bean.MMIFunctionStatus;
import com.brarovex.speaker.ble.bean.SleepModeStatus;
import com.brarovex.speaker.ble.bean.SmartVolume;
import com.brarovex.speaker.ble.bean.SupportedLanguageSKUResult;
import com.brarovex.speaker.ble.bean.TreDeviceInfo;
import com.brarovex.speaker.ble.bean.TwsStatus;
import com.brarovex.speaker.ble.bean.VolumeLevel;
import com.brarovex.speaker.ble.command.AbstractCommand;
import com.brarovex.speaker.ble.command.AllSettingCommand;
import com.brarovex.speaker.ble.command.BTPairedDeviceCommand;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.GetBehaviorTrackingCommand;
import com.brarovex.speaker.ble.command.GetDeviceIDCommand;
import com.brarovex.speaker.ble.command.GetFWVersionCommand;
import com.brarovex.speaker.ble.command.GetLanguageSKUCommand;
import com.brarovex.speaker.ble.command.GetLastTwsModeCommand;
import com.brarovex.speaker.ble.command.GetMMIFunctionCommand;
import com.brarovex.speaker.ble.command.GetSleepModeStatusCommand;
import com.brarovex.speaker.ble.command.GetSupportedLanguageSKUCommand;
import com.brarovex.speaker.ble.command.GetTwsStatusCommand;
import com.brarovex.speaker.ble.command.GetVolumeLevelCommand;
import com.brarovex.speaker.ble.command.LearnModeCommand;
import com.brarovex.speaker.ble.command.LinkStatusCommand;
import com.brarovex.speaker.ble.command.ReadLinkStatusCommand;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SpeakerService extends Service implements OnTreGattCallback {
    private final String TAG = SpeakerService.class.getSimpleName();
    /**
     * Broadcasts with these actions carry no extras, so receivers must filter on these exact
     * strings and then read the new state from the Speaker model.
     */
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICE_CANNOT_FIND = "com.example.bluetooth.le.ACTION_GATT_SERVICE_CANNOT_FIND";
    /**
     * Sent after a SMART_VOLUME reply is stored. The TWS action below is sent after a
     * TWS_LAST_MODE reply is stored.
     */
    public final static String ACTION_GATT_GETSMARTRESULT = "com.example.bluetooth.le.ACTION_GATT_DGETSMARTRESULT";
    public final static String ACTION_GATT_GET_TWS_STATUS = "com.example.bluetooth.le.ACTION_GATT_TWS_STATUS";
    /**
     * Both are set from getInstance in onCreate and stay null until the service is created.
     */
    private TreVoloGattManager mGattManager;
    private SpeakerManager mSpeakerManager;
    /**
     * onBind returns this one binder to every client.
     */
    private final IBinder mBinder = new SpeakerBinder();
    private final static Long TWS_STATUS_DELAY = 3000L;

    // Binder to connect devices, send commands and disconnect
    public class SpeakerBinder extends Binder {
        public Speaker connect(BluetoothDevice bluetoothDevice) {
            return SpeakerService.this.connect(bluetoothDevice);
        }

        /**
         * These binder overloads are synchronized on the binder, and the service methods they call
         * also take postCommandLock, so commands from concurrent clients reach the GATT manager
         * one at a time.
         */
        public synchronized void postCommand(BluetoothDevice device, AbstractCommand abstractCommand) {
            SpeakerService.this.postCommand(device, abstractCommand);
        }

        public synchronized void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String typeString) {
            SpeakerService.this.postCommand(device, abstractCommand, typeString);
        }

        public synchronized void postCommand(BluetoothDevice device, String command) {
            SpeakerService.this.postCommand(device, command);
        }

        /**
         * The private service overloads can be reached from clients only through binder methods
         * like this one.
         */
        public synchronized void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, boolean isHead) {
            SpeakerService.this.postCommand(device, abstractCommand, isHead);
        }

        public synchronized void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String typeString, boolean isHead) {
            SpeakerService.this.postCommand(device, abstractCommand, typeString, isHead);
        }

        public void disconnect() {
            SpeakerService.this.disconnect();
        }

        public void disconnect(BluetoothDevice bluetoothDevice) {
            SpeakerService.this.disconnect(bluetoothDevice);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Instantiate object TreVoloGattManager and SpeakerManager
    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the application context, which outlives this service.
        mGattManager = TreVoloGattManager.getInstance(getApplicationContext());
        mSpeakerManager = SpeakerManager.getInstance();
    }

    // Service destroyed: send F300 to the current speaker, then disconnect all
    @Override
    public void onDestroy() {
        super.onDestroy();
        Speaker speaker = SpeakerManager.getInstance().getCurrent();
        if (speaker != null) {
            Log.d(TAG, "onDestroy: 服务介绍");
            // The command is posted before disconnectAll. Once every link is closed, nothing would
            // remain to carry it to the speaker.
            SpeakerService.this.postCommand(speaker.getDevice(), AllSettingCommand.INSTANCE, "F300", true);
        }
        mGattManager.disconnectAll();
        // Speakers are unbound only after their links are closed.
        mSpeakerManager.unbindSpeakers();
    }

    // connect Bluetooth Device
    private Speaker connect(BluetoothDevice bluetoothDevice) {
        // The Speaker is returned at once, before the link is usable. Readiness arrives later
        // through onReady on this service.
        mGattManager.connectBle(bluetoothDevice, this);
        return mSpeakerManager.bindSpeaker(bluetoothDevice);
    }

    // send gatt command with a parameter
    public synchronized void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String typeString) {
        synchronized (postCommandLock) {
            judgeIsDisconnect(device);
            mGattManager.postCommand(device, abstractCommand, typeString);
        }
    }

    // send the add space data of the command string
    public synchronized void postCommand(BluetoothDevice device, String command) {
        synchronized (postCommandLock) {
            judgeIsDisconnect(device);
            // Callers pass the raw command string, and HexTool.getFileAddSpace reformats it before
            // it is handed to the GATT manager.
            String fileAddSpace = HexTool.getFileAddSpace(command);
            mGattManager.postCommand(device, fileAddSpace);
        }
    }

    // send gatt command
    private void postCommand(BluetoothDevice device, AbstractCommand abstractCommand) {
        synchronized (postCommandLock) {
            judgeIsDisconnect(device);
            mGattManager.postCommand(device, abstractCommand);
        }
    }

    // send gatt command with isHead
    public void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String typeString, boolean isHead) {
        synchronized (postCommandLock) {
            judgeIsDisconnect(device);
            mGattManager.postCommand(device, abstractCommand, typeString, isHead);
        }
    }

    // send gatt command with isHead
    private void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, boolean isHead) {
        synchronized (postCommandLock) {
            judgeIsDisconnect(device);
            mGattManager.postCommand(device, abstractCommand, isHead);
        }
    }

    private void judgeIsDisconnect(BluetoothDevice device) {
    }

    // disconnect all device connections
    private void disconnect() {
        Log.d(TAG, "service disconnect: all");
        mGattManager.disconnectAll();
    }

    // disconnect blutooth device
    private void disconnect(BluetoothDevice bluetoothDevice) {
        mGattManager.disconnectBle(bluetoothDevice);
    }

    /**
     * Shared monitor for every postCommand overload, public or private. Commands posted from the
     * timer thread, GATT callbacks and binder clients therefore never reach the GATT manager
     * concurrently.
     */
    private final Object postCommandLock = 1;

    @Override
    public void onConnected(BluetoothDevice device) {
        Log.d(TAG, "onConnected: " + device.getName());
    }

    // Disconnected Bluetooth Device
    @Override
    public void onDisconnected(BluetoothDevice device) {
        // Ignores devices with no bound speaker, for example one already unbound by onError.
        Speaker speaker = SpeakerManager.getInstance().getSpeaker(device);
        if (speaker == null) {
            return;
        }
        Log.d(TAG, "onDisconnected: 断开连接");
        // Closes the GATT link for this device only. Other connected speakers stay up.
        disconnect(device);
        // -1 marks the speaker as not yet settled. The delayed task in onReady changes it to 0
        // only while it is still -1.
        speaker.setOtaFWUpdateType(-1);
        // Uses a reference comparison, so the broadcast goes out only when the disconnected
        // speaker is the current one.
        if (speaker == SpeakerManager.getInstance().getCurrent()) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    private boolean isReadyFirst = true;

    // Send the init commands every 3 s, stop after 9.5 s
    @Override
    public void onReady(BluetoothDevice device) {
        Log.d(TAG, "onReady: onReady");
        isFirstDisConnect = true;
        Speaker speaker = SpeakerManager.getInstance().getSpeaker(device);
        // The speaker is marked ready as soon as the link is ready, before any query reply has
        // come back.
        speaker.setReady(true);
        // With delay 0 and period 3000 ms, the task runs at about 0, 3, 6 and 9 s. The cancel at
        // 9.5 s stops it after the fourth pass. The task runs on the Timer's own thread, not on
        // the thread that called onReady.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Speaker speaker = SpeakerManager.getInstance().getSpeaker(device);
                // Status is reset to 0 at the start of every pass.
                speaker.setStatus(0);
                sendInitCommand(speaker, device);
                isReadyFirst = false;
            }
        }, 0, 3000);
        // new Handler() binds to the Looper of the calling thread, so onReady must be called on a
        // thread that has one. The runnable runs there after 9500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
                // When the query window ends, an OTA type still at -1 becomes 0. Any other value
                // is left as it is.
                if (speaker != null && speaker.getOtaFWUpdateType() == -1) {
                    speaker.setOtaFWUpdateType(0);
                }
            }
        }, 9500);
    }

    // Send init command
    private void sendInitCommand(Speaker speaker, BluetoothDevice device) {
        // The boot and MCU firmware versions are requested on every pass while missing, even
        // before isGetAllStatus is true.
        if (speaker.getTreDeviceInfo().getMCUBootVersion() == null) {
            postCommand(device, GetFWVersionCommand.INSTANCE, GetFWVersionCommand.INSTANCE.type[2]);
        }
        if (speaker.getTreDeviceInfo().getMCUFWVersion() == null) {
            postCommand(device, GetFWVersionCommand.INSTANCE, GetFWVersionCommand.INSTANCE.type[3]);
        }
        // Until the speaker reports isGetAllStatus, a pass sends only the two version requests
        // above.
        if (!speaker.isGetAllStatus()) {
            return;
        }
        // The device ID is requested on every full pass regardless of state. Its reply is handled
        // by the GET_SPEAKER_ID case in onDataBack.
        postCommand(device, GetDeviceIDCommand.INSTANCE);

        // Each request below is guarded by a null check, so a value already stored by onDataBack
        // is not asked for again. Once every reply has arrived, a pass sends little beyond the
        // device ID request.
        if (speaker.getBattery() == null) {
            postCommand(device, BatteryCommand.INSTANCE);
		}

        if (speaker.getLearnMode() == null) {
            postCommand(device, LearnModeCommand.INSTANCE);
        }

        if (speaker.getBtPairedDevices() == null) {
            postCommand(device, BTPairedDeviceCommand.INSTANCE);
        }

        if (speaker.getLanguageSKU() == null) {
            postCommand(device, GetLanguageSKUCommand.INSTANCE);
        }

        if (speaker.getLinkStatus() == null) {
            postCommand(device, ReadLinkStatusCommand.INSTANCE);
        } else {
            speaker.getLinkStatus().isConnect();
        }

        if (speaker.getLinkedDeviceName() == null) {
            // The parameter is the stored BTM database value with "00" appended, so it depends on
            // a BTM_STATUS_DATABASE reply having been stored first.
            postCommand(device, LinkStatusCommand.INSTANCE, speaker.getDataBaseBTMStatus().getLinkedDataBase() + "00");
        }

        if (speaker.getSupportedLanguageSKUResult() == null) {
            postCommand(device, GetSupportedLanguageSKUCommand.INSTANCE);
        }

        if (speaker.getTwsStatus() == null) {
            postCommand(device, GetTwsStatusCommand.INSTANCE, "00");
        }

        // The version-gated queries need the MCU firmware version from an earlier reply. The
        // request sent at the top of this pass is answered asynchronously, so a pass that runs
        // before that reply is stored skips this whole block.
        if (speaker.getTreDeviceInfo().getMCUFWVersion() != null) {
            if (speaker.isFWVersionMoreThan1070()) {
                if (speaker.getSleepModeStatus() == null) {
                    postCommand(device, GetSleepModeStatusCommand.INSTANCE);
                }
                if (speaker.getAudioToneMMIFunctionStatus() == null) {
                    postCommand(device, GetMMIFunctionCommand.INSTANCE, "D100");
                }
                if (speaker.getAutoPowerOffMMIFunctionStatus() == null) {
                    postCommand(device, GetMMIFunctionCommand.INSTANCE, "D101");
                }
            }

            // The three version checks are independent, so one speaker can receive queries from
            // all three groups in a single pass.
            if (speaker.isFWVersionMoreThanAndEqual1080()) {
                if (speaker.getTwsBeforeMode() == null) {
                    postCommand(device, GetLastTwsModeCommand.INSTANCE);
                }
                if (speaker.getTwsStatus() == null) {
                    postCommand(device, GetTwsStatusCommand.INSTANCE, "00");
                } else {
                    // The extra "02" query is sent only when the stored TWS status is 1 and no
                    // answer to it has been stored yet.
                    if (speaker.getTwsStatus().getTwsStatus() == 1) {
                        if (speaker.getSalveBatteryTwsStatus() == null) {
                            postCommand(device, GetTwsStatusCommand.INSTANCE, "02");
                        }
                    }
                }
            }

            if (speaker.isFWVersionMoreThanAndEqual101024()) {
                if (speaker.getVolumeLevel() == null) {
                    postCommand(device, GetVolumeLevelCommand.INSTANCE);
                }
                if (speaker.getSoundModeRestorationStatus() == null) {
                    postCommand(device, GetMMIFunctionCommand.INSTANCE, "D105");
                }
            }
        }

        // Model name, BT firmware and voice firmware are requested only on full passes, after the
        // isGetAllStatus check.
        if (speaker.getTreDeviceInfo().getModeName() == null) {
            postCommand(device, GetFWVersionCommand.INSTANCE, GetFWVersionCommand.INSTANCE.type[0]);
        }
        if (speaker.getTreDeviceInfo().getBTFWVersion() == null) {
            postCommand(device, GetFWVersionCommand.INSTANCE, GetFWVersionCommand.INSTANCE.type[4]);
        }
        if (speaker.getTreDeviceInfo().getVoiceCommandICFWVersion() == null) {
            postCommand(device, GetFWVersionCommand.INSTANCE, GetFWVersionCommand.INSTANCE.type[5]);
        }
        Log.d(TAG, "sendInitCommand: _____________________initOver");
    }

    // error of connect
    @Override
    public void onError(BluetoothDevice device, int errType) {
        Log.d(TAG, "onError: 连接失败");
        // After unbinding, getSpeaker no longer finds this device, so later callbacks for it
        // return early.
        mSpeakerManager.unbindSpeaker(device);
    }

    // send broadcast to Update
    private void broadcastUpdate(final String action) {
        // The intent carries only the action. sendBroadcast delivers it to every receiver
        // registered for that action.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    // Stores the data returned by the speaker, by command type
    @Override
    public void onDataBack(BluetoothDevice device, final byte[] revBytes, CommandType dataCommandType, Serializable data) {
        // Replies from devices with no bound speaker are dropped.
        Speaker speaker = SpeakerManager.getInstance().getSpeaker(device);
        if (speaker == null) {
            return;
        }
        // Each case casts data to the type the GATT manager produced for that command type. A
        // different type throws ClassCastException here.
        switch (dataCommandType) {
            case BATTERY:
                speaker.setBattery((Battery) data);
                break;

            case LEARN_MODE:
                speaker.setLearnMode((LearnMode) data);
                break;

            case SMART_VOLUME:
                speaker.setSmartVolume((SmartVolume) data);
                // The broadcast is sent after the value is stored, so a receiver that reads the
                // speaker sees the new result.
                broadcastUpdate(ACTION_GATT_GETSMARTRESULT);
                break;

            case PAIRED_DEVICES:
                speaker.setBtPairedDevices((List) data);
                break;

            case LINK_STATUS:
                speaker.setLinkedDeviceName((String) data);
                break;

            case GET_DMIC_COMMAND:
                speaker.setDmicResultSmartVolume((SmartVolume) data);
                break;

            case GET_LANGUAGE_SKU:
                speaker.setLanguageSKU((LanguageSKU) data);
                break;

            case GET_FW_VERSION:
                speaker.setTreDeviceInfo((TreDeviceInfo) data);
                break;

            case Read_LinkStatus_Command:
                speaker.setLinkStatus((LinkStatus) data);
                break;

            case GET_LISTEN_TEST_STATUS:
                speaker.setHearTestStatus((String) data);
                break;

            case SLEEP_MODE:
                speaker.setSleepModeStatus((SleepModeStatus) data);
                break;

            case AUDIO_TONE:
                speaker.setAudioToneMMIFunctionStatus((MMIFunctionStatus) data);
                break;

            case AUTO_POWER_OFF:
                speaker.setAutoPowerOffMMIFunctionStatus((MMIFunctionStatus) data);
                break;

            case MMI_SOUND_MODE_RESTORATION:
                speaker.setSoundModeRestorationStatus((MMIFunctionStatus) data);
                break;

            case GET_SUPPORTED_LANGUAGE_SKU:
                speaker.setSupportedLanguageSKUResult((SupportedLanguageSKUResult) data);
                break;

            case READ_MULTI_SPK_STATUS:
                // The Boolean reply is stored as the TWS connection flag.
                speaker.setTwsConnected((Boolean) data);
                break;

            case BTM_STATUS_DATABASE:
                BTMStatus dataBTMStatus = (BTMStatus) data;
                speaker.setDataBaseBTMStatus(dataBTMStatus);
                Log.d(TAG, "onDataBack: BTMStatus" + dataBTMStatus);
            break;

            case TWS_LAST_MODE:
                speaker.setTwsBeforeMode((String) data);
                // This reply is requested after every TWS_STATUS reply, so receivers are notified
                // after each TWS status read.
                broadcastUpdate(ACTION_GATT_GET_TWS_STATUS);
                break;

            case GET_VOLUME_LEVEL:
                speaker.setVolumeLevel((VolumeLevel) data);
                break;

            case BEHAVIOR_STATUS:
            // handle behavior tracking data
                BehaviorStatus dataObj = (BehaviorStatus) data;
                // Reply type "01" triggers a GetBehaviorTrackingCommand for the same type. Any
                // other reply type carries a value that is reported below.
                if ("01".equals(dataObj.getReplyType())) {
                    postCommand(speaker.getDevice(), GetBehaviorTrackingCommand.INSTANCE, dataObj.getType());
                } else {
                    // Type "02" is reported for any value below Integer.MAX_VALUE, including zero.
                    // Values of Integer.MAX_VALUE or more are skipped.
                    if ("02".equals(dataObj.getType()) && dataObj.getValue() < Integer.MAX_VALUE) {
                        MatomoUtil.sendData("inputsource_device_line", "inputsource_device", "line_usage_duration", dataObj.getValue().intValue());
                    }
                    // Types "01", "03" and "04" are reported only for positive values. For
                    // example, value 3 of type "03" sends a count of 3, while value 0 sends
                    // nothing.
                    if (dataObj.getValue() > 0) {
                        if ("01".equals(dataObj.getType())){
                            MatomoUtil.sendData("voicecontrol_device_press", "voicecontrol_device", "voicecontrol_device_press_count", dataObj.getValue().intValue());
                        }
                        if ("03".equals(dataObj.getType())){
                            MatomoUtil.sendData("safevolume_device_on", "safevolume_device", "safevolume_device_on_count", dataObj.getValue().intValue());
                        }
                        if ("04".equals(dataObj.getType())){
                            MatomoUtil.sendData("voicecontrol_device_tigger", "voicecontrol_device", "voicecontrol_device_tigger_count", dataObj.getValue().intValue());
                        }
                    }
                    // Type "00" is reported as a bare event, whatever its value.
                    if ("00".equals(dataObj.getType())){
                        MatomoUtil.sendData("volume_device_mic_mute", "volume_device");
                    }
                    Log.d(TAG, "onDataBack: 存储数据 " + dataObj);
                }
                break;

            case GET_SPEAKER_ID:
                String dataString = (String) data;
                // An empty ID makes the app generate one and write it to the speaker. A null reply
                // passes neither check and changes nothing.
                if (dataString != null && dataString.isEmpty()) {
                    Log.d(TAG, "onDataBack: 设置speaker id");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    Random random = new Random();
                    // A 17-digit timestamp is followed by an unpadded random number from 0 to
                    // 9999, giving 18 to 21 characters. For example, 17 digits plus "42" gives 19
                    // characters, which become 38 hex digits below.
                    String randomString = sdf.format(new Date()) + random.nextInt(10000);
                    String hexString = HexTool.byteArrayToHexString(randomString.getBytes(StandardCharsets.UTF_8));
                    // The new ID is only written to the speaker here. MainActivity.speakerId is
                    // set only by the non-empty branch below, on a later reply.
                    postCommand(speaker.getDevice(), AllSettingCommand.INSTANCE, AllSettingCommand.INSTANCE.setSpeakerId(hexString));
                }
                if (dataString != null && !"".equals(dataString)) {
                    // A non-empty ID is stored in the static field on MainActivity, so the latest
                    // reply from any connected speaker overwrites it.
                    MainActivity.speakerId = dataString;
                }
                break;

            case TWS_STATUS:
                speaker.setTwsStatus((TwsStatus) data);
                // When the status is 1, three follow-up TWS queries are posted with parameters
                // "03", "04" and "02".
                if (speaker.getTwsStatus().getTwsStatus() == 1) {
                    postCommand(speaker.getDevice(), GetTwsStatusCommand.INSTANCE,"03");
                    postCommand(speaker.getDevice(), GetTwsStatusCommand.INSTANCE,"04");
                    postCommand(speaker.getDevice(), GetTwsStatusCommand.INSTANCE,"02");
                }
                // The last TWS mode is always re-requested, and its reply triggers
                // ACTION_GATT_GET_TWS_STATUS.
                postCommand(speaker.getDevice(), GetLastTwsModeCommand.INSTANCE);
                Log.d(TAG, "onDataBack: tws status");
                break;

            case TWS_SALVE_BATTERY:
                speaker.setSalveBatteryTwsStatus((TwsStatus) data);
                break;

            case TWS_SALVE_ID:
                TwsStatus twsStatus = (TwsStatus) data;
                // Only the device name is kept from the TwsStatus reply.
                speaker.setTwsBluetoothDeviceName(twsStatus.getTwsDeviceName());
                break;

            case TWS_MASTER_ID:
                speaker.setTwsMasterBluetoothDeviceName(((TwsStatus) data).getTwsDeviceName());
                break;

            default:
                break;
        }
    }

    private volatile boolean isFirstDisConnect = true;

    // can not find service
    @Override
    public void onServiceCannotFind(BluetoothDevice device) {
        Log.d(TAG, "onServiceCannotFind: service cannot find");
        // The broadcast carries no device, so receivers cannot tell which speaker it came from.
        broadcastUpdate(ACTION_GATT_SERVICE_CANNOT_FIND);
    }
}
