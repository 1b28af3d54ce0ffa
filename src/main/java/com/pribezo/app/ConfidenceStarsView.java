/*
 * Draws five star bitmaps in a row, filled up to a given level. The star just after the filled
 * ones can blink. onSizeChanged scales the stars evenly to fit inside the padding and centres
 * them. They are laid out from the right when the default locale's language starts with "ar".
 * While blinking is on, a 500 ms handler loop toggles one star between its empty and filled images
 * and repaints. setLevel and setBlinking start or stop that loop as the state changes.
 */
package com.pribezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Locale;

public class ConfidenceStarsView extends View {
    private static final int STAR_COUNT = 5;
    private Bitmap mStarEmpty;
    private Bitmap mStarFilled;
    private Paint mStarPaint;
    private RectF[] mStarRects = new RectF[STAR_COUNT];
    private Bitmap[] mStars = new Bitmap[STAR_COUNT];
    /**
     * Only the locale language decides the direction; the view's own layout direction is not
     * consulted.
     */
    private boolean mRightToLeft =
            Locale.getDefault().getLanguage().startsWith("ar");
    private Handler mTimerHandler = new Handler();
    /**
     * Index of the star the timer toggles. setLevel sets it to the level, so it is the first
     * unfilled star. Values at or past STAR_COUNT toggle nothing.
     */
    private int mBlinking;
    private boolean mIsBlinking;
    /**
     * Flips that star every 500 ms and repaints. Because it reposts itself, each extra post would
     * start a second cycle.
     */
    private Runnable mTimerRunnable = new Runnable() {
        public void run() {
            if (mBlinking < mStars.length) {
                if (mStars[mBlinking] == mStarEmpty) {
                    mStars[mBlinking] = mStarFilled;
                } else {
                    mStars[mBlinking] = mStarEmpty;
                }
            }
            invalidate();
            mTimerHandler.postDelayed(this, 500);
        }
    };

    public ConfidenceStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray taArgs = theme.obtainStyledAttributes(attrs, R.styleable.Toolbar, 0, 0);
        int color;
        try {
            // Reads the colour from index 1 and the blinking flag from index 0 of the styled
            // attributes. They default to 0 and false.
            color = taArgs.getInt(1, 0);
            mIsBlinking = taArgs.getBoolean(0, false);
        } finally {
            taArgs.recycle();
        }
        mStarPaint = new Paint();
        // SRC_IN keeps each bitmap's alpha but paints it in the given colour, so both star images
        // take the same tint.
        mStarPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        mStarEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_border_black_24dp);
        mStarFilled = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_black_24dp);
        for (int i = 0; i < STAR_COUNT; i++) {
            mStars[i] = mStarEmpty;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF availableArea = new RectF(0, 0,
                w - (getPaddingStart() + getPaddingEnd()), h - (getPaddingTop() + getPaddingBottom()));
        availableArea.offsetTo(getPaddingStart(), getPaddingTop());

        // The scale is the smaller of the two fits. Example: a 600 by 100 area with 24 px stars
        // gives 600/120 = 5 and 100/24 ≈ 4.17. So 4.17 is used and each star is 100 by 100.
        float ratio = Math.min(availableArea.width() / (STAR_COUNT * mStarEmpty.getWidth()), availableArea.height() / mStarEmpty.getHeight());
        float width = mStarEmpty.getWidth() * ratio;
        float height = mStarEmpty.getHeight() * ratio;

        float offset;
        if (mRightToLeft) {
            // For right-to-left, the first star sits at the right end of the centred row. In the
            // example it starts at 600 - 100 - 50 = 450 and steps left. Left-to-right starts at
            // (600 - 500) / 2 = 50 and steps right.
            offset = availableArea.left + availableArea.width() - 0 - width - (availableArea.width() - STAR_COUNT * width) / 2;
        } else {
            offset = availableArea.left + (availableArea.width() - STAR_COUNT * width) / 2;
        }

        float top = availableArea.top + (availableArea.height() - height) / 2;

        for (int i = 0; i < STAR_COUNT; i++) {
            mStarRects[i] = new RectF(offset, top, offset + width, top + height);
            if (mRightToLeft) {
                offset -= width;
            } else {
                offset += width;
            }
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsBlinking) {
            mTimerHandler.postDelayed(mTimerRunnable, 500);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIsBlinking) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    /**
     * Relies on onSizeChanged having filled mStarRects. Each bitmap is scaled into its rectangle
     * through the tinting paint.
     */
    public void onDraw(Canvas canvas) {
        for (int i = 0; i < STAR_COUNT; i++) {
            canvas.drawBitmap(mStars[i], null, mStarRects[i], mStarPaint);
        }
    }

    public void setLevel(int level) {
        for (int i = 0; i < STAR_COUNT; i++) {
            if (i < level) {
                mStars[i] = mStarFilled;
            } else {
                mStars[i] = mStarEmpty;
            }
        }
        // At full level no star is left to blink, so the timer stops after one last repaint.
        if (level >= STAR_COUNT && mIsBlinking) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            invalidate();
        }
        // The timer restarts when the level drops from full to below 5 while blinking is enabled.
        if (level < STAR_COUNT && mIsBlinking && mBlinking >= STAR_COUNT) {
            invalidate();
            mTimerHandler.postDelayed(mTimerRunnable, 500);
        }
        // This is stored last so the checks above still see the previous level.
        mBlinking = level;
    }

    public void setBlinking(boolean blinking) {
        // Posting or removing only on a real change keeps a second reposting cycle from starting.
        if (mIsBlinking && !blinking) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
        } else if (!mIsBlinking && blinking) {
            mTimerHandler.postDelayed(mTimerRunnable, 500);
        }
        mIsBlinking = blinking;
    }
}
