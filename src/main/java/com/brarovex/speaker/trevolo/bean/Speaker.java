/*
 * Holds the last known state of one Bluetooth speaker and publishes each change through
 * java.util.Observable. Most setters store a value, mark the object changed and notify observers
 * with a CommandType tag naming what changed, so a listener can refresh only that part; several
 * setters ending in Normal store without notifying. Version replies passed to setTreDeviceInfo are
 * merged into one TreDeviceInfo, and the first MCU firmware version starts a two-step HTTP check
 * that settles otaFWUpdateType and then notifies through mHandler. isPrepared reports whether
 * enough replies have arrived, and the set it requires grows as the MCU firmware version rises.
 */
package com.brarovex.speaker.trevolo.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.BTMStatus;
import com.brarovex.speaker.ble.bean.BTPairedDevice;
import com.brarovex.speaker.ble.bean.Battery;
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
import com.brarovex.speaker.ble.util.CodeConvertUtils;
import com.brarovex.speaker.ble.util.Constants;
import com.brarovex.speaker.trevolo.util.OkHttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Speaker extends Observable {
    private static final String TAG = "Speaker";

    /**
     * Shared HTTP helper used only by the two update checks, forceFWUpdate and adviceFWUpdate.
     */
    private OkHttpUtils okHttpUtils = OkHttpUtils.getInstance();

    /**
     * Stays null when the no-argument constructor is used, until setDevice is called.
     */
    private BluetoothDevice device;

    private LanguageSKU languageSKU;

    private Battery battery;

    private LearnMode learnMode;

    private SmartVolume smartVolume;

    private List<BTPairedDevice> btPairedDevices;

    private SleepModeStatus sleepModeStatus;

    private MMIFunctionStatus autoPowerOffMMIFunctionStatus;

    private MMIFunctionStatus audioToneMMIFunctionStatus;

    private MMIFunctionStatus soundModeRestorationStatus;

    /**
     * Boxed so that null can stand for a TWS state that has not been reported yet.
     */
    private Boolean isTwsConnected;

    private LinkStatus linkStatus;

    /**
     * The three HAS_REQUEST values are what the update checks write into otaFWUpdateType.
     */
    public static final int HAS_REQUEST_NO_UPDATE = 0;

    public static final int HAS_REQUEST_ADVICE_UPDATE = 1;

    public static final int HAS_REQUEST_FORCE_UPDATE = 2;

    //連接中
    public static final int CONNECTED = 0;

    //無法連接
    public static final int DISCONNECTED = 1;

    //未配對
    public static final int UNCONNECTED = -1;

    /**
     * Starts at 0, which equals CONNECTED, until setStatus is first called.
     */
    private int status;

    /**
     * -1 means the update check has not finished; isPrepared returns false while it holds.
     */
    private int otaFWUpdateType = -1;

    /**
     * Created up front so setTreDeviceInfo always has an object to merge into and the version
     * comparisons have one to read.
     */
    private TreDeviceInfo treDeviceInfo = new TreDeviceInfo();

    /**
     * Cleared when the first MCU firmware version arrives, so the update check starts at most once
     * per Speaker.
     */
    private boolean isFirstHttp = true;

    /**
     * Plain flag that starts true; only setGetAllStatus changes it, and no observer is told.
     */
    private boolean isGetAllStatus = true;

    private String twsBluetoothDeviceName = "";

    private String twsMasterBluetoothDeviceName = "";

    private String hearTestStatus;

    private TwsStatus twsStatus;

    private TwsStatus salveBatteryTwsStatus;

    private String twsBeforeMode;

    private SupportedLanguageSKUResult supportedLanguageSKUResult;

    private SmartVolume dmicResultSmartVolume;

    private VolumeLevel volumeLevel;

    private BTMStatus dataBaseBTMStatus;

    /**
     * Independent of isPrepared; only setReady changes it.
     */
    private boolean isReady = false;

    private String mGroupAddress;

    public String getGroupAddress() {
        return mGroupAddress;
    }

    public void setGroupAddress(String mGroupAddress) {
        this.mGroupAddress = mGroupAddress;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public String getTwsBeforeMode() {
        return twsBeforeMode;
    }

    public void setTwsBeforeMode(String twsBeforeMode) {
        this.twsBeforeMode = twsBeforeMode;
        // Observable calls its observers only after setChanged, so every notifying setter calls it
        // first.
        setChanged();
        notifyObservers(CommandType.TWS_LAST_MODE);
    }

    public String getTwsBluetoothDeviceName() {
        return twsBluetoothDeviceName;
    }

    public void setTwsBluetoothDeviceName(String twsBluetoothDeviceName) {
        // Stores the argument with the literal "U" and three spaces in front, so the getter
        // returns the prefixed text; the prefix is built from the argument each time and never
        // doubles.
        this.twsBluetoothDeviceName = "U   "+twsBluetoothDeviceName;
        setChanged();
        notifyObservers(CommandType.TWS_SALVE_ID);
    }

    public String getHearTestStatus() {
        return hearTestStatus;
    }

    public void setHearTestStatus(String hearTestStatus) {
        this.hearTestStatus = hearTestStatus;
        setChanged();
        notifyObservers(CommandType.GET_LISTEN_TEST_STATUS);
    }

    public String getTwsMasterBluetoothDeviceName() {
        return twsMasterBluetoothDeviceName;
    }

    public void setTwsMasterBluetoothDeviceName(String twsMasterBluetoothDeviceName) {
        this.twsMasterBluetoothDeviceName = "U   "+twsMasterBluetoothDeviceName;
        setChanged();
        notifyObservers(CommandType.TWS_MASTER_ID);
    }

    /**
     * Stores the same prefixed name as setTwsMasterBluetoothDeviceName but tells no observer.
     */
    public void setTwsMasterBluetoothDeviceNameNormal(String twsMasterBluetoothDeviceName) {
        this.twsMasterBluetoothDeviceName = "U   "+twsMasterBluetoothDeviceName;
    }


    public TwsStatus getTwsStatus() {
        return twsStatus;
    }

    public void setTwsStatus(TwsStatus twsStatus) {
        this.twsStatus = twsStatus;
        setChanged();
        notifyObservers(CommandType.TWS_STATUS);
    }

    public TwsStatus getSalveBatteryTwsStatus() {
        return salveBatteryTwsStatus;
    }

    public void setSalveBatteryTwsStatus(TwsStatus salveBatteryTwsStatus) {
        this.salveBatteryTwsStatus = salveBatteryTwsStatus;
        setChanged();
        notifyObservers(CommandType.TWS_SALVE_BATTERY);
    }

    /**
     * Uses the GET_FW_VERSION tag, the same one mHandler sends when an update check finishes, so
     * one observer branch handles both.
     */
    public void setOtaFWUpdateType(int otaFWUpdateType) {
        this.otaFWUpdateType = otaFWUpdateType;
        setChanged();
        notifyObservers(CommandType.GET_FW_VERSION);
    }

    public SmartVolume getDmicResultSmartVolume() {
        return dmicResultSmartVolume;
    }

    public void setDmicResultSmartVolume(SmartVolume dmicResultSmartVolume) {
        this.dmicResultSmartVolume = dmicResultSmartVolume;
        setChanged();
        notifyObservers(CommandType.GET_DMIC_COMMAND);
    }

    public VolumeLevel getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(VolumeLevel volumeLevel) {
        this.volumeLevel = volumeLevel;
        setChanged();
        notifyObservers(CommandType.GET_VOLUME_LEVEL);
    }

    /**
     * Silent variant of setVolumeLevel: the value changes but no observer is notified.
     */
    public void setVolumeLevelNormal(VolumeLevel volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public BTMStatus getDataBaseBTMStatus() {
        return dataBaseBTMStatus;
    }

    /**
     * Replaces the default BTMStatus that both constructors install.
     */
    public void setDataBaseBTMStatus(BTMStatus dataBaseBTMStatus) {
        this.dataBaseBTMStatus = dataBaseBTMStatus;
        setChanged();
        notifyObservers(CommandType.BTM_STATUS_DATABASE);
    }

    public SleepModeStatus getSleepModeStatus() {
        return sleepModeStatus;
    }

    public void setSleepModeStatus(SleepModeStatus sleepModeStatus) {
        this.sleepModeStatus = sleepModeStatus;
        setChanged();
        notifyObservers(CommandType.SLEEP_MODE);
    }

    /**
     * Silent variant of setSleepModeStatus.
     */
    public void setSleepModeStatusNormal(SleepModeStatus sleepModeStatus) {
        this.sleepModeStatus = sleepModeStatus;
    }

    public LinkStatus getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(LinkStatus linkStatus) {
        this.linkStatus = linkStatus;
        setChanged();
        notifyObservers(CommandType.Read_LinkStatus_Command);
    }

    public TreDeviceInfo getTreDeviceInfo() {
        return treDeviceInfo;
    }

    /**
     * Merges rather than replaces: only non-null versions are copied, so a reply carrying just
     * BTFWVersion keeps the MCUFWVersion stored earlier. The argument must not be null because its
     * getters are called directly.
     */
    public void setTreDeviceInfo(TreDeviceInfo treDeviceInfo) {
        if (treDeviceInfo.getBTFWVersion() != null) {
            this.treDeviceInfo.setBTFWVersion(treDeviceInfo.getBTFWVersion());
        }
        if (treDeviceInfo.getMCUBootVersion() != null) {
            this.treDeviceInfo.setMCUBootVersion(treDeviceInfo.getMCUBootVersion());
        }
        if (treDeviceInfo.getVoiceCommandICFWVersion() != null) {
            this.treDeviceInfo.setVoiceCommandICFWVersion(treDeviceInfo.getVoiceCommandICFWVersion());
        }
        if (treDeviceInfo.getModeName() != null) {
            this.treDeviceInfo.setModeName(treDeviceInfo.getModeName());
        }
        if (treDeviceInfo.getMCUFWVersion() != null) {
            this.treDeviceInfo.setMCUFWVersion(treDeviceInfo.getMCUFWVersion());
        }

        // The first reply that carries an MCU version starts the update check on a new thread; the
        // flag is cleared before the thread starts, so later replies do not start another check.
        if (treDeviceInfo.getMCUFWVersion() != null) {
            if (isFirstHttp) {
                isFirstHttp = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        forceFWUpdate(treDeviceInfo.getMCUFWVersion());
                    }
                }).start();
            }
        }

        // Notifies even when the reply carried no non-null version and nothing was merged.
        setChanged();
        notifyObservers(CommandType.GET_FW_VERSION);
    }

    public SupportedLanguageSKUResult getSupportedLanguageSKUResult() {
        return supportedLanguageSKUResult;
    }

    public void setSupportedLanguageSKUResult(SupportedLanguageSKUResult supportedLanguageSKUResult) {
        this.supportedLanguageSKUResult = supportedLanguageSKUResult;
        setChanged();
        notifyObservers(CommandType.GET_SUPPORTED_LANGUAGE_SKU);
    }

    /**
     * Null until setLinkedDeviceName is called.
     */
    private String linkedDeviceName = null;

    public String getLinkedDeviceName() {
        return linkedDeviceName;
    }

    /**
     * Both constructors give dataBaseBTMStatus a type of 0x0f and a linked database of "00", so
     * its getter has a value before the speaker reports one.
     */
    public Speaker(BluetoothDevice device) {
        this.device = device;
        dataBaseBTMStatus = new BTMStatus();
        dataBaseBTMStatus.setType(0x0f);
        dataBaseBTMStatus.setLinkedDataBase("00");
    }

    /**
     * Leaves device null; setDevice fills it in later.
     */
    public Speaker() {
        dataBaseBTMStatus = new BTMStatus();
        dataBaseBTMStatus.setType(0x0f);
        dataBaseBTMStatus.setLinkedDataBase("00");
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Calls notifyObservers with no argument, so observers receive a null tag here and a switch on
     * CommandType must allow for it.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
        setChanged();
        notifyObservers();
    }

    public void setBattery(Battery battery) {
        this.battery = battery;
        setChanged();
        notifyObservers(CommandType.BATTERY);
    }

    public void setLearnMode(LearnMode learnMode) {
        this.learnMode = learnMode;
        setChanged();
        notifyObservers(CommandType.LEARN_MODE);
    }

    public void setSmartVolume(SmartVolume smartVolume) {
        this.smartVolume = smartVolume;
        setChanged();
        notifyObservers(CommandType.SMART_VOLUME);
    }

    public void setBtPairedDevices(List<BTPairedDevice> btPairedDevices) {
        this.btPairedDevices = btPairedDevices;
        setChanged();
        notifyObservers(CommandType.PAIRED_DEVICES);
    }

    public boolean isPrepared() {
        // The version comparisons below need the MCU version, so a missing version ends the check
        // first.
        if (treDeviceInfo.getMCUFWVersion() == null) {
            Log.d(TAG, "isPrepared: MCUFWVersion " + treDeviceInfo.getMCUFWVersion());
            return false;
        }

        if (treDeviceInfo.getMCUFWVersion() != null) {
            Log.d(TAG, "isPrepared:battery " + battery);
            Log.d(TAG, "isPrepared:learnMode " + learnMode);
            Log.d(TAG, "isPrepared:linkStatus " + linkStatus);
            Log.d(TAG, "isPrepared:otaFWUpdateType " + otaFWUpdateType);
            Log.d(TAG, "isPrepared: getSupportedLanguageSKUResult " + supportedLanguageSKUResult);
            // Needed on every firmware; otaFWUpdateType still at -1 means the update check has not
            // finished.
            if (battery == null || learnMode == null || linkStatus == null || otaFWUpdateType == -1 || supportedLanguageSKUResult == null) {
                return false;
            }

            if (isFWVersionMoreThan1070()) {
                Log.d(TAG, "isPrepared:autoPowerOffMMIFunctionStatus " + autoPowerOffMMIFunctionStatus);
                Log.d(TAG, "isPrepared:audioToneMMIFunctionStatus " + audioToneMMIFunctionStatus);
                Log.d(TAG, "isPrepared:sleepModeStatus " + sleepModeStatus);

                if (autoPowerOffMMIFunctionStatus == null || audioToneMMIFunctionStatus == null || sleepModeStatus == null)
                    return false;
            }

            // From firmware 1080 the TWS state and last mode are required as well.
            if (isFWVersionMoreThanAndEqual1080()) {
                Log.d(TAG, "isPrepared: twsStatus " + twsStatus);
                Log.d(TAG, "isPrepared:twsBeforeMode " + twsBeforeMode);
                if (twsBeforeMode == null || twsStatus == null)
                    return false;
                Log.d(TAG, "isPrepared: salveBatteryTwsStatus " + salveBatteryTwsStatus);
                // When getTwsStatus returns 1, the second speaker's battery status must also have
                // arrived; with any other value it is not needed.
                if (twsStatus.getTwsStatus() == 1 && salveBatteryTwsStatus == null)
                    return false;
            }

            // From firmware 1.0.10.24, volume level and sound mode restoration status are required.
            if (isFWVersionMoreThanAndEqual101024()) {
                Log.d(TAG, "isPrepared: volumeLevel " + volumeLevel);
                Log.d(TAG, "isPrepared: soundModeRestorationStatus " + soundModeRestorationStatus);
                if (volumeLevel == null || soundModeRestorationStatus == null)
                    return false;
            }
        } else {
            return false;
        }


        // Reached only once every tier that applies to the current firmware has passed.
        return true;
    }

    public Battery getBattery() {
        return battery;
    }

    public LearnMode getLearnMode() {
        return learnMode;
    }

    public int getOtaFWUpdateType() {
        return otaFWUpdateType;
    }

    public SmartVolume getSmartVolume() {
        return smartVolume;
    }

    public List<BTPairedDevice> getBtPairedDevices() {
        return btPairedDevices;
    }

    /**
     * Notifies LINK_STATUS, a different tag from the Read_LinkStatus_Command that setLinkStatus
     * sends.
     */
    public void setLinkedDeviceName(String data) {
        this.linkedDeviceName = data;
        setChanged();
        notifyObservers(CommandType.LINK_STATUS);
    }

    public void setLanguageSKU(LanguageSKU languageSKU) {
        this.languageSKU = languageSKU;
        setChanged();
        notifyObservers(CommandType.GET_LANGUAGE_SKU);
    }

    public LanguageSKU getLanguageSKU() {
        return languageSKU;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int; CONNECTED, DISCONNECTED and UNCONNECTED are the values declared in this
     * class.
     */
    public void setStatus(int status) {
        this.status = status;
        setChanged();
        notifyObservers(CommandType.SPEAK_STATUS);
    }

    /**
     * First step of the update check: asks the server about the forced package for this version.
     * Result code 9906 sets a forced update; any other code, a network failure or an unreadable
     * body falls through to adviceFWUpdate, so each run ends in exactly one of the three
     * HAS_REQUEST values.
     */
    public void forceFWUpdate(final String versionCode) {
        Map<String, String> requestBodyMap = new HashMap<>();
        requestBodyMap.put("packageName", "com.brarovex.learningspeaker.FW.forced");
        // The firmware version text is converted by CodeConvertUtils before it goes into the
        // request.
        requestBodyMap.put("versionCode", CodeConvertUtils.convertVersionCode(versionCode));
        okHttpUtils.doGet(requestBodyMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                adviceFWUpdate(versionCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not JSON, or lacks an int ResultCode, throws JSONException
                    // and takes the catch path below.
                    JSONObject resultResponse = new JSONObject(response.body().string());
                    int resultCode = resultResponse.getInt("ResultCode");
                    if (resultCode == 9906) {
                        // Writes the field directly instead of calling setOtaFWUpdateType and
                        // posts message 1, so observers are told on mHandler's thread rather than
                        // on the callback's thread.
                        otaFWUpdateType = Speaker.HAS_REQUEST_FORCE_UPDATE;
                        Message message = mHandler.obtainMessage(1);
                        message.obj = "I am message from work thread";
                        mHandler.sendMessage(message);
                    } else {
                        adviceFWUpdate(versionCode);
                    }
                } catch (JSONException | IOException e) {
                    adviceFWUpdate(versionCode);
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Second step of the update check, for the advised package: result code 9906 sets an advised
     * update, and every other outcome sets no update. Each path posts message 1 once, so observers
     * always hear how the check ended.
     */
    public void adviceFWUpdate(final String versionCode) {
        Map<String, String> requestBodyMap = new HashMap<>();
        requestBodyMap.put("packageName", "com.brarovex.learningspeaker.FW");
        requestBodyMap.put("versionCode", CodeConvertUtils.convertVersionCode(versionCode));
        okHttpUtils.doGet(requestBodyMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is treated as no update rather than being retried.
                otaFWUpdateType = Speaker.HAS_REQUEST_NO_UPDATE;
                Message message = mHandler.obtainMessage(1);
                message.obj = "I am message from work thread";
                mHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject resultResponse = new JSONObject(response.body().string());
                    int resultCode = resultResponse.getInt("ResultCode");
                    if (resultCode == 9906) {
                        otaFWUpdateType = Speaker.HAS_REQUEST_ADVICE_UPDATE;
                        Message message = mHandler.obtainMessage(1);
                        message.obj = "I am message from work thread";
                        mHandler.sendMessage(message);
                    } else {
                        // Any result code other than 9906 counts as no update.
                        otaFWUpdateType = Speaker.HAS_REQUEST_NO_UPDATE;
                        Message message = mHandler.obtainMessage(1);
                        message.obj = "I am message from work thread";
                        mHandler.sendMessage(message);
                    }
                } catch (JSONException | IOException e) {
                    // A body that fails to read or parse also counts as no update.
                    otaFWUpdateType = Speaker.HAS_REQUEST_NO_UPDATE;
                    Message message = mHandler.obtainMessage(1);
                    message.obj = "I am message from work thread";
                    mHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bound to Looper.myLooper() at construction, so messages are handled on the thread that built
     * this Speaker.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 1 triggers the GET_FW_VERSION notification; other message codes pass
            // through with no effect.
            if (msg.what == 1) {
                setChanged();
                notifyObservers(CommandType.GET_FW_VERSION);
                Log.d(TAG, "main thread receiver message: " + msg.obj);
            }
        }
    };

    /**
     * Turns both version strings into numbers with CodeConvertUtils and compares them with >=, so
     * an equal version also counts. isPrepared calls it only after checking that the MCU version
     * is present.
     */
    public boolean isFWVersionMoreThan1070() {
        long fwCode = CodeConvertUtils.getVersionCode(treDeviceInfo.getMCUFWVersion());
        long targetFwCode = CodeConvertUtils.getVersionCode(Constants.VERSION_CODE_1070);
        return (fwCode >= targetFwCode);
    }

    /**
     * Same comparison as above against the 1080 constant.
     */
    public boolean isFWVersionMoreThanAndEqual1080() {
        long fwCode = CodeConvertUtils.getVersionCode(treDeviceInfo.getMCUFWVersion());
        long targetFwCode = CodeConvertUtils.getVersionCode(Constants.VERSION_CODE_1080);
        return (fwCode >= targetFwCode);
    }

    /**
     * Same comparison against the 1090 constant.
     */
    public boolean isFWVersionMoreThanAndEqual1090() {
        long fwCode = CodeConvertUtils.getVersionCode(treDeviceInfo.getMCUFWVersion());
        long targetFwCode = CodeConvertUtils.getVersionCode(Constants.VERSION_CODE_1090);
        return (fwCode >= targetFwCode);
    }

    public boolean isFWVersionMoreThanAndEqual101024() {
        long fwCode = CodeConvertUtils.getVersionCode(treDeviceInfo.getMCUFWVersion());
        long targetFwCode = CodeConvertUtils.getVersionCode(Constants.VERSION_CODE_101024);
        return (fwCode >= targetFwCode);
    }

    public MMIFunctionStatus getAutoPowerOffMMIFunctionStatus() {
        return autoPowerOffMMIFunctionStatus;
    }

    public void setAutoPowerOffMMIFunctionStatus(MMIFunctionStatus autoPowerOffMMIFunctionStatus) {
        this.autoPowerOffMMIFunctionStatus = autoPowerOffMMIFunctionStatus;
        setChanged();
        notifyObservers(CommandType.AUTO_POWER_OFF);
    }

    /**
     * Does the same as setAutoPowerOffMMIFunctionStatus: it stores the value and notifies
     * AUTO_POWER_OFF.
     */
    public void setAutoPowerOffMMIFunctionNormal(MMIFunctionStatus autoPowerOffMMIFunctionStatus) {
        this.autoPowerOffMMIFunctionStatus = autoPowerOffMMIFunctionStatus;
        setChanged();
        notifyObservers(CommandType.AUTO_POWER_OFF);
    }

    public MMIFunctionStatus getAudioToneMMIFunctionStatus() {
        return audioToneMMIFunctionStatus;
    }

    public void setAudioToneMMIFunctionStatus(MMIFunctionStatus audioToneMMIFunctionStatus) {
        this.audioToneMMIFunctionStatus = audioToneMMIFunctionStatus;
        setChanged();
        notifyObservers(CommandType.AUDIO_TONE);
    }

    /**
     * Silent variant of setAudioToneMMIFunctionStatus.
     */
    public void setAudioToneMMIFunctionStatusNormal(MMIFunctionStatus audioToneMMIFunctionStatus) {
        this.audioToneMMIFunctionStatus = audioToneMMIFunctionStatus;
    }

    public Boolean getTwsConnected() {
        return isTwsConnected;
    }

    /**
     * Notifies READ_MULTI_SPK_STATUS, so observers of that tag read getTwsConnected.
     */
    public void setTwsConnected(Boolean twsConnected) {
        isTwsConnected = twsConnected;
        setChanged();
        notifyObservers(CommandType.READ_MULTI_SPK_STATUS);
    }

    @Override
    public String toString() {
        // Prints only part of the state; TWS fields, volume level, the supported SKU result and
        // the sound mode restoration status are left out.
        return "Speaker{" +
                "okHttpUtils=" + okHttpUtils +
                ", otaFWUpdateType=" + otaFWUpdateType +
                ", mHandler=" + mHandler +
                ", device=" + device +
                ", languageSKU=" + languageSKU +
                ", battery=" + battery +
                ", learnMode=" + learnMode +
                ", smartVolume=" + smartVolume +
                ", btPairedDevices=" + btPairedDevices +
                ", sleepModeStatus=" + sleepModeStatus +
                ", autoPowerOffMMIFunctionStatus=" + autoPowerOffMMIFunctionStatus +
                ", audioToneMMIFunctionStatus=" + audioToneMMIFunctionStatus +
                ", isTwsConnected=" + isTwsConnected +
                ", linkStatus=" + linkStatus +
                ", status=" + status +
                ", treDeviceInfo=" + treDeviceInfo +
                ", isFirstHttp=" + isFirstHttp +
                ", linkedDeviceName='" + linkedDeviceName + '\'' +
                '}';
    }

    public boolean isGetAllStatus() {
        return isGetAllStatus;
    }

    /**
     * Changes the flag without notifying any observer.
     */
    public void setGetAllStatus(boolean getAllStatus) {
        isGetAllStatus = getAllStatus;
    }

    public MMIFunctionStatus getSoundModeRestorationStatus() {
        return soundModeRestorationStatus;
    }

    /**
     * Notifies like its siblings: isPrepared requires this value from firmware 1.0.10.24, and it
     * is often the last one to arrive.
     */
    public void setSoundModeRestorationStatus(MMIFunctionStatus soundModeRestorationStatus) {
        this.soundModeRestorationStatus = soundModeRestorationStatus;
        setChanged();
        notifyObservers(CommandType.MMI_SOUND_MODE_RESTORATION);
    }
}
