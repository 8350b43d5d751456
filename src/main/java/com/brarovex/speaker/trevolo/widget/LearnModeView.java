/*
 * Displays the current learn mode, or sleep mode, as a card built from a Speaker model. The layout
 * is inflated once; updateLearnModeUI then picks the card's background shape from the TWS flag,
 * checks the MCU firmware version and sleep status, and fills in the icon, title and description.
 * Because the same views are reused, the sleep branch and the learn-mode branch each set the
 * margin, icon and title visibility that the other branch changes.
 */
package com.brarovex.speaker.trevolo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.brarovex.speaker.ble.bean.LearnMode;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.bean.Speaker;
import com.brarovex.speaker.ble.util.CodeConvertUtils;
import com.brarovex.speaker.trevolo.util.SizeUtils;

public class LearnModeView extends ConstraintLayout {
    private TextView modeDescription;
    private ImageView modeImageView;
    private TextView modeItemNameTextView;
    private LinearLayout linearLayout;

    private static final int[] learnModeTitle = new int[]{
            R.string.home_text_learn_mode_music,
            R.string.home_text_learn_mode_video,
            R.string.home_text_learn_mode_live };

    private static final int[] learnModeDescription = new int[]{
            R.string.home_text_describe_learn_mode_music,
            R.string.home_text_describe_learn_mode_video,
            R.string.home_text_describe_learn_mode_live,
            R.string.home_text_describe_sleep_mode };


    public LearnModeView(Context context){
        super(context);
        init();
    }

    public LearnModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LearnModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.fragment_learn_mode, this, true); // 加载布局文件
        findElements(view);
    }

    private void findElements(View view){
        modeImageView = view.findViewById(R.id.iv_mode_icon);
        modeItemNameTextView = view.findViewById(R.id.tx_mode_item_name);
        modeDescription = view.findViewById(R.id.tx_mode_description);
        linearLayout = view.findViewById(R.id.ly_learn_mode_view);
    }

    /**
     * In TWS mode the card uses the full rectangle shape; otherwise it uses the connect_top_left
     * shape.
     */
    public void updateLearnModeUI(Speaker mSpeaker,boolean isTwsMode ){
        if(isTwsMode){
            linearLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_rectangle_full, null));
        }else{
            linearLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_rectangle_connect_top_left, null));
        }
        LearnMode learnMode = mSpeaker.getLearnMode();
        // The generic title is set first. It stays for any mode code outside 0 to 2, which the
        // switch below skips, and in that case the previous description also stays.
        modeItemNameTextView.setText(R.string.home_text_learn_mode);
        // The same LayoutParams object is edited and reapplied, so the top margin changes in
        // place: 16 dp in sleep mode and 20 dp otherwise.
        LinearLayout.LayoutParams descriptionParams =  (LinearLayout.LayoutParams) modeDescription.getLayoutParams();
        // sleep mode is only supported from MCU firmware 1.0.7.0
        if(CodeConvertUtils.getVersionCode(mSpeaker.getTreDeviceInfo().getMCUFWVersion())
                >= CodeConvertUtils.getVersionCode("1.0.7.0")) {
            // Status 1 means sleep mode is on. The method returns after hiding the title, so the
            // mode switch is never reached.
            if(mSpeaker.getSleepModeStatus().getStatus()==1) {
                modeImageView.setImageResource(R.drawable.ic_icon_home_sleepmode_on);
                modeDescription.setText(R.string.home_text_describe_sleep_mode);
                descriptionParams.topMargin = SizeUtils.dip2px(this.getContext(),16);
                modeDescription.setLayoutParams(descriptionParams);
                modeItemNameTextView.setVisibility(View.GONE);
                return ;
            }
        }
        // Restores what the sleep branch changed; without this, a view that last showed sleep mode
        // would keep its hidden title and 16 dp margin.
        descriptionParams.topMargin = SizeUtils.dip2px(this.getContext(),20);
        modeDescription.setLayoutParams(descriptionParams);
        modeImageView.setImageResource(R.drawable.ic_icon_home_learnmode_on);
        modeItemNameTextView.setVisibility(View.VISIBLE);
        // Each case sets both the title and the description, for mode code 0 music, 1 video and 2
        // live.
        switch (learnMode.getModeCode()){
            case 0:
                modeDescription.setText(R.string.home_text_describe_learn_mode_music);
                modeItemNameTextView.setText(R.string.home_text_learn_mode_music);
                break;
            case 1:
                modeDescription.setText(R.string.home_text_describe_learn_mode_video);
                modeItemNameTextView.setText(R.string.home_text_learn_mode_video);
                break;
            case 2:
                modeDescription.setText(R.string.home_text_describe_learn_mode_live);
                modeItemNameTextView.setText(R.string.home_text_learn_mode_live);
                break;
        }
    }

}
