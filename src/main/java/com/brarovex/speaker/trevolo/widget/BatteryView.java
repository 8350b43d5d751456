/*
 * Renders one speaker's battery card from a Speaker model: it inflates its layout once at
 * construction, caches the child views, and on each updateBatteryUI call rewrites the name,
 * percentage, icon, low-battery label and a fill background. The card is reused across calls, so
 * each branch resets the colors, images and visibility that the other branch may have set.
 */
package com.brarovex.speaker.trevolo.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.bean.Speaker;

public class BatteryView  extends ConstraintLayout {
    private TextView deviceNameTextView;
    private TextView batteryTextView;
    private ConstraintLayout constraintLayout;
    private ImageView batteryImageView;
    private TextView batteryLowTextView ;

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor funnels here, so the layout is attached as this view's child once per
     * instance; findElements must run after inflation because it looks the children up in that
     * tree.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.fragment_battery, this, true); // 加载布局文件
        findElements(view);
    }

    private void findElements(View view){
        deviceNameTextView = view.findViewById(R.id.tx_name);
        batteryTextView = view.findViewById(R.id.tx_battery_number);
        constraintLayout = view.findViewById(R.id.ll_battery);
        batteryImageView = view.findViewById(R.id.iv_battery);
        batteryLowTextView = view.findViewById(R.id.tx_battery_low);
    }

    /**
     * Returns without changes when the speaker has no battery yet, so the last shown values stay.
     * The level is a percent with 20 as the low threshold: 20 turns the name red and shows the low
     * label, while 21 uses dark blue and hides it.
     */
    public void updateBatteryUI(Speaker mSpeaker){
        Battery battery = mSpeaker.getBattery();
        if(battery == null){
            return ;
        }
        String deviceName = "treVolo " + mSpeaker.getTwsMasterBluetoothDeviceName() ;
        deviceNameTextView.setText(deviceName);
        batteryTextView.setText(String.valueOf(battery.getLevel()));
        if(battery.getLevel() <= 20){  //change ui when battery is at or below 20
            deviceNameTextView.setTextColor(getResources().getColor(R.color.color_red,null));
            batteryImageView.setImageResource(R.drawable.icon_home_battery_low);
            batteryLowTextView.setVisibility(VISIBLE);
        }else{
            deviceNameTextView.setTextColor(getResources().getColor(R.color.color_dark_blue,null));
            batteryImageView.setImageResource(R.drawable.icon_home_battery);
            batteryLowTextView.setVisibility(GONE);
        }
        // A full battery uses a separate solid drawable and returns early.
        if(battery.getLevel() == 100){
            constraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_hundred_drawable, null));
            return ;
        }
        if(battery.getLevel() < 100){
            constraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.battery_clip, null));
        }
        // Below 100 the background was just replaced by the clip drawable, so the cast holds.
        // ClipDrawable levels run from 0 to 10000, hence the factor of 100: a level of 45 becomes
        // 4500 and reveals 45 percent of the fill.
        ClipDrawable clip = (ClipDrawable) constraintLayout.getBackground();
        int color = battery.getLevel() <= 20  ? R.color.color_red : R.color.color_sea_blue;
        clip.setTint(getResources().getColor(color, null));
        clip.setLevel(battery.getLevel()*100);
    }


}
