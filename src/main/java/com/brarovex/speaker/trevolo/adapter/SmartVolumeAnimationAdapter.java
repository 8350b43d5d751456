/*
 * Drives a three-page smart-volume guide in a RecyclerView, with one to three Lottie animation
 * layers over a caption on each page. The constructor uses the screenDimen value to choose between
 * two animation sets once. onBindViewHolder reads that choice through tempAnimationAssets. The
 * pages use different layers: page 0 has a foreground and a looping background, page 1 only a
 * foreground, and page 2 a foreground, a looping middle and a background.
 */
package com.brarovex.speaker.trevolo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.brarovex.speaker.trevolo.R;

public class SmartVolumeAnimationAdapter extends RecyclerView.Adapter<SmartVolumeAnimationAdapter.ViewHolder> {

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

    /**
     * The six entries are laid out by layer, not by page. Indices 0 and 1 serve page 0, index 2
     * serves page 1, and indices 3 to 5 serve page 2.
     */
    private final  int[]  animationAssets = new int[] {
            R.raw.instruct_1_trevolo,
            R.raw.instruct_1_bg,
            R.raw.instruct_2,
            R.raw.instruct_3_front,
            R.raw.instruct_3_mid,
            R.raw.instruct_3_back,
    };

    /**
     * Must keep the same six-slot order as animationAssets, because the binder indexes whichever
     * set was chosen with the same fixed numbers.
     */
    private final  int[]  animationAssetsIpad = new int[] {
            R.raw.instruct_1_trevolo_ipad,
            R.raw.instruct_1_bg_ipad,
            R.raw.instruct_2_ipad,
            R.raw.instruct_3_front_ipad,
            R.raw.instruct_3_mid_ipad,
            R.raw.instruct_3_back_ipad,
    };

    private final int[]  animationDescription = new int[] {
            R.string.smart_volume_guide_detect_one,
            R.string.smart_volume_guide_detect_two,
            R.string.smart_volume_guide_detect_three,
    };

    /**
     * Set only in the constructor and read on every bind. It refers to one of the two arrays
     * above.
     */
    private int[] tempAnimationAssets;

    /**
     * For example, 720 selects the tablet set and 360 the phone set. The value 600 itself also
     * counts as tablet.
     */
    public SmartVolumeAnimationAdapter(int screenDimen) {
        this.screenDimen = screenDimen;
        // Tablet-sized screens use the larger animation set
        if (screenDimen >= 600) {
            Log.d("TAG", "SmartVolumeAnimationAdapter: "+ this.screenDimen);
            tempAnimationAssets = animationAssetsIpad;
        } else {
            tempAnimationAssets = animationAssets;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.smart_volume_animation_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Page 0 loops only its background and page 2 only its middle layer. The other animations
        // get no repeat count here.
        switch (position) {
            case 0:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[0]);
                holder.bgLottieAnimationView.setAnimation(tempAnimationAssets[1]);
                holder.bgLottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
                break;
            case 1:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[2]);
                break;
            case 2:
                holder.lottieAnimationView.setAnimation(tempAnimationAssets[3]);

                holder.midLottieAnimationView.setAnimation(tempAnimationAssets[4]);
                holder.midLottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);

                holder.bgLottieAnimationView.setAnimation(tempAnimationAssets[5]);
                break;
        }
        // The caption index equals the position, so the page order follows animationDescription.
        holder.textView.setText(animationDescription[position]);
    }

    @Override
    public int getItemCount() {
        // Three captions give three pages, matching the three cases of the switch.
        return animationDescription.length;
    }
}
