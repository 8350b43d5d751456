/*
 * Draws a square grid of light-gray lines sized from the display metrics rather than the view's
 * bounds. Screens 600dp wide or more get seven columns, others four, and rows use the same spacing
 * so cells are square.
 */
package com.brarovex.speaker.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brarovex.speaker.ui.R;

public class BackgroundView extends View {
    private Paint mPaint;

    public BackgroundView(Context context) {
        super(context);
        initPaint();
    }

    public BackgroundView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaint();
    }

    public BackgroundView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initPaint();
    }

    /**
     * One paint serves every line; the stroke width is a dimension resource in pixels.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(this.getResources().getColor(R.color.color_light_gray, null));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(this.getResources().getDimensionPixelSize(R.dimen.dp_0_5));
    }

    private float getWindowWidth(){
        return this.getResources().getDisplayMetrics().widthPixels;
    }

    private float getWindowHeight(){
        return this.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getWindowHeight(), width = getWindowWidth();
        int widthDp = px2dip(getContext(),width);
        Log.d("background", "onDraw: widthDp"+widthDp);
        float interval;
        int splits;

        // Example: 1080 px at density 3 gives 360dp, so interval is 1080 / 4 = 270.
        if(widthDp >= 600){
            interval = width / 7;
            splits = 6;
        }else{
            interval = width / 4;
            splits = 3;
        }

        // Lines sit only at inner column boundaries, never at x = 0 or x = width: 270, 540 and 810
        // in the example.
        for (int i = 1; i <= splits; i++) {
            float x = i * interval;
            canvas.drawLine(x, 0, x, height, mPaint);
        }

        // Rounds up so the bottom is covered: height 1920 / 270 ≈ 7.1 gives 8 lines, the last at y
        // = 2160.
        int numberRows = (int) Math.ceil(height/interval);
        for (int i = 1; i <= numberRows; i++) {
            float y = i * interval;
            canvas.drawLine(0, y, width, y, mPaint);
        }
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive input: 100 px at density
        // 2.625 is 38.1, giving 38.
        return (int) (pxValue / scale + 0.5f);
    }
}
