/*
 * Shows the name of the device linked to the speaker, or a disconnected prompt that navigates to
 * the please-connect-device screen when tapped. The layout is inflated once, and
 * updateLinkedDeviceUI switches between the two states from the Speaker model. It also chooses the
 * card background from the TWS flag.
 */
package com.brarovex.speaker.trevolo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.navigation.Navigation;

import com.brarovex.speaker.trevolo.R;
import com.brarovex.speaker.trevolo.bean.Speaker;

public class LinkStatusView extends ConstraintLayout {
    private TextView mLinkedDeviceNameTextView;
    private TextView connectDescription;
    private TextView  hasConnect;
    private ImageView deviceStatusImage;
    private LinearLayout linearLayout;

    public LinkStatusView(Context context) {
        super(context);
        init();
    }

    public LinkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.fragment_link_status, this, true); // 加载布局文件
        findElements(view);
    }

    private void findElements(View view){
        connectDescription = view.findViewById(R.id.tx_disconnect);
        hasConnect = view.findViewById(R.id.tx_has_connect);
        mLinkedDeviceNameTextView = view.findViewById(R.id.tx_my_device_name);
        deviceStatusImage = view.findViewById(R.id.iv_device);
        linearLayout = view.findViewById(R.id.ly_link_status);
        // The listener is attached once here. It only matters while the description is visible,
        // which happens only in the disconnected state.
        connectDescription.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_global_pleaseConnectDeviceFragment));
    }


    public void updateLinkedDeviceUI(Speaker mSpeaker,boolean isTwsMode){
        if(isTwsMode){
            linearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.shape_rectangle_full, null));
        }else{
            linearLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.shape_rectangle_connect_bottom_left, null));
        }
        // The connected state needs all three conditions: a non-null name, a non-empty name and a
        // connected link status. A stored name is ignored once the link reports disconnected.
        if(mSpeaker.getLinkedDeviceName() != null && !mSpeaker.getLinkedDeviceName().equals("") && mSpeaker.getLinkStatus().isConnect()){
            mLinkedDeviceNameTextView.setText(mSpeaker.getLinkedDeviceName());
            connectDescription.setVisibility(GONE);
            deviceStatusImage.setImageResource(R.drawable.icon_home_link_a2dp);
            hasConnect.setVisibility(VISIBLE);
        }else {
            connectDescription.setVisibility(VISIBLE);
            hasConnect.setVisibility(GONE);
            mLinkedDeviceNameTextView.setText(R.string.string_a2dp_state_disconnect);
            deviceStatusImage.setImageResource(R.drawable.icon_home_device);
            // OR-ing the underline flag is idempotent, so repeated disconnected updates leave the
            // paint flags the same. The connected branch never clears the flag; it hides the text
            // instead.
            connectDescription.setPaintFlags(connectDescription.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        }
    }
}
