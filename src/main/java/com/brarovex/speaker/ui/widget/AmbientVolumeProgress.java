/*
 * Draws a horizontal bar split into equal coloured bands, one per entry in colors, clipped to a
 * rounded gray background and separated by white gaps. The band at index level keeps the alpha of
 * its colour resource, and every other band is drawn with progressAlpha.
 * animationAmbientVolumeProgress drives progressAlpha from 255 down to 0 through setProgressAlpha,
 * so only the chosen band stays visible.
 */
package com.brarovex.speaker.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.brarovex.speaker.ui.R;

public class AmbientVolumeProgress extends View {
    private static final float mRadius = 60f;
    /**
     * Alpha for every band except level, in 0..255; onDraw truncates it to int.
     */
    private float progressAlpha = 255f;
    /**
     * Index into colors; a value outside 0..2 puts every band at progressAlpha.
     */
    private int level = 1;
    private int whiteBackgroundColor = this.getResources().getColor(R.color.white, null);
    private int grayBackgroundColor = this.getResources().getColor(R.color.color_light_gray, null);
    /**
     * Resource ids, resolved to colours on each draw; the entry count sets the band count.
     */
    int[] colors = new int[]{R.color.color_sea_blue, R.color.color_yellow, R.color.color_red};

    protected Paint mPaint = new Paint();
    /**
     * Pixel width of each white gap, centred on a band boundary; defaults to 4 when the attribute
     * is absent.
     */
    protected float mOffset = 0;

    public AmbientVolumeProgress(Context context) {
        this(context, null);
    }

    public AmbientVolumeProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmbientVolumeProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultValues(context, attrs, defStyle);
    }

    private void initDefaultValues(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes =
                context.obtainStyledAttributes(
                        attrs, R.styleable.ambientVolumeProgress, defStyle, defStyle);
        if (attributes != null) {
            mOffset = attributes.getDimension(R.styleable.ambientVolumeProgress_mOffset, 4f);
        }
        attributes.recycle();
    }

    @Override
    protected synchronized void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(grayBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // The offscreen layer holds only the gray round rect, so SRC_ATOP below paints bands just
        // where it has pixels and the bands inherit its rounded corners.
        int saveSet = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), mPaint);
        canvas.drawRoundRect(0, 0, this.getWidth(), this.getHeight(), mRadius, mRadius, mPaint);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        for (int i = 0, length = colors.length; i < length; i++) {
            // setColor also resets alpha to the colour's own, so an alpha set for an earlier band
            // never reaches the level band.
            mPaint.setColor(getResources().getColor(colors[i], null));
            if (i != level){
                mPaint.setAlpha((int) progressAlpha);
            }
            // Uses integer division: with width 300 and three colours the bands cover 0–100,
            // 100–200 and 200–300.
            canvas.drawRect(this.getWidth() / length * i, 0, this.getWidth() / length * (i + 1), this.getHeight(), mPaint);
        }

        // Clearing the mode lets the separators draw normally after the layer is merged back.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saveSet);

        // Gaps go only at inner boundaries: with three colours and width 300, at x = 100 and 200,
        // each mOffset wide.
        for (int i = 1, length = colors.length; i < length; i++) {
            mPaint.setColor(whiteBackgroundColor);
            canvas.drawRect(this.getWidth() / length * i - (mOffset / 2), 0,
                    this.getWidth() / length * i + (mOffset / 2), this.getHeight(), mPaint);
        }
    }

    public void setProgressAlpha(float value){
        progressAlpha = value;
        invalidate();
    }

    public void animationAmbientVolumeProgress(int level, long during) {
        this.level = level;
        // ObjectAnimator finds setProgressAlpha from the property name, and each frame invalidates
        // the view.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progressAlpha", 255, 0);
        animator.setDuration(during);
        animator.start();
    }

    /**
     * Changes the highlighted band at once; progressAlpha keeps its current value.
     */
    public void setAmbientVolumeProgress(int level) {
        this.level = level;
        invalidate();
    }
}
