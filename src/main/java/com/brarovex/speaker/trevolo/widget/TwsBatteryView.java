/*
 * Renders one side of a TWS pair from a battery, a name, a side index and a connection flag that
 * the caller passes in. updateBatteryUI picks the side icon and shows a disconnected overlay whose
 * reconnect action logs an event and opens the TWS scanning screen. It also draws the level as a
 * tinted clip fill. The one- and two-argument constructors delegate to the three-argument one, so
 * init runs once per instance.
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
import androidx.navigation.Navigation;

import com.brarovex.speaker.ble.bean.Battery;
import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.util.MatomoUtil;

public class TwsBatteryView extends ConstraintLayout {
    private TextView deviceNameTextView;
    private TextView batteryTextView;
    private ConstraintLayout constraintLayout;
    private ImageView batteryImageView;
    private ImageView twsBatteryDirectionImageView;
    private View twsDisconnectionView;

    public TwsBatteryView(Context context) {
        this(context, null);
    }

    public TwsBatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TwsBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.fragment_tws_battery, this, true); // 加载布局文件
        findElements(view);
    }

    private void findElements(View view){
        deviceNameTextView = view.findViewById(R.id.tx_name);
        batteryTextView = view.findViewById(R.id.tx_battery_number);
        constraintLayout = view.findViewById(R.id.ll_battery);
        batteryImageView = view.findViewById(R.id.iv_battery);
        twsBatteryDirectionImageView = view.findViewById(R.id.iv_battery_direction);
        twsDisconnectionView = view.findViewById(R.id.ly_tws_disconnected);
        view.findViewById(R.id.tx_reconnect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MatomoUtil.sendData("tws_reconnect_home", "setting");
                // The navigate listener is built and invoked directly with the clicked view, so
                // the analytics call runs before navigation.
                Navigation.createNavigateOnClickListener(R.id.action_global_twsScanningFragment).onClick(v);
            }
        });
    }

    public void updateBatteryUI(Battery battery , String deviceName ,int position,boolean isConnected){
        int iv_battery_id;
        int iv_battery_position_id;
        // Position 0 selects the left drawable, and any other value selects the right one, not
        // only 1. Both image views receive the same drawable.
        if(position == 0){
            iv_battery_id = R.drawable.ic_icon_home_icon_home_battery_l;
            iv_battery_position_id = R.drawable.ic_icon_home_icon_home_battery_l;
        }else {
            iv_battery_id = R.drawable.ic_icon_home_icon_home_battery_r;
            iv_battery_position_id = R.drawable.ic_icon_home_icon_home_battery_r;
        }
        batteryImageView.setImageResource(iv_battery_id);
        twsBatteryDirectionImageView.setImageResource(iv_battery_position_id);
        // INVISIBLE keeps the overlay's space reserved while the side is connected.
        twsDisconnectionView.setVisibility(isConnected ? INVISIBLE:VISIBLE );
        String name = "treVolo " + deviceName ;
        deviceNameTextView.setText(name);
        batteryTextView.setText(String.valueOf(battery.getLevel()));
        if(battery.getLevel() == 100){
            constraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tws_battery_hundred_drawable, null));
            return ;
        }
        if(battery.getLevel() < 100){
            constraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.tws_battery_clip, null));
        }
        // mutate() gives this drawable its own state, so tint and level set here do not change
        // other views that loaded the same clip resource. The level maps a percent onto
        // ClipDrawable's 0 to 10000 range: 80 becomes 8000 with a sea-blue fill, and 15 becomes
        // 1500 with a red fill.
        ClipDrawable clip = (ClipDrawable) constraintLayout.getBackground().mutate();
        int color = battery.getLevel() <= 20  ? R.color.color_red : R.color.color_sea_blue;
        clip.setTint(getResources().getColor(color, null));
        clip.setLevel(battery.getLevel()*100);
        // Reached only below 100; at 100 the method returns earlier and the name color stays as it
        // was.
        deviceNameTextView.setTextColor(getResources().getColor(R.color.color_dark_blue,null));
    }

}
