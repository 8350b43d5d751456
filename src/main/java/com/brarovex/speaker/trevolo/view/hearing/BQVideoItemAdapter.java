/*
 * Shows BQItem rows in a RecyclerView with the same bqlist_item row layout as BQItemAdapter, but
 * without logging. Rows arrive through updateList, and onBindViewHolder passes each position's
 * item to ViewHolder.bindUI. bindUI sends image clicks to changeBQItem and checkbox clicks to
 * useBQItem on the listener given at construction.
 */
package com.brarovex.speaker.trevolo.view.hearing;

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

public class BQVideoItemAdapter extends RecyclerView.Adapter<BQVideoItemAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;
    private List<BQItem> list = new ArrayList<>();

    public BQVideoItemAdapter(final OnItemClickListener clickListener) {
        this.onItemClickListener = clickListener;
    }

    /**
     * Clears and then refills the adapter's own list, so the caller's list is copied and later
     * changes to it need another call; every row is then redrawn.
     */
    public void updateList(List<BQItem> bqItems) {
        list.clear();
        list.addAll(bqItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BQVideoItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.bqlist_item, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull BQVideoItemAdapter.ViewHolder holder, int position) {
        // position indexes the list directly, so it is valid only while getItemCount reports this
        // list's size.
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


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tx_bqName);
            imageView = itemView.findViewById(R.id.iv_next);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        /**
         * The checkbox shows isApply at bind time; a tap toggles the box on screen but only calls
         * useBQItem, so changing the item is left to the listener.
         */
        public void bindUI(BQItem bqItem) {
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
    }

    public interface OnItemClickListener {
        void changeBQItem(BQItem value);

        void useBQItem(BQItem value);
    }
}
