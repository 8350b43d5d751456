/*
 * Lists nearby speakers in a RecyclerView and reports a tap on an item's connect button to an
 * OnItemClickListener. The size of each speaker's group chooses its row. getItemViewType returns
 * that size, and onCreateViewHolder inflates a single-device row for 1 and a paired row for 2.
 * onBindViewHolder then dispatches on the holder class. The adapter holds the list and the
 * listener by reference, and setSpeakers only swaps the list, so callers refresh the view
 * themselves.
 */
package com.brarovex.speaker.trevolo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.models.BLESpeaker;

import java.util.ArrayList;
import java.util.List;

public class TwsDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        Button button;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.tx_device_name);
            button = itemView.findViewById(R.id.bt_connect);

        }

        /**
         * Shows the name with the fixed "treVolo " prefix. The click handler captures the speaker
         * from this bind, so a recycled row reports the speaker it now shows.
         */
        public void bindUI(final BLESpeaker bleSpeaker) {
            String name = "treVolo " + bleSpeaker.getName();
            textView.setText(name);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.connectDevice(bleSpeaker);
                }
            });

        }


    }

    public class MoreDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView twsName1;
        TextView twsName2;
        Button button;

        public MoreDeviceViewHolder(View itemView) {
            super(itemView);

            twsName1 = itemView.findViewById(R.id.tx_tws_name_1);
            twsName2 = itemView.findViewById(R.id.tx_tws_name_2);
            button = itemView.findViewById(R.id.bt_connect);

        }

        /**
         * A holder of this type is only created for view type 2, so the group list here has two
         * entries.
         */
        public void bindUI(final BLESpeaker bleSpeaker) {
            List<BLESpeaker> bleSpeakerList = bleSpeaker.getGroupInfo();

            // The speaker with group status 1 is shown first
            if (bleSpeakerList.get(0).getGroupStatus() == 1) {
                twsName1.setText("treVolo " + bleSpeakerList.get(0).getName());
                twsName2.setText("treVolo " + bleSpeakerList.get(1).getName());
            } else {
                twsName1.setText("treVolo " + bleSpeakerList.get(1).getName());
                twsName2.setText("treVolo " + bleSpeakerList.get(0).getName());
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group speaker itself is passed to the listener, not either of its
                    // members.
                    onItemClickListener.connectDevice(bleSpeaker);
                }
            });

        }

    }



    public TwsDevicesAdapter() {

    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list appear once the
     * RecyclerView is told to refresh.
     */
    public TwsDevicesAdapter(List<BLESpeaker> bleSpeakerList, OnItemClickListener listener) {
        onItemClickListener = listener;
        mSpeakers = bleSpeakerList;
    }

    /**
     * Starts empty, so an adapter built with the no-argument constructor reports zero items
     * instead of failing on a null list.
     */
    private List<BLESpeaker> mSpeakers = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void connectDevice(BLESpeaker bleSpeaker);
    }

    /**
     * Only replaces the list reference; no notify call is made here.
     */
    public void setSpeakers(List<BLESpeaker> speakers) {
        this.mSpeakers = speakers;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 1 gives the single-device layout and type 2 the paired layout. Any other group
        // size falls through to the single-device layout below.
        switch (viewType) {
            case 1:
                return new TwsDevicesAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_devices_item, parent, false));
            case 2:
                return new TwsDevicesAdapter.MoreDeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tws_devices_item, parent, false));
        }


        return new TwsDevicesAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_devices_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Binding dispatches on the holder's class, which matches the layout chosen in
        // onCreateViewHolder.
        if (holder instanceof ViewHolder) {
            ((ViewHolder)holder).bindUI(mSpeakers.get(position));
        }

        if (holder instanceof MoreDeviceViewHolder) {
            ((MoreDeviceViewHolder)holder).bindUI(mSpeakers.get(position));
        }


    }



    // The view type is the number of speakers in the device's group
    @Override
    public int getItemViewType(int position) {
        // For example, a speaker whose getGroupInfo holds two entries gets type 2 and the paired
        // row.
        return mSpeakers.get(position).getGroupInfo().size();
    }

    @Override
    public int getItemCount() {
        return mSpeakers.size();
    }
}
