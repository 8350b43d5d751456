/*
 * Shows the speaker's Bluetooth paired devices, with the one flagged as common (the favorite) in a
 * header row and all others in a RecyclerView. When the view is created it asks the speaker for
 * the list and first renders whatever the Speaker has cached. While resumed it observes the
 * Speaker and re-renders when a PAIRED_DEVICES notification arrives. Toggling a favorite sends
 * SetBTPairedListCommand and flips the local flags, so the UI re-renders without waiting for a
 * reply. The arrow on a row or on the header opens the edit screen with that device in a Bundle.
 */
package com.brarovex.speaker.trevolo.view.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.ble.CommandType;
import com.brarovex.speaker.ble.bean.BTPairedDevice;
import com.brarovex.speaker.ble.command.BTPairedDeviceCommand;
import com.brarovex.speaker.ble.command.SetBTPairedListCommand;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.SpeakerManager;
import com.brarovex.speaker.trevolo.SpeakerService;
import com.brarovex.speaker.trevolo.base.BaseFragment;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PairedDeviceListFragment extends BaseFragment implements Observer {
    private final String TAG = PairedDeviceListFragment.class.getSimpleName();

    private PairedDeviceListAdapter pairedDeviceListAdapter;
    /**
     * Devices as last read from the Speaker, favorite included; every re-render partitions this
     * list, so it decides what the header and rows show.
     */
    private List<BTPairedDevice> btPairedDevices;
    /**
     * Holds only non-favorite devices; the adapter keeps this same List object, so it must be
     * changed in place (clear, add, remove) and never replaced, or notifyDataSetChanged would not
     * show the change.
     */
    private List<BTPairedDevice> list = new ArrayList<>();//用来适配器显示
    /**
     * The device flagged as common, shown in the header instead of the list; null when no device
     * carries the flag.
     */
    private BTPairedDevice commonConnectDevice;

    private TextView btDeviceNameTextView;
    private Speaker mSpeaker;
    private SpeakerService.SpeakerBinder speakerBinder;
    private RecyclerView recyclerView;
    private Group group;
    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Speaker and binder are fetched once here and used by every later callback, so all
        // commands and the observer registration target this speaker.
        mSpeaker = SpeakerManager.getInstance().getCurrent();
        speakerBinder = getSpeakerBinder();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications are received only while resumed; a view rebuilt later starts again from
        // the Speaker's cached list in onViewCreated.
        mSpeaker.addObserver(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MatomoUtil.sendData("connecteddevice_button_click", "connecteddevice");
        return inflater.inflate(R.layout.fragment_paired_device_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The request is posted before the cache is read, so the first render may show an empty or
        // older list until update() receives PAIRED_DEVICES.
        super.onViewCreated(view, savedInstanceState);
        //获取列表
        speakerBinder.postCommand(mSpeaker.getDevice(), BTPairedDeviceCommand.INSTANCE, true);
        // The list stays null until the speaker first reports PAIRED_DEVICES; update() fills it.
        btPairedDevices = mSpeaker.getBtPairedDevices() != null ? mSpeaker.getBtPairedDevices() : new ArrayList<BTPairedDevice>();
        recyclerView = view.findViewById(R.id.rv_btPairedDevice);
        btDeviceNameTextView = view.findViewById(R.id.tx_btdeviceName);
        textView = view.findViewById(R.id.tx_paired_device_name);
        group = view.findViewById(R.id.group);
        // The count includes the favorite, since btPairedDevices is not yet partitioned here; with
        // no cached list it reports 0.
        MatomoUtil.sendData("connecteddevice_numberofdevice", "connecteddevice",

                 btPairedDevices.size());


        // The header's favorite toggle: commonConnectDevice is flagged common, so
        // setDeviceFavorite takes its unfavorite branch, where the position 0 is not used.
        view.findViewById(R.id.iv_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setDeviceFavorite(0,commonConnectDevice);
            }
        });
        // The header arrow opens the edit screen for the favorite device itself.
        view.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                jumpToEditDeviceFragment(commonConnectDevice);

            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts over an empty list; updateDeviceListUI below fills it.
        pairedDeviceListAdapter = new PairedDeviceListAdapter(list);
        recyclerView.setAdapter(pairedDeviceListAdapter);

        updateDeviceListUI(view);


    }

    /**
     * Rebuilds list and commonConnectDevice from scratch. Example: devices A (common), B, C give
     * header A and rows B, C; with no common device the header stays null and all three become
     * rows; if two are flagged common, the later one becomes the header and the earlier one
     * appears nowhere.
     */
    private void dealWithDeviceList(List<BTPairedDevice> devices) {
       list.clear();
       commonConnectDevice = null;
        for (BTPairedDevice btPairedDevice : devices) {
            if (btPairedDevice.isCommonDevice()){
                commonConnectDevice = btPairedDevice;
            }else{
                list.add(btPairedDevice);
            }
        }

        pairedDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps the placeholder name text for the header group and puts the favorite's name in it.
     */
    private void updateCommonConnectDeviceUI(View view, BTPairedDevice btPairedDevice) {
        btDeviceNameTextView.setVisibility(View.INVISIBLE);
        group.setVisibility(View.VISIBLE);
        textView.setText(btPairedDevice.getDeviceName());
        textView.setSelected(true);

    }

    private void updateDeviceListUI(View view) {

        dealWithDeviceList(btPairedDevices);
        if (commonConnectDevice == null){
            btDeviceNameTextView.setVisibility(View.VISIBLE);
            group.setVisibility(View.INVISIBLE);
        }else{
            updateCommonConnectDeviceUI(view,commonConnectDevice);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.d(TAG, "update: update");
        // Other notifications are ignored; the list itself is re-read from the Speaker rather than
        // taken from arg.
        if (arg == CommandType.PAIRED_DEVICES) {
            btPairedDevices = mSpeaker.getBtPairedDevices();
            updateDeviceListUI(getView());
        }
    }

    /**
     * Toggles the favorite flag of btPairedDevice on the speaker and locally; position is its
     * index in list and is used only when favoriting. The payload is "00", then the device
     * address, then "00" to unfavorite or "01" to favorite.
     */
    public void setDeviceFavorite(int position,BTPairedDevice btPairedDevice) {
        String deviceIsCommonDevice ;
        String favoriteStatus;
        if (btPairedDevice.isCommonDevice()) {
            deviceIsCommonDevice = "00";
            MatomoUtil.sendData("connecteddevice_fav", "connecteddevice",

                     "unselectfav");
        } else {
            deviceIsCommonDevice = "01";
            MatomoUtil.sendData("connecteddevice_fav", "connecteddevice",
                     "selectfav");
        }
        favoriteStatus = "00";
        String data = favoriteStatus + btPairedDevice.getDeviceAddress() + deviceIsCommonDevice;
        speakerBinder.postCommand(mSpeaker.getDevice(), SetBTPairedListCommand.INSTANCE, data, true);
        // Unfavoriting clears the flag; favoriting removes the row, moves any previous favorite to
        // the top of list with its flag cleared, and flags this device as common.
        if (deviceIsCommonDevice.equals("00")){
            btPairedDevice.setCommonDevice(false);
            list.add(0,btPairedDevice);
        }else{
            list.remove(position);
            if (commonConnectDevice != null){
                commonConnectDevice.setCommonDevice(false);
                list.add(0,commonConnectDevice);
            }
            btPairedDevice.setCommonDevice(true);
            commonConnectDevice = btPairedDevice;
        }

        // The re-render partitions btPairedDevices again by the flags just set, so the header and
        // rows follow them; btPairedDevice came from btPairedDevices through list or the header,
        // so its flag change is seen here.
        updateDeviceListUI(getView());
    }

    public void jumpToEditDeviceFragment(BTPairedDevice btPairedDevice) {
        Bundle bundle = new Bundle();
        // The edit screen has to read the device back under the key "BTPairedDevice".
        bundle.putSerializable("BTPairedDevice", btPairedDevice);
        Navigation.findNavController(getView()).navigate(R.id.action_pairedDeviceListFragment_to_editDeviceFragment, bundle);
    }

    /**
     * Reads the fragment's list on every call, so changes made by dealWithDeviceList appear once
     * notifyDataSetChanged runs.
     */
    class PairedDeviceListAdapter extends RecyclerView.Adapter<PairedDeviceListAdapter.ViewHolder> {
        private List<BTPairedDevice> btPairedDevices;

        public PairedDeviceListAdapter(List<BTPairedDevice> btPairedDevices) {
            this.btPairedDevices = btPairedDevices;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.paired_devices_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            holder.bindUI(btPairedDevices.get(position));
            // Focus changes toggle the name's selected state; bindUI has already set it to true.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    v.findViewById(R.id.tx_paired_device_name).setSelected(hasFocus);
                }
            });

        }

        @Override
        public int getItemCount() {
            return btPairedDevices.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            ImageView imageView, favoriteImageView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.tx_paired_device_name);
                imageView = itemView.findViewById(R.id.iv_next);
                favoriteImageView = itemView.findViewById(R.id.iv_favorite);
            }

            /**
             * Every row is a non-favorite device, so the favorite icon always starts in the off
             * state.
             */
            public void bindUI(final BTPairedDevice btPairedDevice) {
                textView.setText(btPairedDevice.getDeviceName());
                favoriteImageView.setImageResource(R.drawable.btn_device_list_favorite_off);
                textView.setSelected(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        jumpToEditDeviceFragment(btPairedDevice);
                    }
                });
                favoriteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon turns on at once; setDeviceFavorite then re-renders and this
                        // device moves to the header. getAdapterPosition equals the device's index
                        // in list because the adapter indexes that List directly.
                        favoriteImageView.setImageResource(R.drawable.btn_device_list_favorite_on);
                        setDeviceFavorite(getAdapterPosition(),btPairedDevice);
                    }
                });
            }
        }

    }

}
