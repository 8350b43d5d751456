/*
 * Shows privacy terms in a scrolling custom layout inside a dialog that can only be closed through
 * its confirm and cancel buttons. onCreateDialog makes the dialog non-cancelable with a
 * transparent window. onCreateView wires the buttons and enables confirm once the text has been
 * scrolled to its end. onStart then sizes the window from the smallest screen side in dp, which
 * getScreenDimen computes. Each button dismisses the dialog and then calls the matching listener
 * method.
 */
package com.brarovex.speaker.trevolo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brarovex.speaker.trevolo.R;
import com.blankj.utilcode.utils.ScreenUtils;

import java.util.Objects;

public class PrivacySettingDialog extends DialogFragment {
    private static final String TAG = PrivacySettingDialog.class.getSimpleName();
    private NoticeDialogListener noticeDialogListener;

    /** For the system's recreation of a shown dialog; without a listener onCreateDialog closes it. */
    public PrivacySettingDialog() {
    }

    public PrivacySettingDialog(NoticeDialogListener noticeDialogListener) {
        this.noticeDialogListener = noticeDialogListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog!=null){
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // A smallest side of at least 768dp lets the dialog wrap its content. Smaller screens
            // get a fixed 65% of the height. For example, 1080x1920 px at density 2.625 gives a
            // smallest side of about 411dp, so the height becomes 1920*0.65 = 1248 px.
            if(getScreenDimen() >= 768){
                height=ViewGroup.LayoutParams.WRAP_CONTENT;
            }else {
                height=(int) (getResources().getDisplayMetrics().heightPixels*0.65);
            }

            // The width is always 75% of the screen width, for example 1080*0.75 = 810 px.
            int width =(int)(getResources().getDisplayMetrics().widthPixels*0.75);
            dialog.getWindow().setLayout(width,height);
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setCancelable(false);
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_dialog_privacy_setting, container, false);
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        Button cancel = view.findViewById(R.id.btn_cancel);
        Button confirm = view.findViewById(R.id.btn_confirm);

        // The starting button state depends only on the ScrollView's fillViewport setting, not on
        // how tall the text actually is.
        if(scrollView.isFillViewport()){
            confirm.setEnabled(true);
            cancel.setEnabled(true);
        }else{
            confirm.setEnabled(false);
            cancel.setEnabled(false);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the listener runs after the dialog has started closing.
                dismiss();
                noticeDialogListener.onDialogPositiveClick();
                Log.d(TAG, "onClick: 点击了");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                noticeDialogListener.onDialogNegativeClick();
            }
        });



        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The end is reached when the content's bottom edge is no lower than the visible
                // height plus the scroll offset. For example, a child bottom of 2000, a height of
                // 800 and a scrollY of 1200 gives 2000 <= 2000, so confirm becomes enabled.
                if (scrollView.getChildAt(0).getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                    //触底了
                    confirm.setEnabled(true);
                    Log.d(TAG, "onScrollChanged: 触底");
                }
            }
        });

        return view;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (noticeDialogListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        // The transparent window background lets the layout's own background and shape show
        // through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public interface NoticeDialogListener {
        public void onDialogPositiveClick();

        public void onDialogNegativeClick();
    }

    /**
     * Returns the shorter screen side in dp, truncated to an int. The DisplayMetrics object
     * supplies only the density, while the pixel sizes come from ScreenUtils.
     */
    public int getScreenDimen(){
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = ScreenUtils.getScreenHeight(getContext());
        int widthPixels = ScreenUtils.getScreenWidth(getContext());
        int dimen;
        //因为不知道是横屏还是竖屏，所以大小以最小的为准
        float density = dm.density;
        //根据像素和密度计算出相对于设备的高和宽
        float heightDp = heightPixels / density;
        float widthDp = widthPixels / density;

        // For example, 1080x1920 px at density 2.625 gives 411.4 by 731.4 dp, so the method
        // returns 411.
        if(widthDp < heightDp){
            dimen = (int) widthDp;
        }else{
            dimen = (int) heightDp;
        }
        return dimen;
    }
}
