/*
 * Runs a timed Bluetooth LE scan for speakers and then sends the user to a failure screen or a
 * device-list screen, with back presses swallowed meanwhile. onResume posts stopScanRunnable for
 * SCAN_TIME and starts the scan. Each matching scan result goes into bluetoothDeviceHashSet and
 * scanRecordHashMap, and addSpeaker decodes its service data into mSpeakers, keyed by device id.
 * When the timer fires, processScanResult stops the scan, groups mSpeakers through
 * prepareListData, builds the list published to MainActivity from the device set, and navigates.
 * onPause stops the scan and cancels the pending timer, so leaving early produces no navigation.
 */
package com.brarovex.speaker.trevolo.view.tws;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.navigation.Navigation;

import com.airbnb.lottie.LottieAnimationView;
import com.brarovex.speaker.ble.BleUtils;
import com.brarovex.speaker.ble.TreGattHandler;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.models.BLESpeaker;
import com.brarovex.speaker.trevolo.util.BleAdvertisedData;
import com.brarovex.speaker.trevolo.util.BleUtil;
import com.brarovex.speaker.trevolo.util.Constants;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwsScanningFragment extends BaseFragment {
    private static final String TAG = TwsScanningFragment.class.getSimpleName();
    /**
     * Scan window in milliseconds: stopScanRunnable fires 5 seconds after each onResume.
     */
    private static final long SCAN_TIME = 5000;
    /**
     * Devices accepted during the current scan, recreated in every onResume; being a set, repeated
     * callbacks for one device add it once.
     */
    private HashSet<BluetoothDevice> bluetoothDeviceHashSet;
    private final Handler myHandler = new Handler();
    /**
     * Decoded speakers keyed by device id; addSpeaker and updateSpeaker replace any entry with the
     * same id. The concurrent map lets prepareListData put entries while iterating its key set.
     */
    public Map<String, BLESpeaker> mSpeakers = new ConcurrentHashMap<>();
    private List<BLESpeaker> bleSpeakerList = new ArrayList<>();
    /**
     * Latest ScanRecord per MAC address, read back in processScanResult when a device reports no
     * name.
     */
    private ConcurrentHashMap<String, ScanRecord> scanRecordHashMap = new ConcurrentHashMap<>();
    /**
     * Device ids of speakers whose group status marks them as group headers, rebuilt by
     * prepareListData.
     */
    private ArrayList<String> speakerList;
    /**
     * Maps each header id in speakerList to the ids of other speakers whose group address equals
     * it.
     */
    private HashMap<String, List<String>> childList;

    /**
     * Runs once SCAN_TIME after onResume unless onPause removes it first.
     */
    private final Runnable stopScanRunnable = () -> {
        // Stop scanning after the SCAN_TIME.
        BleUtils.getInstance(getContext()).stopBleScan();
        processScanResult();
    };

    /**
     * The published list is built from bluetoothDeviceHashSet, not from mSpeakers; mSpeakers is
     * only regrouped here through prepareListData. Requires onViewCreated to have created
     * speakerList and childList.
     */
    private void processScanResult(){
        prepareListData();
        bleSpeakerList.clear();
        for(BluetoothDevice dev: bluetoothDeviceHashSet) {
            BLESpeaker speaker = new BLESpeaker();
            speaker.setBtDevice(dev);
            // Name fallback: the name parsed from the stored advertisement bytes, else "unknown".
            if(dev.getName() == null) {
                BleAdvertisedData bleAdvertisedData = BleUtil.parseAdvertisedData(scanRecordHashMap.get(dev.getAddress()).getBytes());
                if( bleAdvertisedData.getName() != null )
                    speaker.setName(bleAdvertisedData.getName());
                else
                    speaker.setName("unknown");
            }else
                speaker.setName(dev.getName());

            speaker.updateGroupInfo(speaker);
            bleSpeakerList.add(speaker);
        }
        // Hands the result to MainActivity through a static field before navigating, so the next
        // screen can read it.
        MainActivity.twsScanningSpeakList = bleSpeakerList;

        // An empty list goes to the fail screen; otherwise the list is non-empty, so the second
        // test always holds and the device-list screen opens.
        if(bleSpeakerList.isEmpty()){
            Navigation.findNavController(getView())
                    .navigate(R.id.action_twsScanningFragment_to_twsScanningFailFragment);
        } else if(bleSpeakerList.size() > 0) {
            Navigation.findNavController(getView())
                    .navigate(R.id.action_twsScanningFragment_to_twsDevicesListFragment);
        }
    }

    /**
     * Makes three passes over mSpeakers: pick header ids, collect each header's members, then
     * merge group info into speakers and re-store them.
     */
    public void prepareListData() {
        speakerList.clear();
        childList.clear();
        Log.d(TAG, "prepareListData");

        Iterator<String> iterator = mSpeakers.keySet().iterator();
        while (iterator.hasNext()) {
            BLESpeaker spk = mSpeakers.get(iterator.next());
            Log.d(TAG, spk.getName() + " AAstatus=" + Constants.getSpeakerTypeString(spk.getGroupStatus()));

            // Header statuses come from addSpeaker. For example, role byte 0x00 with state 0x02
            // yields 8, role 0x05 or 0x07 with state 0x09 yields 7, and the 2-byte format yields
            // 0.
            if( (spk.getGroupStatus() == 99) ||
                    (spk.getGroupStatus() == 0) ||
                    (spk.getGroupStatus() == 8) ||
                    (spk.getGroupStatus() == 7) ||
                    (spk.getGroupStatus() == 1) ||
                    (spk.getGroupStatus() == 5)) {
                speakerList.add(spk.getDeviceId());
            }
        }

        Log.d(TAG, "Sizeof headers =" + speakerList.size());
        // Nested scan costs headers × speakers lookups. A header whose group address equals its
        // own id is left out of its own child list by the second test.
        for(int i = 0; i < speakerList.size(); i++) {
            List<String> childTemp = new ArrayList<>();
            iterator = mSpeakers.keySet().iterator();
            while(iterator.hasNext())
            {
                BLESpeaker spk = mSpeakers.get(iterator.next());
                // Speakers from the 2-byte format have group address "", so they match no header
                // with a non-empty id.
                if( spk.getGroupAddress().equals(speakerList.get(i)) && !spk.getDeviceId().equals(speakerList.get(i))) {
                        childTemp.add(spk.getDeviceId());
                    }
                }
            childList.put(speakerList.get(i), childTemp);
        }

        // Status-0 speakers update their own group info. Every other speaker feeds its info into
        // the speaker whose device id equals its group address. The map's weakly consistent
        // iterator tolerates the puts made by updateSpeaker during this loop.
        iterator = mSpeakers.keySet().iterator();
        while(iterator.hasNext()) {
            BLESpeaker spk = mSpeakers.get(iterator.next());
            if(spk.getGroupStatus() == 0){
                Log.d(TAG,"Updating groupInfo here for " + spk.getName() );
                spk.updateGroupInfo(spk);
                updateSpeaker(spk);
            } else {
                // The lookup works because group ids and device ids share a format: 8 hex digits
                // in the 12-byte format and 12 in the 17-byte format.
                BLESpeaker masterSpk = mSpeakers.get(spk.getGroupAddress());
                if( masterSpk != null ) {
                    masterSpk.updateGroupInfo(spk);
                    updateSpeaker(masterSpk);
                }
            }
        }
    }



    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled from the start and registered with this fragment as lifecycle owner, so it
        // consumes back presses only while the fragment is started.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back navigation is ignored while scanning
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tws_scanning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here rather than in onCreate; processScanResult clears them, so it needs the
        // view to exist.
        speakerList = new ArrayList<>();
        childList = new HashMap<>();
        LottieAnimationView lottieAnimationView = view.findViewById(R.id.tws_animation_scan_view);
        // isPad from BaseFragment picks the tablet or phone variant of the scanning animation.
        lottieAnimationView.setAnimation(isPad() ? R.raw.tws_scaning_ipad:R.raw.tws_scaning);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Removing before posting keeps a repeated onResume from leaving two stop timers pending.
        myHandler.removeCallbacks(stopScanRunnable);
        // A fresh set per resume keeps devices from an earlier scan out of the list. mSpeakers is
        // not cleared, so speakers decoded earlier remain in it.
        bluetoothDeviceHashSet = new HashSet<>();
        myHandler.postDelayed(stopScanRunnable, SCAN_TIME);
        scanTwsDevices();
    }

    public void scanTwsDevices() {
        scanRecordHashMap.clear();

        // Without fine-location permission the scan never starts, but the timer is already posted.
        // processScanResult then sees an empty set and opens the fail screen.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BleUtils.getInstance(getContext()).startBleScan(null, newScanSettings(), new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Only results that pass this check are recorded; addSpeaker may still reject them
                // by their service data.
                if (TreGattHandler.isTreVoloSpeaker(result)) {
                    bluetoothDeviceHashSet.add(result.getDevice());
                    scanRecordHashMap.put(result.getDevice().getAddress(), result.getScanRecord());
                    Log.d(TAG, "onScanResult: find " + result.getDevice().getName());

                    addSpeaker(result.getDevice(), result.getScanRecord(), result.getRssi());
                }
            }

            // Batched results are only passed to the superclass, so nothing from them reaches the
            // device set or mSpeakers.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            // A failed scan records nothing; the pending timer still ends the flow through
            // processScanResult.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        });
    }

    /**
     * Low-latency mode scans most aggressively, which suits the short 5-second window.
     */
    private ScanSettings newScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the scan and cancels the timer; the next onResume starts a new scan and a new
        // timer.
        BleUtils.getInstance(getContext()).stopBleScan();
        myHandler.removeCallbacks(stopScanRunnable);
    }

    /**
     * Decodes one advertisement into a BLESpeaker. It requires a service-data UUID whose string
     * starts with "0000feda", then picks the format from the payload length: 2, 12 or 17 bytes.
     * Any other length is dropped. The result is stored in mSpeakers under its device id.
     */
    public void addSpeaker(BluetoothDevice btDevice, ScanRecord scanRecord, int rssi) {

        // If the record has no service data the loop never runs, isMCHPspeaker stays false, and
        // the method returns.
        byte[] advData = new byte[20];
        String uuid = "";

        Log.d(TAG,"SCAN RECORD:" + scanRecord.toString() );

        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        boolean isMCHPspeaker = false;

        for (Map.Entry<ParcelUuid, byte[]> entry : scanRecord.getServiceData().entrySet()) {
            ParcelUuid key = entry.getKey();
            uuid = key.toString();
            // advData ends up holding the bytes of the last service-data entry iterated, and
            // decoding below uses those bytes.
            advData = entry.getValue();

            StringBuilder sb = new StringBuilder();
            for (byte byteChar : advData) {
                sb.append(String.format("%02X ", byteChar));
            }

            Log.d(TAG, "HEX VALUE " + sb.toString());
            // Once any entry's UUID matches, the flag stays true for later entries.
            if(uuid.startsWith("0000feda")) {
                isMCHPspeaker = true;
            }
        }

        if(isMCHPspeaker == false) {
            Log.d(TAG, "Its not MCHP Speaker");
            return;
        }

        BLESpeaker spk = new BLESpeaker();

        // The 2-byte format carries no fields that are read; the speaker is keyed by its MAC,
        // ungrouped with status 0, feature value 4 and beacon category 2.
        if (advData.length == 2) {
            spk.setDeviceId(btDevice.getAddress());
            spk.setName(btDevice.getName());
            spk.setBtDevice(btDevice);
            spk.setRssi(rssi);
            spk.setGroupAddress("");
            spk.setGroupStatus(0);
            spk.setFeatureValue((byte) 4);
            spk.setBeaconCategory(2);
        } else if ((advData.length == 12) || (advData.length == 17)) {

            //0x00 = 0, 0x01-0x03 = 1, 0x04-0x06 = 2, 0x07-0x09 = 3, 0x0A-0x0B = 4, 0x0C = 5, Others = 99
            int battery_level = 99;
            // Java bytes are signed, so raw values 0x80 to 0xFF are negative and match no branch,
            // giving 99. For example, 0x08 gives level 3.
            if(advData[0] == 0x00) {
                battery_level = 0;
            } else if((advData[0] == 0x01) || (advData[0] == 0x02) || (advData[0] == 0x03)) {
                battery_level = 1;
            } else if((advData[0] == 0x04) || (advData[0] == 0x05) || (advData[0] == 0x06)) {
                battery_level = 2;
            } else if((advData[0] == 0x07) || (advData[0] == 0x08) || (advData[0] == 0x09)) {
                battery_level = 3;
            } else if((advData[0] == 0x0A) || (advData[0] == 0x0B)) {
                battery_level = 4;
            } else if(advData[0] == 0x0C) {
                battery_level = 5;
            }
            Log.d(TAG, "battery Level=" + battery_level);


            //0x00-0x06 keep their value, Others = 99
            int dev_bt_status = 99;
            if(advData[1] == 0x00) {
                dev_bt_status = 0;
            } else if (advData[1] == 0x01) {
                dev_bt_status = 1;
            } else if (advData[1] == 0x02) {
                dev_bt_status = 2;
            } else if (advData[1] == 0x03) {
                dev_bt_status = 3;
            } else if (advData[1] == 0x04) {
                dev_bt_status = 4;
            } else if (advData[1] == 0x05) {
                dev_bt_status = 5;
            } else if (advData[1] == 0x06) {
                dev_bt_status = 6;
            }

            Log.d(TAG, "BTM Status=" + dev_bt_status);
            //0x00, 0x01, 0x04, 0x05, 0x06 keep their value, 0x07 = 5, Others = 99
            int multi_spk_role = 99;
            // Raw roles 0x02 and 0x03 match no branch and become 99, and 0x07 is folded into 5
            // before the state check below.
            if(advData[2] == 0x00) {
                multi_spk_role = 0;
            } else if (advData[2] == 0x01) {
                multi_spk_role = 1;
            } else if (advData[2] == 0x04) {
                multi_spk_role = 4;
            } else if (advData[2] == 0x05) {
                multi_spk_role = 5;
            } else if (advData[2] == 0x07) {
                multi_spk_role = 5;
            } else if (advData[2] == 0x06) {
                multi_spk_role = 6;
            }

            Log.d(TAG, "Multi-SPK Role=" + Constants.getSpeakerTypeString(multi_spk_role));

            //0x00-0x03 and 0x09 keep their value, Others = 99
            int multi_spk_state = 99;
            if(advData[3] == 0x00) {
                multi_spk_state = 0;
            } else if (advData[3] == 0x01) {
                multi_spk_state = 1;
            } else if (advData[3] == 0x02) {
                multi_spk_state = 2;
            } else if (advData[3] == 0x03) {
                multi_spk_state = 3;
            } else if (advData[3] == 0x09) {
                multi_spk_state = 9;
            }

            Log.d(TAG, "Multi-SPK state=" + Constants.getMultiSPKstate(multi_spk_state));

            // Combine role and state into the group status
            if((multi_spk_role == 0) && (multi_spk_state == 2)){
                multi_spk_role = 8;
            }

            if((multi_spk_role == 5) && (multi_spk_state == 9)){
                multi_spk_role = 7;
            }

            StringBuilder deviceId = new StringBuilder();
            StringBuilder GroupId = new StringBuilder();

            // 12-byte layout: bytes 4–7 are the device id and bytes 8–11 the group id, each
            // written as uppercase hex. For example, bytes 1A 2B 3C 4D give "1A2B3C4D".
            if (advData.length == 12) {
                deviceId.append(String.format("%02X", advData[4]));
                deviceId.append((String.format("%02X", advData[5])));
                deviceId.append((String.format("%02X", advData[6])));
                deviceId.append((String.format("%02X", advData[7])));

                // An all-zero id becomes "UNKNOWN_" plus the MAC, so such speakers still get
                // distinct keys in mSpeakers.
                if(deviceId.toString().equals("00000000")) {
                    // replace string
                    deviceId.replace(0,deviceId.length(),"UNKNOWN_");
                    deviceId.append(btDevice.getAddress());
                }

                Log.d(TAG, "Device Id=" + deviceId.toString());

                GroupId.append(String.format("%02X", advData[8]));
                GroupId.append(String.format("%02X", advData[9]));
                GroupId.append(String.format("%02X", advData[10]));
                GroupId.append(String.format("%02X", advData[11]));

                Log.d(TAG, "Group Id=" + GroupId.toString());


                spk.setFeatureValue((byte) 5);
                spk.setBeaconCategory(0);

            } else if (advData.length == 17) {
                // 17-byte layout: bytes 4–9 are the device id, also kept raw as mAddress; bytes
                // 10–15 are the group id; byte 16 is the feature value. Beacon category is 1.
                deviceId.append(String.format("%02X", advData[4]));
                deviceId.append((String.format("%02X", advData[5])));
                deviceId.append((String.format("%02X", advData[6])));
                deviceId.append((String.format("%02X", advData[7])));
                deviceId.append(String.format("%02X", advData[8]));
                deviceId.append((String.format("%02X", advData[9])));

                if(deviceId.toString().equals("000000000000")) {
                    // replace string
                    deviceId.replace(0,deviceId.length(),"UNKNOWN_");
                    deviceId.append(btDevice.getAddress());
                }

                Log.d(TAG, "Device Id=" + deviceId.toString());

                GroupId.append(String.format("%02X", advData[10]));
                GroupId.append(String.format("%02X", advData[11]));
                GroupId.append(String.format("%02X", advData[12]));
                GroupId.append(String.format("%02X", advData[13]));
                GroupId.append(String.format("%02X", advData[14]));
                GroupId.append(String.format("%02X", advData[15]));

                Log.d(TAG, "Group Id=" + GroupId.toString());

                byte[] address = new byte[6];
                address[0] = advData[4];
                address[1] = advData[5];
                address[2] = advData[6];
                address[3] = advData[7];
                address[4] = advData[8];
                address[5] = advData[9];
                spk.setmAddress(address);

                spk.setFeatureValue(advData[16]);
                spk.setBeaconCategory(1);
            }

            // Setters shared by the 12- and 17-byte formats; group status is the combined role
            // value.
            spk.setDeviceId(deviceId.toString());
            spk.setName(btDevice.getName());
            spk.setBtDevice(btDevice);
            spk.setRssi(rssi);
            spk.setGroupAddress(GroupId.toString());
            spk.setBatteryValue(battery_level);
            spk.setGroupStatus(multi_spk_role);
        } else {
            // Lengths other than 2, 12 or 17 produce no speaker.
            return;
        }

        // Applies to every format: a device without a name gets "unknown".
        if(btDevice.getName() == null) {
            spk.setName("unknown");
        }

        // Both branches store the new object, so the latest advertisement replaces any speaker
        // with the same id; only the log line differs.
        String address = spk.getDeviceId();
        BLESpeaker oldSpeaker = mSpeakers.get(address);
        if (oldSpeaker == null) {
            mSpeakers.put(address, spk);
            Log.d(TAG, "new Speaker:" + spk.getName());
        }
        else {
            mSpeakers.put(address, spk);
            Log.d(TAG, "Speaker Object Existing: update RSSI for " + spk.getName());
        }
    }

    /**
     * Same replace-by-device-id rule as addSpeaker; prepareListData calls it to re-store speakers
     * after their group info changes.
     */
    public void updateSpeaker(BLESpeaker speaker) {

            String address = speaker.getDeviceId();
            BLESpeaker oldSpeaker = mSpeakers.get(address);
            if (oldSpeaker == null) {
                mSpeakers.put(address, speaker);
                Log.d(TAG, "new Speaker1:" + speaker.getName());
            }
            else {
                mSpeakers.put(address, speaker);
                Log.d(TAG, "Updating Speaker Info For " + speaker.getName());
            }

    }

}
