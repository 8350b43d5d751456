/*
 * Supplies a RecyclerView with three hearing-test instruction pages. Each page pairs a looping
 * Lottie animation from raw resources with a caption string resource. onCreateViewHolder inflates
 * the shared item layout, and ViewHolder caches its views. onBindViewHolder then picks the
 * animation and caption by position. The item count comes from the caption array, so the animation
 * and caption arrays must stay the same length and in matching order.
 */
package com.brarovex.speaker.trevolo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.brarovex.speaker.trevolo.R;

public class HearingInstructAnimationAdapter extends RecyclerView.Adapter<HearingInstructAnimationAdapter.ViewHolder> {

    /**
     * Looks up the caption and the three Lottie views once, when the holder is created, so each
     * bind can reuse them without searching the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        LottieAnimationView bgLottieAnimationView;
        LottieAnimationView midLottieAnimationView;
        LottieAnimationView lottieAnimationView;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.tx_animation_description);
            bgLottieAnimationView = itemView.findViewById(R.id.animation_item_bg_view);
            lottieAnimationView = itemView.findViewById(R.id.animation_item_view);
            midLottieAnimationView = itemView.findViewById(R.id.animation_item_mid_view);
        }
    }

    private int screenDimen = 360;

    public HearingInstructAnimationAdapter(int screenDimen) {
    }

    /**
     * Entries are indexed by page position, so entry 0 plays on page 0, entry 1 on page 1 and
     * entry 2 on page 2.
     */
    private final  int[]  animationAssets = new int[] {
            R.raw.hearingtest_detectsuccess_step1,
            R.raw.hearingtest_detectsuccess_step2,
            R.raw.hearingtest_detectsuccess_step3,
    };

    private final int[]  animationDescription = new int[] {
            R.string.hearingTestInstructTitle1,
            R.string.hearingTestInstructTitle2,
            R.string.hearingTestInstructTitle3,
    };

    /**
     * The binder reads animations through this field, which refers to the same array object as
     * animationAssets.
     */
    private int[] tempAnimationAssets = animationAssets;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.hearing_test_animation_item, parent, false);
        return new HearingInstructAnimationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Positions run from 0 to 2 because getItemCount returns 3. Each case loads the matching
        // animation and makes it loop without end.
        switch (position) {
            case 0:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[0]);
                holder.lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
                break;
            case 1:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[1]);
                holder.lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
                break;
            case 2:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[2]);
                holder.lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
                break;
        }
        // The caption is set after the switch, so every page gets its text whichever case ran.
        holder.textView.setText(animationDescription[position]);
    }

    @Override
    public int getItemCount() {
        // Three captions give three pages, one for each case of the switch in onBindViewHolder.
        return animationDescription.length;
    }
}
