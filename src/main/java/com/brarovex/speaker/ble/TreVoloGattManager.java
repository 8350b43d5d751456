/*
 * Keeps one GATT connection handler per speaker Bluetooth device, up to six at a time, and routes
 * traffic in both directions through it. Callers register a device with connectBle, then send
 * command strings through the postCommand overloads, which reach that device's handler only while
 * it reports being connected. Events from every handler arrive at a shared inner listener. It
 * looks up the device's callback and forwards connection events; for received bytes it tries a
 * fixed chain of command parsers and delivers the first non-null result with its CommandType. Both
 * per-device maps use the same BluetoothDevice key, and the disconnection and error paths drop the
 * handler and callback entries together.
 */
package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.brarovex.speaker.ble.bean.BTMStatus;
import com.brarovex.speaker.ble.bean.BTPairedDevice;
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
import com.brarovex.speaker.ble.command.BTPairedDeviceCommand;
import com.brarovex.speaker.ble.command.BatteryCommand;
import com.brarovex.speaker.ble.command.GetBTMStatusCommand;
import com.brarovex.speaker.ble.command.GetBehaviorTrackingCommand;
import com.brarovex.speaker.ble.command.GetDMICResultCommand;
import com.brarovex.speaker.ble.command.GetDeviceIDCommand;
import com.brarovex.speaker.ble.command.GetFWVersionCommand;
import com.brarovex.speaker.ble.command.GetLanguageSKUCommand;
import com.brarovex.speaker.ble.command.GetLastTwsModeCommand;
import com.brarovex.speaker.ble.command.GetListenTestStatusCommand;
import com.brarovex.speaker.ble.command.GetMMIFunctionCommand;
import com.brarovex.speaker.ble.command.GetSleepModeStatusCommand;
import com.brarovex.speaker.ble.command.GetSupportedLanguageSKUCommand;
import com.brarovex.speaker.ble.command.GetTwsStatusCommand;
import com.brarovex.speaker.ble.command.GetVolumeLevelCommand;
import com.brarovex.speaker.ble.command.LearnModeCommand;
import com.brarovex.speaker.ble.command.LinkStatusCommand;
import com.brarovex.speaker.ble.command.MMISmartVolumeCommand;
import com.brarovex.speaker.ble.command.ReadLinkStatusCommand;
import com.brarovex.speaker.ble.command.ReadMultiSpkStatusCommand;
import com.brarovex.speaker.ble.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class TreVoloGattManager {
    private final static String TAG = "TreVoloGattManager";

    /**
     * Process-wide instance, created lazily by getInstance.
     */
    private static TreVoloGattManager treVoloGattManager = null;
    /**
     * One handler per device. It is a ConcurrentHashMap because getGattHandler, isConnected and
     * sendCommand read it without the manager's lock, while registration, disconnection and the
     * listener's cleanup write it under that lock.
     */
    private final ConcurrentHashMap<BluetoothDevice, TreGattHandler> mTreGattHandlerMap;
    /**
     * A plain HashMap, so every access is made inside code synchronized on this manager:
     * connectBle, getTreGattCallback and the listener's cleanup blocks.
     */
    private final HashMap<BluetoothDevice, OnTreGattCallback> mCallbackMap;
    /**
     * Holds the application context instead of the caller's, so the long-lived singleton keeps no
     * reference to a shorter-lived component such as an Activity.
     */
    private final Context mContext;

    private TreVoloGattManager(Context context) {
        this.mContext = context.getApplicationContext();
        mTreGattHandlerMap = new ConcurrentHashMap<>();
        mCallbackMap = new HashMap<>();
    }

    /**
     * Double-checked creation under the class lock. Only the context passed on the first call is
     * used; later arguments are ignored.
     */
    public static TreVoloGattManager getInstance(Context context) {
        if (treVoloGattManager == null) {
            synchronized (TreVoloGattManager.class) {
                if (treVoloGattManager == null) {
                    treVoloGattManager = new TreVoloGattManager(context);
                }
            }
        }
        return treVoloGattManager;
    }

    /**
     * For an unknown device with fewer than six handlers, builds a handler, starts its connection
     * at once, stores both entries and returns the given callback. For a device already
     * registered, no new connection is made and the callback stored earlier is returned, not the
     * one just passed, so callers should use the return value. With six handlers and a new device,
     * nothing is registered and null comes back.
     */
    public synchronized OnTreGattCallback connectBle(BluetoothDevice device, OnTreGattCallback callback) {
        if (!mTreGattHandlerMap.containsKey(device) && mTreGattHandlerMap.size() < 6) {
            // A listener event raised on another thread before both entries below exist waits on
            // getTreGattCallback's lock until this method returns, so it still finds the callback.
            TreGattHandler handler = new TreGattHandler(mContext, device).connect(new CommandBleConnectCallBack());
            mTreGattHandlerMap.put(device, handler);
            mCallbackMap.put(device, callback);
            return callback;
        } else if (mTreGattHandlerMap.containsKey(device)) {
            return mCallbackMap.get(device);
        }
        return null;
    }

    /**
     * Calls disconnect on the handler and drops its entry, and does nothing for an unknown device.
     * mCallbackMap is left alone here; the callback entry is only removed in the listener's
     * onDisconnected or onError.
     */
    public synchronized void disconnectBle(BluetoothDevice device) {
        TreGattHandler gattHandler = getGattHandler(device);
        if (gattHandler != null) {
            gattHandler.disconnect();
            mTreGattHandlerMap.remove(device);
        }
    }

    public synchronized void disconnectAll() {
        // Removing keys while iterating a ConcurrentHashMap key set does not throw
        // ConcurrentModificationException, because its iterators are weakly consistent. The
        // monitor is reentrant, so the nested synchronized disconnectBle call does not deadlock.
        for (BluetoothDevice device : mTreGattHandlerMap.keySet()) {
            disconnectBle(device);
            mTreGattHandlerMap.remove(device);
        }
    }

    /**
     * Returns false both for an unregistered device and for a registered one whose handler does
     * not yet report a connection, as right after connectBle.
     */
    public boolean isConnected(BluetoothDevice device) {
        TreGattHandler gattHandler = getGattHandler(device);
        if (gattHandler != null) {
            return gattHandler.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns null for an unregistered device. It is unsynchronized and relies on the concurrent
     * map.
     */
    public TreGattHandler getGattHandler(BluetoothDevice device) {
        if (this.mTreGattHandlerMap.containsKey(device)) {
            return mTreGattHandlerMap.get(device);
        } else {
            return null;
        }
    }

    /**
     * Synchronized because mCallbackMap is a plain HashMap and this is called from the listener,
     * whose thread need not be the one that called connectBle.
     */
    private synchronized OnTreGattCallback getTreGattCallback(BluetoothDevice device) {
        if (this.mCallbackMap.containsKey(device)) {
            return mCallbackMap.get(device);
        } else {
            return null;
        }
    }

    /**
     * Forwards with isHead false only when a handler exists and reports connected. Otherwise the
     * command is logged as an error and dropped, with no queueing or retry, so posting before the
     * connection callbacks arrive has no effect.
     */
    private void sendCommand(BluetoothDevice device, String command) {
        TreGattHandler gattHandler = getGattHandler(device);
        if (gattHandler != null && gattHandler.isConnected()) {
            gattHandler.sendCommand(command, false);
            Log.d(TAG, "sendCommand: " + command);
        } else {
            Log.e(TAG, "device " + device.getName() + " not connected !");
            Log.e(TAG, "sendCommand: command " + command);
        }
    }

    /**
     * Uses the same connection gate as the two-argument form, but passes the caller's isHead flag
     * through and logs nothing on success.
     */
    private void sendCommand(BluetoothDevice device, String command, boolean isHead) {
        TreGattHandler gattHandler = getGattHandler(device);
        if (gattHandler != null && gattHandler.isConnected()) {
            gattHandler.sendCommand(command, isHead);
        } else {
            Log.e(TAG, "device " + device.getName() + " not connected !");
            Log.e(TAG, "sendCommand: head command " + command);
        }
    }

    /**
     * Sends the command's own string unchanged, with isHead false.
     */
    public void postCommand(BluetoothDevice device, AbstractCommand abstractCommand) {
        sendCommand(device, abstractCommand.getCommand());
    }

    public void postCommand(BluetoothDevice device, String command) {
        sendCommand(device, command);
    }

    /**
     * Joins the command string and the parameter, then sends what HexTool.getFileAddSpace returns
     * for the joined text. For example, command "AB" with parameter "01" sends that helper's
     * result for "AB01".
     */
    public void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String parameter) {
        sendCommand(device, HexTool.getFileAddSpace(abstractCommand.getCommand() + parameter));
    }

    /**
     * Sends the bare command string with the caller's isHead flag.
     */
    public void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, boolean isHead) {
        sendCommand(device, abstractCommand.getCommand(), isHead);
    }

    /**
     * Combines the joining step of the parameter form with the caller's isHead flag.
     */
    public void postCommand(BluetoothDevice device, AbstractCommand abstractCommand, String parameter, boolean isHead) {
        sendCommand(device, HexTool.getFileAddSpace(abstractCommand.getCommand() + parameter), isHead);
    }

    /**
     * A non-static inner class, so it can reach this manager's maps and monitor. connectBle makes
     * one instance per new connection, and each method maps a handler event to the device's
     * registered callback, doing nothing to notify when none is found.
     */
    class CommandBleConnectCallBack implements BleConnectCallBack {
        @Override
        public void onConnected(BluetoothDevice device) {
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                callback.onConnected(device);
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // The callback is fetched before the entries are removed below; otherwise the lookup
            // would return null and the caller would never hear of the disconnection.
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                callback.onDisconnected(device);
            }
            // Locks the outer instance, the same monitor connectBle and disconnectBle use, so this
            // removal cannot interleave with a registration of the same device.
            synchronized (TreVoloGattManager.this) {
                mTreGattHandlerMap.remove(device);
                mCallbackMap.remove(device);
            }
        }

        @Override
        public void onReady(BluetoothDevice device) {
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                callback.onReady(device);
            }
        }

        /**
         * Tries each parser in a fixed order and stops at the first non-null result. The order
         * matters, because bytes accepted by an earlier parser never reach later ones. If no
         * parser accepts the bytes, nothing is delivered, and with no registered callback they are
         * not parsed at all.
         */
        @Override
        public void onReceiver(BluetoothDevice device, byte[] bytes) {
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                Battery battery;
                LearnMode learnMode;
                SmartVolume smartVolume;
                ArrayList<BTPairedDevice> pairedDevice;
                String linkStatus;
                BehaviorStatus behaviorStatus;
                String listenTestStatus;
                String speakerId;
                VolumeLevel volumeLevel;
                LanguageSKU languageSku;
                TreDeviceInfo deviceInfo;
                LinkStatus readLinkStatus;
                SleepModeStatus sleepModeStatus;
                TwsStatus twsStatus;
                battery = BatteryCommand.INSTANCE.dataBackTransform(bytes);
                if (battery != null) {
                    callback.onDataBack(device, bytes, CommandType.BATTERY, battery);
                    return;
                }
                learnMode = LearnModeCommand.INSTANCE.dataBackTransform(bytes);
                if (learnMode != null) {
                    callback.onDataBack(device, bytes, CommandType.LEARN_MODE, learnMode);
                    return;
                }
                smartVolume = MMISmartVolumeCommand.INSTANCE.dataBackTransform(bytes);
                if (smartVolume != null) {
                    callback.onDataBack(device, bytes, CommandType.SMART_VOLUME, smartVolume);
                    return;
                }

                // Reuses the smartVolume variable. A DMIC result comes back as a SmartVolume
                // object, but is tagged GET_DMIC_COMMAND so receivers can tell the two replies
                // apart.
                smartVolume = GetDMICResultCommand.INSTANCE.dataBackTransform(bytes);
                if (smartVolume != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_DMIC_COMMAND, smartVolume);
                    return;
                }

                // This parser is called through getPairedDevice instead of dataBackTransform and
                // yields a list, still with null meaning no match.
                pairedDevice = BTPairedDeviceCommand.INSTANCE.getPairedDevice(bytes);
                if (pairedDevice != null) {
                    callback.onDataBack(device, bytes, CommandType.PAIRED_DEVICES, pairedDevice);
                    return;
                }
                linkStatus = LinkStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (linkStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.LINK_STATUS, linkStatus);
                    return;
                }

                behaviorStatus = GetBehaviorTrackingCommand.INSTANCE.dataBackTransform(bytes);

                if (behaviorStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.BEHAVIOR_STATUS, behaviorStatus);
                    return;
                }

                listenTestStatus = GetListenTestStatusCommand.INSTANCE.dataBackTransform(bytes);

                if (listenTestStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_LISTEN_TEST_STATUS, listenTestStatus);
                    return;
                }


                speakerId = GetDeviceIDCommand.INSTANCE.dataBackTransform(bytes);

                if (speakerId != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_SPEAKER_ID, speakerId);
                    return;
                }

                volumeLevel = GetVolumeLevelCommand.INSTANCE.dataBackTransform(bytes);

                if (volumeLevel != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_VOLUME_LEVEL, volumeLevel);
                    return;
                }

                languageSku = GetLanguageSKUCommand.INSTANCE.dataBackTransform(bytes);

                if (languageSku != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_LANGUAGE_SKU, languageSku);
                    return;
                }

                deviceInfo = GetFWVersionCommand.INSTANCE.dataBackTransform(bytes);
                if (deviceInfo != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_FW_VERSION, deviceInfo);
                    return;
                }

                readLinkStatus = ReadLinkStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (readLinkStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.Read_LinkStatus_Command, readLinkStatus);
                    return;
                }

                sleepModeStatus = GetSleepModeStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (sleepModeStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.SLEEP_MODE, sleepModeStatus);
                    return;
                }

                // Parsed MMI replies are forwarded under one of three CommandTypes, chosen by type
                // code. A parsed reply with any other code is consumed by the return below without
                // reaching the callback.
                MMIFunctionStatus mmiFunctionStatus = GetMMIFunctionCommand.INSTANCE.dataBackTransform(bytes);
                if (mmiFunctionStatus != null) {
                    if (mmiFunctionStatus.getTypeCode() == Constants.MMI_Function_Command_Type_Audio_Tone) {////然后监听音频模式提示音logic实现
                        callback.onDataBack(device, bytes, CommandType.AUDIO_TONE, mmiFunctionStatus);
                    }
                    if (mmiFunctionStatus.getTypeCode() == Constants.MMI_Function_Command_Type_AUTO_POWER_OFF) {////然后监听自动断电logic实现
                        callback.onDataBack(device, bytes, CommandType.AUTO_POWER_OFF, mmiFunctionStatus);
                    }
                    if (mmiFunctionStatus.getTypeCode() == Constants.MMI_FUNCTION_COMMAND_TYPE_SOUND_MODE_RESTORATION) {////然后监听MMI_SOUND_MODE_RESTORATION
                        callback.onDataBack(device, bytes, CommandType.MMI_SOUND_MODE_RESTORATION, mmiFunctionStatus);
                    }
                    return;
                }
                SupportedLanguageSKUResult supportedLanguageSKUResult = GetSupportedLanguageSKUCommand.INSTANCE.dataBackTransform(bytes);
                if (supportedLanguageSKUResult != null) {
                    callback.onDataBack(device, bytes, CommandType.GET_SUPPORTED_LANGUAGE_SKU, supportedLanguageSKUResult);
                    return;
                }

                // Boxed Boolean, so null can mean no match while true and false both count as a
                // parsed reply.
                Boolean isMultiStatus = ReadMultiSpkStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (isMultiStatus != null) {
                    callback.onDataBack(device, bytes, CommandType.READ_MULTI_SPK_STATUS, isMultiStatus);
                    return;
                }

                BTMStatus btmStatus = GetBTMStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (btmStatus != null) {
                    // Only a BTM status of type 0x15 is forwarded. Any other type still returns
                    // here, so it is never offered to the TWS parsers below.
                    if (btmStatus.getType() == 0x15) {
                        callback.onDataBack(device, bytes, CommandType.BTM_STATUS_DATABASE, btmStatus);
                    }
                    return;
                }

                String twsLastMode = GetLastTwsModeCommand.INSTANCE.dataBackTransform(bytes);
                if (twsLastMode != null) {
                    callback.onDataBack(device, bytes, CommandType.TWS_LAST_MODE, twsLastMode);
                    return;
                }

                // Four TwsStatus types each map to their own CommandType, and a parsed status of
                // any other type returns without a callback. For example, a status whose type
                // equals TwsStatus.TWS_MASTER_ID is delivered as CommandType.TWS_MASTER_ID.
                twsStatus = GetTwsStatusCommand.INSTANCE.dataBackTransform(bytes);
                if (twsStatus != null) {
                    if (twsStatus.getType() == TwsStatus.TWS_STATUS) {
                        callback.onDataBack(device, bytes, CommandType.TWS_STATUS, twsStatus);
                        return;
                    } else if (twsStatus.getType() == TwsStatus.TWS_SALVE_BATTERY) {
                        callback.onDataBack(device, bytes, CommandType.TWS_SALVE_BATTERY, twsStatus);
                        return;
                    } else if (twsStatus.getType() == TwsStatus.TWS_MASTER_ID) {
                        callback.onDataBack(device, bytes, CommandType.TWS_MASTER_ID, twsStatus);
                        return;
                    } else if (twsStatus.getType() == TwsStatus.TWS_SALVE_ID) {
                        callback.onDataBack(device, bytes, CommandType.TWS_SALVE_ID, twsStatus);
                    }
                    return;
                }
            }
        }

        @Override
        public void onError(BluetoothDevice device, int statusCode) {
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                callback.onError(device, statusCode);
            }
            synchronized (TreVoloGattManager.this) {
                mTreGattHandlerMap.remove(device);
                mCallbackMap.remove(device);
            }
        }

        @Override
        public void onServiceCannotFind(BluetoothDevice device) {
            OnTreGattCallback callback = getTreGattCallback(device);
            if (callback != null) {
                callback.onServiceCannotFind(device);
            }

        }
    }
}
