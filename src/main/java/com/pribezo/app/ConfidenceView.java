/*
 * Draws four rounded bars on a translucent rounded background as a level meter. Bars below the
 * level are filled and the others are outlined. For the whole time the view is attached, a 500 ms
 * handler loop toggles the bar at index level between filled and outlined and repaints.
 * onSizeChanged computes the background and bar sizes, and onDraw walks the bar rectangle across
 * the slots.
 */
package com.pribezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class ConfidenceView extends View {
    private static final float CORNER_RADIUS = 8;
    private static final int BAR_COUNT = 4;
    private Paint mBackgroundPaint;
    private Paint[] mBarPaints = new Paint[BAR_COUNT];
    private Paint mLitBarPaint;
    private Paint mDarkBarPaint;
    private RectF mBackgroundRect;
    private RectF mBarRect = new RectF();
    private float mBarXOffset;
    private Handler mTimerHandler = new Handler();
    private int mBlinking;
    private Runnable mTimerRunnable = new Runnable() {
        public void run() {
            // The range check lets levels below 0, or at 4 and above, keep the timer running
            // without touching any bar.
            if (mBlinking >= 0 && mBlinking < mBarPaints.length) {
                if (mBarPaints[mBlinking] == mLitBarPaint) {
                    mBarPaints[mBlinking] = mDarkBarPaint;
                } else {
                    mBarPaints[mBlinking] = mLitBarPaint;
                }
            }
            invalidate();
            mTimerHandler.postDelayed(this, 500);
        }
    };

    public ConfidenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0x80305454); // 50% alpha

        mDarkBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDarkBarPaint.setStyle(Paint.Style.STROKE);
        mDarkBarPaint.setColor(0xFF305454);
        mDarkBarPaint.setStrokeWidth(6);

        mLitBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLitBarPaint.setStyle(Paint.Style.FILL);
        mLitBarPaint.setColor(0xFF305454);

        for (int i = 0; i < BAR_COUNT; i++) {
            mBarPaints[i] = mDarkBarPaint;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBackgroundRect = new RectF(0, 0,
                w - (getPaddingStart() + getPaddingEnd()), h - (getPaddingTop() + getPaddingBottom()));
        mBackgroundRect.offsetTo(getPaddingStart(), getPaddingTop());

        mBarXOffset = mBackgroundRect.width() / BAR_COUNT;
        // Each bar fills 80% of its slot width and 80% of the height. Example: a 400 by 100 area
        // gives 100 px slots and 80 by 80 bars.
        mBarRect = new RectF(0, 0, 0.8f * mBarXOffset, mBackgroundRect.height() * 0.8f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTimerHandler.postDelayed(mTimerRunnable, 500);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    public void onDraw(Canvas canvas) {
        canvas.drawRoundRect(mBackgroundRect, CORNER_RADIUS, CORNER_RADIUS, mBackgroundPaint);
        // This leaves a 10% margin of slot width and of height. In the example the bars start at
        // (10, 10) and then step 100 px to x = 110, 210 and 310.
        mBarRect.offsetTo(mBackgroundRect.left + 0.1f * mBarXOffset, mBackgroundRect.top + 0.1f * mBackgroundRect.height());
        for (int i = 0; i < BAR_COUNT; i++) {
            canvas.drawRoundRect(mBarRect, CORNER_RADIUS, CORNER_RADIUS, mBarPaints[i]);
            mBarRect.offset(mBarXOffset, 0);
        }
    }

    /**
     * No repaint is requested here. While the view is attached, the running timer repaints within
     * 500 ms.
     */
    public void setLevel(int level) {
        mBlinking = level;
        for (int i = 0; i < BAR_COUNT; i++) {
            if (i < level) {
                mBarPaints[i] = mLitBarPaint;
            } else {
                mBarPaints[i] = mDarkBarPaint;
            }
        }
    }
}
