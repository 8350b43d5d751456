/*
 * Compound view that inflates the step-indicator layout into itself and shows hearing-test
 * progress across six step icons; setPlayingStep takes a 1-based step number.
 */
package com.brarovex.speaker.trevolo.view.hearing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brarovex.speaker.trevolo.R;

public class HearingTestStepView extends ConstraintLayout {
    /**
     * Icon ids in step order; index i shows step i + 1.
     */
    private int images[]={R.id.iv_step1,R.id.iv_step2,R.id.iv_step3,R.id.iv_step4,R.id.iv_step5,R.id.iv_step6};
    public HearingTestStepView(@NonNull Context context) {
        super(context);
        init();

    }
    public HearingTestStepView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public HearingTestStepView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_hearing_test_step, this, true);
    }
    /**
     * Example: step 3 gives maxIndex 2, so icons 0 and 1 show done, icon 2 shows current, and
     * icons 3 to 5 keep their existing image. Values above 6 mark all icons done, and 0 or less
     * changes nothing.
     */
    public void setPlayingStep(int playingStep){
        int maxIndex = playingStep-1;

        for (int i = 0; i < images.length; i++) {
           ImageView imageView = findViewById(images[i]);
           if (i<maxIndex){
               imageView.setImageResource(R.drawable.ic_icon_hearing_status_done);
           }
           if (i==maxIndex){
               imageView.setImageResource(R.drawable.ic_icon_hearing_status_current);
           }
        }
    }
}
