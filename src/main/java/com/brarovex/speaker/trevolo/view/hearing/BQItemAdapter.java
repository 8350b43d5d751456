/*
 * Shows BQItem rows in a RecyclerView, each with a name, an arrow image and a checkbox. The host
 * passes an OnItemClickListener at construction and supplies rows through updateList. Each
 * ViewHolder's bindUI connects the row's image and checkbox clicks to that listener, passing the
 * row's item, and logs the item it binds.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.dao.BQItem;

import java.util.ArrayList;
import java.util.List;

public class BQItemAdapter extends RecyclerView.Adapter<BQItemAdapter.ViewHolder> {
    private static final String TAG = BQItemAdapter.class.getSimpleName();
    private OnItemClickListener onItemClickListener;
    /**
     * The adapter owns this list, and updateList copies into it, so edits to the caller's list
     * show only after the next update.
     */
    private List<BQItem> list = new ArrayList<>();

    public BQItemAdapter(final OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }

    /**
     * Clearing before addAll stops old items from staying, and notifyDataSetChanged redraws every
     * row; an empty argument leaves no rows.
     */
    public void updateList(List<BQItem> bqItems) {
        list.clear();
        list.addAll(bqItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BQItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.bqlist_item, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull BQItemAdapter.ViewHolder holder, int position) {
        holder.bindUI(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        CheckBox checkBox;

        private boolean isCanClick = true;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tx_bqName);
            imageView = itemView.findViewById(R.id.iv_next);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        /**
         * Listeners are set again on each bind, so a recycled holder reports the item it now
         * shows, not an earlier one. setChecked runs before the click listener is replaced and
         * does not fire it, since OnClickListener reacts only to clicks.
         */
        public void bindUI(BQItem bqItem) {
            Log.d(TAG, "bindUI: " + bqItem);
            textView.setText(bqItem.getName());
            checkBox.setChecked(bqItem.isApply());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.changeBQItem(bqItem);
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.useBQItem(bqItem);
                }
            });
        }

        Handler handler = new Handler();
        /**
         * When run, turns the checkbox back on and sets isCanClick to true.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkBox.setEnabled(true);
                isCanClick = true;
            }
        };
    }

    public interface OnItemClickListener {
        void changeBQItem(BQItem value);

        void useBQItem(BQItem value);
    }
}
