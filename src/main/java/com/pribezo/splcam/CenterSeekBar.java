/*
 * Draws a seek bar by hand so that its fill grows from the middle out to the thumb, which suits
 * values that are signed around a midpoint. onSizeChanged works out the background track rectangle
 * once for each size. onDraw draws that track, the fill between the middle and the progress, one
 * tick per step and the thumb, without calling the superclass drawing. The track is 20% of the
 * view height and centred vertically.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CenterSeekBar extends AppCompatSeekBar {

    private final Rect mBackgroundSeekBarRect = new Rect();
    private final Paint mBackgroundSeekBarPaint = new Paint();
    private final Rect mForegroundSeekBarRect = new Rect();
    private final Paint mForegroundSeekBarPaint = new Paint();

    private final Paint mBackgroundRectPaint = new Paint();

    private final Paint mTickPaint = new Paint();

    private final Paint mTextPaint = new Paint();

    public CenterSeekBar(Context context) {
        super(context);
        initPaint();
    }

    public CenterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CenterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint(){
        mBackgroundRectPaint.setColor(0xFF0000FF);
        mBackgroundRectPaint.setStyle(Paint.Style.FILL);

        mBackgroundSeekBarPaint.setColor(0x80000000);
        mBackgroundSeekBarPaint.setStyle(Paint.Style.FILL);

        mForegroundSeekBarPaint.setColor(0xFFFF6700);
        mForegroundSeekBarPaint.setStyle(Paint.Style.FILL);

        mTickPaint.setColor(0xFFFF6700);
        mTickPaint.setStrokeWidth(2.f);

        Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        mTextPaint.setTypeface(font);
        mTextPaint.setColor(0xEEFFFFFF);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: height 50 gives a track 10 high with padding 20, so the track covers y 20 to
        // 30. Its ends are inset by the thumb offset, which is the span the thumb centre can
        // travel.
        int seekBarHeight = (int)(getHeight() * 0.20f);
        int seekBarPadding = (int)((getHeight() * 0.5f) - (seekBarHeight * 0.5f));

        mBackgroundSeekBarRect.set(getThumbOffset(), seekBarPadding, getWidth() - getThumbOffset(), seekBarPadding + seekBarHeight);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {

        float progressFrac = getProgress() / (float)getMax();

        // Example: width 300, thumb offset 15, progress 3 of 12 gives fraction 0.25, so x is
        // 0.25*270+15 = 82.5, truncated to 82; the middle is at 150.
        int progressPos = (int)(progressFrac * (getWidth() - (getThumbOffset() * 2)) + getThumbOffset());
        int centerX = getWidth()/2;

        int seekBarHeight = (int)(getHeight() * 0.20f);
        int seekBarPadding = (int)((getHeight() * 0.5f) - (seekBarHeight * 0.5f));

        canvas.drawRect(mBackgroundSeekBarRect, mBackgroundSeekBarPaint);

        // Fill from the center towards the current progress
        if(progressFrac < 0.5f){
            // Below the midpoint the fill runs from the progress up to the middle, keeping left
            // smaller than right as Rect drawing needs.
            mForegroundSeekBarRect.set(progressPos, seekBarPadding, centerX, seekBarPadding + seekBarHeight);
        } else {
            mForegroundSeekBarRect.set(centerX, seekBarPadding, progressPos, seekBarPadding + seekBarHeight);
        }

        canvas.drawRect(mForegroundSeekBarRect, mForegroundSeekBarPaint);

        for(int i = 0; i < getMax() + 1; i++){

            // Uses the same mapping as progressPos, so each tick lines up with the thumb position
            // for step i.
            float startX = (i / (float)getMax()) * (getWidth() - (getThumbOffset() * 2)) + getThumbOffset();

            // Every sixth step, counted from step 0, gets a tick that reaches 6 px past the track
            // on each side instead of 2 px.
            int tickLength = (i % 6) == 0 ? 6 : 2;
            canvas.drawLine(startX, seekBarPadding - tickLength, startX, seekBarPadding + seekBarHeight + tickLength, mTickPaint);
        }

        Drawable thumb = getThumb();

        // Centres the thumb on the progress x by shifting it left by half its intrinsic width; the
        // thumb is drawn from the view's top at its intrinsic height.
        int pos = (int)((progressFrac * (getWidth() - (getThumbOffset() * 2))) + getThumbOffset() - (0.5f * thumb.getIntrinsicWidth()));

        thumb.setBounds(pos, 0, pos + thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());

        thumb.draw(canvas);
    }
}
