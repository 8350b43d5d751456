/*
 * Horizontal ProgressBar whose foreground is replaced by an overlay that draws white bars at the
 * boundaries between fenceNumber equal segments. The overlay is an inner class reading
 * mFenceNumber and mFenceWidth from the outer bar, so the setters invalidate it to redraw.
 * setDistanceProgress keeps the primary progress one segment behind the secondary one, and the two
 * animation methods drive progress or distanceProgress through ObjectAnimator.
 */
package com.brarovex.speaker.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.brarovex.speaker.ui.R;

/**
 * This is a ProgressBar that divides the ProgressBar into a number of fences.
 */

public class CribProgress extends ProgressBar {

    private final FenceRoundOverlayDrawable mOverlayDrawable;
    private int mFenceNumber;
    private float mFenceWidth;

    public CribProgress(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute, so the bar is drawn as a
        // determinate horizontal track.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);

        setIndeterminate(false);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CribProgress);

        mFenceNumber = a.getInt(R.styleable.CribProgress_fenceNumber, 0);
        mFenceWidth = a.getDimension(R.styleable.CribProgress_fenceWidth, 0);
        a.recycle();
        // An existing foreground is wrapped; otherwise a white ColorDrawable is the fallback.
        Drawable drawable = getForeground() != null
                ? getForeground()
                : new ColorDrawable(context.getColor(android.R.color.white));
        mOverlayDrawable = new FenceRoundOverlayDrawable(drawable);
        setForeground(mOverlayDrawable);
    }

    /**
     * Primary lags secondary by one segment: max 100, five fences, input 60 gives primary 40 and
     * secondary 60. Zero fences makes the division throw.
     */
    public void setDistanceProgress(int progress) {
        setProgress(progress - getMax() / getFenceNumber());
        setSecondaryProgress(progress);
    }

    public void setFenceNumber(int mFenceNumber) {
        this.mFenceNumber = mFenceNumber;
        mOverlayDrawable.invalidateSelf();
    }

    /**
     * ObjectAnimator calls setProgress by property name, so the bar fills from 0 to endValue.
     */
    public void animationOptimalVolumeCribProgress(int endValue, long during){
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", 0, endValue);
        animator.setDuration(during);
        animator.start();
    }

    /**
     * Calls setDistanceProgress each frame, animating from 100 to endValue × 100, so endValue is
     * in units of 100 progress points.
     */
    public void animationDistanceCribProgress(int endValue, long during){
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "distanceProgress", 100, endValue * 100);
        animator.setDuration(during);
        animator.start();
    }

    public int getFenceNumber() {
        return mFenceNumber;
    }

    /**
     * Takes a dimension resource id, not pixels; getDimension converts it to pixels.
     */
    public void setFenceWidth(int mFenceWidth) {
        this.mFenceWidth = getContext().getResources().getDimension(mFenceWidth);
        mOverlayDrawable.invalidateSelf();
    }

    public float getFenceWidth() {
        return mFenceWidth;
    }

    private class FenceRoundOverlayDrawable extends Drawable {

        private final Paint mPaint;
        private Path mRoundRectPath;
        private Drawable mSrcDrawable;

        public FenceRoundOverlayDrawable(Drawable drawable) {
            mSrcDrawable = drawable;

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.WHITE);
        }

        /**
         * Rebuilds a pill-shaped path whose corner radius is half the height each time bounds
         * change.
         */
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            float roundRadius = (bottom - top) / 2f;
            RectF roundRect = new RectF(left, top, right, bottom);
            mRoundRectPath = new Path();
            mRoundRectPath.addRoundRect(roundRect, roundRadius, roundRadius, Path.Direction.CW);
        }

        @Override
        public void draw(Canvas canvas) {
            mSrcDrawable.setBounds(getBounds());

            // Until setBounds has built the path, the wrapped drawable is painted; afterwards only
            // the fence bars are drawn.
            if (mRoundRectPath == null) {
                mSrcDrawable.draw(canvas);
            } else {
                final int w = getBounds().width();
                final int h = getBounds().height();
                // Half the width goes on each side of a boundary.
                final float fenceWidth = mFenceWidth/ 2f;
                for (int i = 1; i < mFenceNumber; i++) {
                    // Bars at i/N of the width for i = 1..N−1: width 300, three fences, width 8
                    // gives bars at 146–154? No: 96–104 and 196–204; one fence or fewer draws no
                    // bar.
                    canvas.drawRect((w*i) /  (float) mFenceNumber - fenceWidth, 0,
                            (w*i) / (float) mFenceNumber + fenceWidth, h, mPaint);
                }
            }
        }

        /**
         * Alpha and colour filter act on the bar paint, not on the wrapped drawable.
         */
        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
