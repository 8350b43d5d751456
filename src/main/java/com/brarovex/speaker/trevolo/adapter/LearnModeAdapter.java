/*
 * Lists three learning modes in a RecyclerView, with a title and a description on each item. Both
 * texts are string resources taken by position from two parallel arrays. onCreateViewHolder
 * inflates the item layout, and the holder caches its two text views for onBindViewHolder to fill.
 */
package com.brarovex.speaker.trevolo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.speaker.trevolo.R;

public class LearnModeAdapter extends RecyclerView.Adapter<LearnModeAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView modeDescription;
        private TextView modeItemNameTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            modeItemNameTextView = itemView.findViewById(R.id.tx_mode_item_name);
            modeDescription = itemView.findViewById(R.id.tx_mode_description);

        }
    }

    /**
     * This array and learnModeTitle are parallel: index i of each belongs to the same mode, so
     * they must be reordered or extended together.
     */
    private static final int[] learnModeDescription = new int[] {
        R.string.home_text_describe_learn_mode_music,
        R.string.home_text_describe_learn_mode_video,
        R.string.home_text_describe_learn_mode_live
    };

    private static final int[] learnModeTitle = new int[] {
            R.string.home_text_learn_mode_music,
            R.string.home_text_learn_mode_video,
            R.string.home_text_learn_mode_live
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.learn_mode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.modeDescription.setText(learnModeDescription[position]);
        holder.modeItemNameTextView.setText(learnModeTitle[position]);
    }

    @Override
    public int getItemCount() {
        // The count comes from the description array, so a title array shorter than it would throw
        // ArrayIndexOutOfBoundsException when the last positions are bound.
        return learnModeDescription.length;
    }
}
