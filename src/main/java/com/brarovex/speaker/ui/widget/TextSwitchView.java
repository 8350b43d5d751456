/*
 * TextSwitcher that builds its two TextView children through makeView and switches text with an
 * up-in/up-out animation pair. defaultText and upDateText switch with whatever animations are
 * already set, and the downUpdateText overloads load and install the pair before switching.
 */
package com.brarovex.speaker.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brarovex.speaker.ui.R;

public class TextSwitchView extends TextSwitcher implements ViewSwitcher.ViewFactory{

    private Context context;

    public TextSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TextSwitchView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // The factory must be set before any setText, since TextSwitcher asks it for the child
        // views.
        setFactory(this);
    }

    public void defaultText(String string){
        // Until a downUpdateText call installs animations, this switches with none; afterwards it
        // reuses them.
        setText(string);
    }

    public void upDateText(String string) {
        setText(string);
    }

    public void downUpdateText(SpannableStringBuilder string) {
        // Both animations are loaded fresh on each call.
        Animation in = AnimationUtils.loadAnimation(context, R.anim.upin_animation);
        Animation out = AnimationUtils.loadAnimation(context, R.anim.upout_animation);
        setInAnimation(in);
        setOutAnimation(out);
        setText(""); // 首先清空TextSwitcher
        // Each setText switches to the other child, so the empty text and the new text arrive as
        // two switches in a row.
        setText(string);
    }

    public void downUpdateText(String string) {
        Animation in = AnimationUtils.loadAnimation(context, R.anim.upin_animation);
        Animation out = AnimationUtils.loadAnimation(context, R.anim.upout_animation);
        setInAnimation(in);
        setOutAnimation(out);
        setText(string);
    }

    @Override
    public View makeView() {
        final TextView textView = new TextView(context);
        // Pixels match getDimension, so the size is not scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.sp_smart_volume_result_size_title_number));
        textView.setTextColor(Color.parseColor("#52b7f2"));
        return textView;
    }
}
