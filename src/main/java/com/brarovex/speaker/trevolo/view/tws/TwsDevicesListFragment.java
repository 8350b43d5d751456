/*
 * Lists the speakers held in MainActivity.twsScanningSpeakList, under a header with the current
 * speaker's TWS master name. A tapped speaker's Bluetooth device is passed to
 * TwsConnectingFragment. The guide button goes back to TWS scanning through a global action.
 */
package com.brarovex.speaker.trevolo.view.tws;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.adapter.TwsDevicesAdapter;
import com.brarovex.speaker.trevolo.models.BLESpeaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;
import com.brarovex.speaker.trevolo.view.main.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TwsDevicesListFragment extends Fragment implements TwsDevicesAdapter.OnItemClickListener {

    private static final String TAG = TwsDevicesListFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private List<BLESpeaker> deviceList;
    private SpeakerManager speakerManager = SpeakerManager.getInstance();

    public TwsDevicesListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tws_devices_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.rcy_tws_device_list);
        // deviceList refers to the shared static list itself, not a copy, so the count logged and
        // reported below is its size at the moment the view is created.
        deviceList = MainActivity.twsScanningSpeakList;


        Log.d(TAG, "onViewCreated: show size " + deviceList.size());
        // Reports the number of devices found under tws_detecteddevice with the label found.
        // TwsScanningFailFragment sends the same event with cannotfind.
        MatomoUtil.sendData("tws_detecteddevice", "setting", "found",deviceList.size());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        TwsDevicesAdapter adapter = new TwsDevicesAdapter(deviceList, this);
        recyclerView.setAdapter(adapter);

        TextView txMasterName = view.findViewById(R.id.tx_master_name);
        // For a master name "AB12" the header reads "treVolo AB12".
        txMasterName.setText("treVolo "+speakerManager.getCurrent().getTwsMasterBluetoothDeviceName());

        view.findViewById(R.id.btn_tws_guide).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_global_twsScanningFragment));
    }

    /**
     * Adapter click callback. It wraps the single Bluetooth device in an ArrayList under "list",
     * the key that TwsConnectingFragment.onCreate reads with get(0). The ArrayList supplies the
     * Serializable list that putSerializable needs, because Collections.singleton only gives a
     * Set.
     */
    @Override
    public void connectDevice(BLESpeaker bleSpeaker) {
        //把这个BlueutoothDevice//然后再开始连接
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", new ArrayList<>(Collections.singleton(bleSpeaker.getBtDevice())));
        Navigation.findNavController(getView()).navigate(R.id.action_twsDevicesListFragment_to_twsConnectingFragment, bundle);

    }


}
