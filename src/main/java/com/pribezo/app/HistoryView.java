/*
 * Draws a scrolling line plot of decibel readings on a fixed 20 to 120 dB scale. A dashed second
 * series is stepped on a coarser grid, and the plot has grid lines, axis labels and a rounded
 * overlay box showing the current value and, optionally, max and min. All geometry is computed in
 * onSizeChanged and decibelDisplaySetup and cached in fields, so onDraw only replays stored
 * points, paths and positions. Callers push data through addMeasurement and addLeqMeasurement, and
 * each addMeasurement rebuilds the point array and dashed path through updatePlot. The layout
 * mirrors horizontally when the locale language starts with "ar", can rotate by 90 degrees for
 * fullscreen, hides or shows the overlay on tap, and blinks the values every 500 ms while paused.
 */
package com.pribezo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plot view for showing the decibels over time.
 */
public class HistoryView extends View {

    /**
     * Raw history holds at most 121 samples, which gives 120 segments across the plot, so mdX is
     * width / 120 and mPoints needs 120 * 4 floats.
     */
    public static final int MAX_MEASUREMENTS = 121;
    /**
     * 31 values give 30 horizontal steps; the time labels are derived from 30 / 3 = 10, giving
     * labels 30, 20, 10 and 0.
     */
    public static final int MAX_LAEQ_MEASUREMENTS = 31;
    /**
     * A value v maps to top + height * (1 - (v - 20) / 100), so 20 dB sits on the bottom edge, 70
     * dB in the middle and 120 dB on the top edge; values outside the range are not clamped.
     */
    private static final int MIN_DB = 20;
    private static final int MAX_DB = 120;
    /**
     * 100 / 20 = 5 bands, so there are 6 labelled major lines (120, 100, ..., 20) and 5 sub lines
     * between them.
     */
    private static final int DELTA_DB = 20;
    private static final int RANGE = MAX_DB - MIN_DB;

    /**
     * Main text is 6% of the background height, secondary labels are 75% of that, and the large
     * indicator multiplies the value text size by 1.7.
     */
    private static final float MAIN_TEXT_SCALE = 0.06f;
    private static final float SUB_TEXT_SCALE = 0.75f;
    private static final float LARGE_INDICATOR_TEXT_SIZE_MULTIPLIER = 1.7f;

    /**
     * Unit-sized placeholders; onSizeChanged and decibelDisplaySetup replace their bounds with
     * real geometry.
     */
    private RectF mBackgroundRect = new RectF(0, 0, 1, 1);
    /**
     * The clip rect bounds the overlay box. The round rect extends one corner radius past the
     * plot's outer edges, so after clipping only the corner facing into the plot shows as rounded.
     */
    private RectF mCurrValueClipRect = new RectF(0, 0, 1, 1);
    private RectF mCurrValueRectF = new RectF(0, 0, 1, 1);

    private Paint mBackgroundPaint;
    private Paint mDrawRectPaint;
    private Paint mMeasurePaint;
    private Paint mTextPaint;
    private Paint mMinMaxTextPaint;
    private Paint mCurrValueBackgroundPaint;
    private Paint mCurrValuePaint;
    private Paint mCurrValueUnitPaint;
    private Paint mCurrValueLabelPaint;
    private Paint mMinMaxValuePaint;
    private Paint mMinMaxUnitPaint;
    private Paint mMinMaxLabelPaint;
    private Paint mTimeLabelPaint;
    private Paint mTimeUnitPaint;
    private Paint mLinePaint;
    private Paint mSubLinePaint;
    private Paint mLAeqMeasurePaint;

    /**
     * Sliding window of raw values, oldest first, capped at MAX_MEASUREMENTS.
     */
    private ArrayList<Float> mMeasurements;
    /**
     * Four floats per segment (x0, y0, x1, y1) for drawLines. mDrawCount is the number of valid
     * floats, (size - 1) * 4, so a single sample draws nothing.
     */
    private float[] mPoints;
    private int mDrawCount = 0;
    /**
     * Horizontal step per sample: width / 120 for raw values and width / 30 for the dashed series,
     * so one dashed step spans four raw steps.
     */
    private float mdX;
    private float mdXLAeq;
    private RectF mDrawRect = new RectF(0, 0, 1, 1);
    /**
     * Tap hit area in view coordinates. In fullscreen it is the clip rect mapped through
     * mFullscreenMatrix, because touch events arrive unrotated.
     */
    private RectF mIndicatorClickRect = new RectF(mCurrValueClipRect);
    private boolean mIndicatorHidden;
    private boolean mPauseMode;
    /**
     * Toggled by the pause blink runnable; while paused, the values are drawn only when this is
     * true.
     */
    private boolean mPauseModeDraw = true;
    private Handler mPauseModeHandler;
    private Runnable mPauseModeRunnable;

    private ArrayList<Float> mLAeqMeasurements;
    private Path mLAeqPath;
    /**
     * Number of raw samples added since the last dashed-series value. updatePlot shifts the dashed
     * path by this many mdX steps, so it scrolls with the raw line between updates.
     */
    private int mLAeqOffset = 0;

    private float mMainTextX;

    /**
     * Four vertical lines at 0, 1/3, 2/3 and 1 of the plot width, each paired with one time label.
     */
    private Path[] mTimeLines;
    private float[] mTimeLabelsX;
    private float mTimeLabelsY;
    private float mTimeUnitLabelX;
    private float mTimeUnitLabelY;
    private float mMinMaxValueLabelX;
    private String[] mTimeLabels;
    private String mTimeUnitLabel;
    /**
     * Per major grid line: the label baseline, the label text and a 4-float line segment.
     */
    private float[] mTextY;
    private String[] mdBLabels;
    private float[] mLinePoints;
    private float[] mSubLinePoints;
    private String mTopLabel;
    private String mMaxLabel;
    private String mMinLabel;
    private String mWeightingModeString;
    private float mRectRadius;

    private float mCurrValueX;
    private float mCurrValueY;
    private float mCurrValueLabelX;
    private float mCurrValueLabelY;
    private float mCurrValueUnitX;
    private String mdBString;
    private float mMaxValueY;
    private float mMinValueY;

    private Bitmap mLogoBitmap;
    private Matrix mLogoMatrix = new Matrix();
    /**
     * Preformatted to one decimal in the default locale; drawn only when mDrawMinMax is set.
     */
    private String mMaxString = String.format(Locale.getDefault(), "%.1f", 0.0f);
    private String mMinString = String.format(Locale.getDefault(), "%.1f", 0.0f);

    private boolean mDrawMinMax;
    private boolean mIsFullscreen;
    private Matrix mFullscreenMatrix = new Matrix();
    /**
     * Chooses the fullscreen rotation direction: -90 degrees when true, +90 degrees otherwise.
     */
    private boolean mIsFlipped;
    private Bitmap mArrowRightBitmap;
    private Matrix mArrowLeftMatrix = new Matrix();
    private Matrix mArrowRightMatrix = new Matrix();

    private boolean mLargeIndicator;

    private GestureDetectorCompat mGestureDetector;

    /**
     * When true, the layout runs right to left: the newest sample is at the left edge and the dB
     * labels sit to the right of the plot.
     */
    private boolean mMirrored;

    /**
     * Builds every paint, the static labels and the gesture detector. Sizes and positions are left
     * to onSizeChanged, which must run before the first useful draw.
     */
    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mWeightingModeString = "dB(A)";

        String appLanguage = Locale.getDefault().getLanguage();
        Typeface appBodyFont;
        // For "ar" languages the body text uses the default typeface; the title font is loaded the
        // same way for every locale.
        if (appLanguage.startsWith("ar")) {
            appBodyFont = Typeface.DEFAULT;
        } else {
            appBodyFont = ResourcesCompat.getFont(getContext(), R.font.body_font);
        }
        Typeface appTitleFont = ResourcesCompat.getFont(getContext(), R.font.title_font);

        //RTL?
        mMirrored = appLanguage.startsWith("ar");

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, getContext().getTheme()));

        mDrawRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawRectPaint.setStyle(Paint.Style.FILL);
        mDrawRectPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, getContext().getTheme()));

        mMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMeasurePaint.setStyle(Paint.Style.STROKE);
        mMeasurePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mMeasurePaint.setStrokeWidth(2);

        mLAeqMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLAeqMeasurePaint.setStyle(Paint.Style.STROKE);
        mLAeqMeasurePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        // A dash pattern of 16 on and 4 off tells the dashed series apart from the solid raw line
        // drawn with the same color.
        mLAeqMeasurePaint.setPathEffect(new DashPathEffect(new float[] {16, 4}, 0));
        mLAeqMeasurePaint.setStrokeWidth(2);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        // dB labels are anchored at mMainTextX: right-aligned against the plot's left side
        // normally, left-aligned past its right side when mirrored.
        mTextPaint.setTextAlign(mMirrored ? Paint.Align.LEFT : Paint.Align.RIGHT);
        mTextPaint.setTypeface(appBodyFont);

        mMinMaxTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMinMaxTextPaint.setStyle(Paint.Style.FILL);
        mMinMaxTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mMinMaxTextPaint.setTextAlign(Paint.Align.LEFT);
        mMinMaxTextPaint.setTypeface(appBodyFont);

        mCurrValueBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueBackgroundPaint.setStyle(Paint.Style.FILL);
        // Half-transparent black behind the overlay text.
        mCurrValueBackgroundPaint.setColor(0x80000000);

        mCurrValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValuePaint.setStyle(Paint.Style.FILL);
        mCurrValuePaint.setColor(0xFFFFFFFF);
        // Right alignment pins the value's right edge at mCurrValueX, so the number grows leftward
        // as its digit count changes.
        mCurrValuePaint.setTextAlign(Paint.Align.RIGHT);
        mCurrValuePaint.setTypeface(appBodyFont);

        mCurrValueUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueUnitPaint.setStyle(Paint.Style.FILL);
        mCurrValueUnitPaint.setColor(0xFFFFFFFF);
        mCurrValueUnitPaint.setTextAlign(mMirrored ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mCurrValueUnitPaint.setTypeface(appBodyFont);

        mCurrValueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueLabelPaint.setStyle(Paint.Style.FILL);
        mCurrValueLabelPaint.setColor(0xFFFFFFFF);
        mCurrValueLabelPaint.setTextAlign(mMirrored ? Paint.Align.LEFT : Paint.Align.RIGHT);
        mCurrValueLabelPaint.setTypeface(appTitleFont);

        // Copies inherit color, font and alignment from the overlay paints, so the max and min
        // rows line up with the current value; their text sizes are set in decibelDisplaySetup.
        mMinMaxValuePaint = new Paint(mCurrValuePaint);
        mMinMaxUnitPaint = new Paint(mCurrValueUnitPaint);
        mMinMaxUnitPaint.setTextAlign(mMirrored ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mMinMaxLabelPaint = new Paint(mCurrValuePaint);
        if (mMirrored)
            mMinMaxLabelPaint.setTextAlign(Paint.Align.LEFT);

        mTimeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLabelPaint.setStyle(Paint.Style.FILL);
        mTimeLabelPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mTimeLabelPaint.setTextAlign(Paint.Align.CENTER);
        mTimeLabelPaint.setTypeface(appBodyFont);

        mTimeUnitPaint = new Paint(mTimeLabelPaint);
        mTimeUnitPaint.setTextAlign(Paint.Align.LEFT);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));
        mLinePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        // Major lines use alpha 112 of 255; the sub lines copied below drop to 48 so they look
        // fainter.
        mLinePaint.setAlpha(112);
        mLinePaint.setStrokeWidth(2);

        mSubLinePaint = new Paint(mLinePaint);
        mSubLinePaint.setAlpha(48);

        mdBString = String.format(Locale.getDefault(), "%.1f", 0.0f);
        mMeasurements = new ArrayList<>();
        mPoints = new float[(MAX_MEASUREMENTS - 1) * 4];
        mLAeqMeasurements = new ArrayList<>();
        mLAeqPath = new Path();

        mTimeLines = new Path[4];
        mTimeLabels = new String[4];
        mTimeLabelsX = new float[4];
        // deltaTime = 30 / 3 = 10. Normally labels read 30, 20, 10, 0 from left to right; mirrored
        // they read 0, 10, 20, 30, so 0 is always at the newest-sample edge.
        int deltaTime = ((MAX_LAEQ_MEASUREMENTS - 1) / (mTimeLabels.length - 1));
        for (int i = 0; i < mTimeLabels.length; i++)
            mTimeLabels[i] = String.format(Locale.getDefault(), "%d", mMirrored ? deltaTime * i : (MAX_LAEQ_MEASUREMENTS - 1) - (deltaTime * i));
        mTimeUnitLabel = " s.";

        mTopLabel = context.getString(R.string.history_view_level_label);
        mMaxLabel = context.getString(R.string.history_view_max_level_label);
        mMinLabel = context.getString(R.string.history_view_min_level_label);

        mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_logo_scaled);
        mArrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_arrow);

        // onDown returns true only inside the hit rect, so the detector takes over a gesture only
        // when it starts on the overlay; other touches fall through to View.onTouchEvent.
        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return mIndicatorClickRect.contains((int)e.getX(), (int)e.getY());
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Flipping the flag reruns the overlay layout through setIndicatorHidden.
                if (mIndicatorClickRect.contains((int)e.getX(), (int)e.getY()))
                    setIndicatorHidden(!mIndicatorHidden);
                return true;
            }

        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int horizontalPadding = getPaddingStart() + getPaddingEnd();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // In fullscreen the canvas is rotated, so width and height swap: the background becomes (h
        // - pad) by (w - pad) and the paddings swap roles as well.
        if (mIsFullscreen) {
            horizontalPadding = getPaddingTop() + getPaddingBottom();
            verticalPadding = getPaddingStart() + getPaddingEnd();
            mBackgroundRect = new RectF(0, 0, h - verticalPadding, w - horizontalPadding);
            mBackgroundRect.offsetTo(getPaddingStart(), getPaddingTop());
        } else {
            mBackgroundRect = new RectF(0, 0, w - horizontalPadding, h - verticalPadding);
            mBackgroundRect.offsetTo(getPaddingStart(), getPaddingTop());
        }

        // A +90 rotation maps (x, y) to (-y, x), and translating by the background height brings
        // that back on screen as (bgH - y, x). The -90 case translates by the background width on
        // y instead.
        mFullscreenMatrix.reset();
        if (mIsFlipped) {
            mFullscreenMatrix.setRotate(-90.0f);
            mFullscreenMatrix.postTranslate(0, mBackgroundRect.width());
        } else {
            mFullscreenMatrix.setRotate(90.0f);
            mFullscreenMatrix.postTranslate(mBackgroundRect.height(), 0);
        }

        // For example, a 600 px tall background gives 36 px main text, 27 px secondary text and an
        // 18 px offset.
        float mainTextSize = MAIN_TEXT_SCALE * mBackgroundRect.height();
        float mainTextOffset = mainTextSize * 0.5f;
        float mainTextOffsetX = mMirrored ? 0.05f * mBackgroundRect.width() : 0.07f * mBackgroundRect.width();
        mTextPaint.setTextSize(mMirrored ? 1.25f * mainTextSize : mainTextSize);
        mMinMaxTextPaint.setTextSize(SUB_TEXT_SCALE * mainTextSize);
        Rect textBounds = new Rect();
        // The bounds of a single "0" serve as the spacing unit: the label column width and the
        // half-height used to centre labels on grid lines.
        mTextPaint.getTextBounds("0", 0, 1, textBounds);
        float halfTextHeight = textBounds.height() / 2.0f;
        mTimeLabelPaint.setTextSize(mMirrored ? 1.25f * SUB_TEXT_SCALE * mainTextSize : SUB_TEXT_SCALE * mainTextSize);
        mTimeUnitPaint.setTextSize(SUB_TEXT_SCALE * mainTextSize);

        // The plot rect leaves room for the label column (offset plus one digit width) and
        // mainTextSize plus offset below it for the time labels. Its top moves down by 1.5 times
        // the offset. When mirrored, the left edge stays at the padding and the label column falls
        // on the right.
        if (mIsFullscreen) {
            if (mMirrored) {
                mDrawRect.set(0, 0, h - verticalPadding - (int) (mainTextOffsetX) - textBounds.width(), w - horizontalPadding - (int) (mainTextSize) - mainTextOffset);
                mDrawRect.offsetTo(getPaddingStart(), getPaddingTop() + (int) (mainTextOffset + mainTextOffset * 0.5f));
            } else {
                mDrawRect.set(0, 0, h - verticalPadding - (int) (mainTextOffsetX) - textBounds.width(), w - horizontalPadding - (int) (mainTextSize) - mainTextOffset);
                mDrawRect.offsetTo(getPaddingStart() + (int) (mainTextOffsetX) + textBounds.width(), getPaddingTop() + (int) (mainTextOffset + mainTextOffset * 0.5f));
            }
        } else {
            if (mMirrored) {
                mDrawRect.set(0, 0, w - horizontalPadding - (int) (mainTextOffsetX) - textBounds.width(), h - verticalPadding - (int) (mainTextSize) - mainTextOffset);
                mDrawRect.offsetTo(getPaddingStart(), getPaddingTop() + (int) (mainTextOffset + mainTextOffset * 0.5f));
            } else {
                mDrawRect.set(0, 0, w - horizontalPadding - (int) (mainTextOffsetX) - textBounds.width(), h - verticalPadding - (int) (mainTextSize) - mainTextOffset);
                mDrawRect.offsetTo(getPaddingStart() + (int) (mainTextOffsetX) + textBounds.width(), getPaddingTop() + (int) (mainTextOffset + mainTextOffset * 0.5f));
            }
        }

        mdX = mDrawRect.width() / (MAX_MEASUREMENTS - 1);
        mdXLAeq = mDrawRect.width() / (MAX_LAEQ_MEASUREMENTS - 1);

        decibelDisplaySetup();

        // dB labels sit one digit width outside the plot, on the side chosen by mMirrored.
        mMainTextX = mMirrored ? mDrawRect.right + textBounds.width() : mDrawRect.left - textBounds.width();

        mTextY = new float[RANGE / DELTA_DB + 1];
        mdBLabels = new String[RANGE / DELTA_DB + 1];
        mLinePoints = new float[(RANGE / DELTA_DB + 1) * 4];
        mSubLinePoints = new float[RANGE / DELTA_DB * 4];

        // deltaY = height / 5. Line i carries 120 - 20 * i dB at top + i * deltaY, and its label
        // baseline is lowered by half a digit height so the text centres on the line.
        float deltaY = mDrawRect.height() / (RANGE / DELTA_DB);
        for (int i = 0; i < RANGE / DELTA_DB + 1; i++) {
            float yPos = mDrawRect.top + i * deltaY;
            mdBLabels[i] = String.format(Locale.getDefault(), "%d", MAX_DB - DELTA_DB * i);
            mTextY[i] = yPos + halfTextHeight;
            // Major lines extend half a digit width into the label column on the label side.
            mLinePoints[i * 4] = mMirrored ? mDrawRect.left : mDrawRect.left - textBounds.width() * 0.5f;
            mLinePoints[i * 4 + 1] = yPos;
            mLinePoints[i * 4 + 2] = mMirrored ? mDrawRect.right + textBounds.width() * 0.5f : mDrawRect.right;
            mLinePoints[i * 4 + 3] = yPos;
        }

        // Sub lines sit halfway between major lines, at 110, 90, 70, 50 and 30 dB, and span only
        // the plot width.
        for (int i = 0; i < RANGE / DELTA_DB; i++) {
            float yPos = mDrawRect.top + i * deltaY + deltaY * 0.5f;
            mSubLinePoints[i * 4] = mDrawRect.left;
            mSubLinePoints[i * 4 + 1] = yPos;
            mSubLinePoints[i * 4 + 2] = mDrawRect.right;
            mSubLinePoints[i * 4 + 3] = yPos;
        }

        // deltaX = width / 3 spaces the four time lines evenly from the left edge to the right
        // edge.
        float deltaX = mDrawRect.width() / (mTimeLines.length - 1);
        for (int i = 0; i < mTimeLines.length; i++) {
            mTimeLines[i] = new Path();
            mTimeLines[i].moveTo(mDrawRect.left + i * deltaX, mDrawRect.top);
            mTimeLines[i].lineTo(mDrawRect.left + i * deltaX, mDrawRect.bottom);
            mTimeLabelsX[i] = mDrawRect.left + i * deltaX;
        }
        // The label at the zero end is pulled half a digit width inward from the plot edge.
        if (mMirrored)
            mTimeLabelsX[0] = mDrawRect.left + textBounds.width() * 0.5f;
        else
            mTimeLabelsX[mTimeLabelsX.length - 1] = mDrawRect.right - textBounds.width() * 0.5f;

        // Time labels sit below the plot by 0.75 * digit height * 1.2 (1.1 when mirrored).
        mTimeLabelsY = mMirrored ? mDrawRect.bottom + (2 * halfTextHeight) * 0.75f * 1.1f : mDrawRect.bottom + (2 * halfTextHeight) * 0.75f * 1.2f;
        // The seconds unit goes one digit width right of the first label normally; mirrored, it
        // goes three digit widths left of the last label, on the background's bottom edge.
        mTimeUnitLabelX = mMirrored ? mTimeLabelsX[mTimeLabelsX.length - 1] - 3 * textBounds.width() : mTimeLabelsX[0] + textBounds.width();
        mTimeUnitLabelY = mMirrored ? mBackgroundRect.bottom : mTimeLabelsY;
    }

    /**
     * Lays out the overlay: text sizes, text positions, arrow and logo matrices, the box, and the
     * tap rect. It reads mDrawRect and mBackgroundRect, so it depends on onSizeChanged having set
     * them; the setters call it only outside a layout pass because onSizeChanged reruns it anyway.
     */
    private void decibelDisplaySetup() {
        float mainTextSize = MAIN_TEXT_SCALE * mBackgroundRect.height();
        // Value text is 1.35 times the main size (1.65 when mirrored), and 1.7 times more with the
        // large indicator.
        float maxTextSize = mainTextSize * (mMirrored ? 1.65f : 1.35f);
        if (mLargeIndicator)
            maxTextSize *= LARGE_INDICATOR_TEXT_SIZE_MULTIPLIER;
        mCurrValuePaint.setTextSize(maxTextSize);

        Rect textBounds = new Rect();
        if (mMirrored) {
            // The reserved width comes from a five-character sample. The mirrored sample goes
            // through String.format with the default locale, so it is measured with the same
            // digits the displayed value uses.
            float maxWidth = 333.3f;
            mCurrValuePaint.getTextBounds(String.format(Locale.getDefault(), "%05.1f", maxWidth), 0, 5, textBounds);
        } else {
            mCurrValuePaint.getTextBounds("000.0", 0, 5, textBounds);
        }

        mCurrValueUnitPaint.setTextSize(0.5f * mCurrValuePaint.getTextSize());
        Rect unitTextBounds = new Rect();
        mCurrValueUnitPaint.getTextBounds("dB(A)", 0, 5, unitTextBounds);

        mCurrValueLabelPaint.setTextSize(0.9f * mCurrValuePaint.getTextSize());
        Rect labelTextBounds = new Rect();
        mCurrValueLabelPaint.getTextBounds(mTopLabel, 0, mTopLabel.length(), labelTextBounds);

        // Every spacing is a fraction of the value text size; for example, a 48 px size gives
        // label 9.6, top 19.2, bottom 16.8, side 4.8 and logo 14.4 px when not mirrored.
        float labelSpace = 1.0f * (mMirrored ? (maxTextSize * 0.1f) : (maxTextSize * 0.2f));
        float topSpace = 1.0f * (mMirrored ? (maxTextSize * 0.25f) : (maxTextSize * 0.4f));
        float bottomSpace = 1.0f * (mMirrored ? (maxTextSize * 0.3f) : (maxTextSize * 0.35f));
        float sideSpace = 1.0f * (mMirrored ? (maxTextSize * 0.05f) : (maxTextSize * 0.1f));
        float logoSpace = 1.0f * (mMirrored ? (maxTextSize * 0.2f) : (maxTextSize * 0.3f));

        mRectRadius = maxTextSize * (mMirrored ? 0.15f : 0.2f);
        // Vertical stack: label baseline = top + label height + topSpace, and value baseline =
        // label baseline + value height + bottomSpace. Normally the unit starts sideSpace plus its
        // own width left of the plot's right edge, and the value ends labelSpace before it.
        mCurrValueLabelY = mDrawRect.top + labelTextBounds.height() + topSpace;
        mCurrValueY = mCurrValueLabelY + textBounds.height() + bottomSpace;
        mCurrValueUnitX = mMirrored ? mDrawRect.left + sideSpace + unitTextBounds.width() : mDrawRect.right - sideSpace - unitTextBounds.width();
        mCurrValueX = mMirrored ? mCurrValueUnitX + labelSpace + textBounds.width() : mCurrValueUnitX - labelSpace;
        mCurrValueLabelX = mMirrored ? mCurrValueUnitX : mCurrValueX;

        // Arrow height spans from the plot top down to the value baseline minus the unit height.
        // The left matrix scales x by the negative factor and translates by the bitmap width, so
        // it draws the same bitmap mirrored in the same box.
        float indicatorArrowSize = (mCurrValueY - unitTextBounds.height()) - mDrawRect.top;
        float indicatorArrowScale = indicatorArrowSize / mArrowRightBitmap.getHeight();
        float indicatorArrowWidth = mArrowRightBitmap.getWidth() * indicatorArrowScale;
        mArrowRightMatrix.setTranslate(mMirrored ? mDrawRect.left : mDrawRect.right - indicatorArrowWidth, mDrawRect.top);
        mArrowRightMatrix.preScale(indicatorArrowScale, indicatorArrowScale);
        mArrowLeftMatrix.setTranslate(mMirrored ? mDrawRect.left + indicatorArrowWidth : mDrawRect.right, mDrawRect.top);
        mArrowLeftMatrix.preScale(-indicatorArrowScale, indicatorArrowScale);

        // Box width = unit width + 6 side spaces + labelSpace + the wider of label and value. The
        // logo is scaled to 80% of that width (70% when large) and centred in it.
        float indicatorWidth = unitTextBounds.width() + 6 * sideSpace + labelSpace + Math.max(labelTextBounds.width(), textBounds.width());
        float indicatorScale = (indicatorWidth / mLogoBitmap.getWidth()) * (mLargeIndicator ? 0.7f : 0.8f);
        float indicatorLogoWidth = mLogoBitmap.getWidth() * indicatorScale;
        if (mDrawMinMax) {
            mMinMaxValuePaint.setTextSize(mainTextSize);
            Rect maxTextBounds = new Rect();
            mMinMaxValuePaint.getTextBounds("000.0", 0, 5, maxTextBounds);

            mMinMaxUnitPaint.setTextSize(0.5f * mMinMaxValuePaint.getTextSize());
            Rect maxTextUnitBounds = new Rect();
            mMinMaxUnitPaint.getTextBounds("dB(A)", 0, 5, maxTextUnitBounds);

            mMinMaxLabelPaint.setTextSize(0.75f * mMinMaxValuePaint.getTextSize());
            Rect maxTextLabelBounds = new Rect();
            mMinMaxLabelPaint.getTextBounds(mMaxLabel, 0, mMaxLabel.length(), maxTextLabelBounds);

            // The max row sits one value height plus 0.55 of the text size below the current
            // value, and the min row one height plus 0.35 below that. Labels end left of the value
            // column by its width plus 0.1 of the size.
            mMaxValueY = mCurrValueY + maxTextBounds.height() + 0.55f * mMinMaxValuePaint.getTextSize();
            mMinValueY = mMaxValueY + maxTextBounds.height() + 0.35f * mMinMaxValuePaint.getTextSize();
            mMinMaxValueLabelX = mMirrored ? mCurrValueX + 0.2f * mMinMaxValuePaint.getTextSize() : mCurrValueX - maxTextBounds.width() - 0.1f * mMinMaxValuePaint.getTextSize();
        }

        // With min/max, the box reaches the min baseline; without, it is label + value heights
        // plus spacing. Both add the scaled logo height and two logo spaces.
        float indicatorHeight = mDrawMinMax ? mMinValueY - mDrawRect.top + mLogoBitmap.getHeight() * indicatorScale + 2.0f * logoSpace
                : labelTextBounds.height() + topSpace + textBounds.height() + bottomSpace + mLogoBitmap.getHeight() * indicatorScale + 2.0f * logoSpace;

        mLogoMatrix = new Matrix();
        if (mDrawMinMax)
            mLogoMatrix.setTranslate((mMirrored ? mDrawRect.left : mDrawRect.right - indicatorWidth) + (indicatorWidth - indicatorLogoWidth)  * 0.5f, mMinValueY + logoSpace);
        else
            mLogoMatrix.setTranslate((mMirrored ? mDrawRect.left : mDrawRect.right - indicatorWidth) + (indicatorWidth - indicatorLogoWidth)  * 0.5f, mCurrValueY + logoSpace);
        mLogoMatrix.preScale(indicatorScale, indicatorScale);

        // When hidden, the box shrinks to the arrow area, leaving only a small tab; the same clip
        // rect is also the tap area.
        if (mIndicatorHidden) {
            if (mMirrored) {
                mCurrValueClipRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.left + indicatorArrowWidth, mDrawRect.top + indicatorArrowSize);
                mCurrValueRectF.set(mDrawRect.left - mRectRadius, mDrawRect.top - mRectRadius, mDrawRect.left + indicatorArrowWidth, mDrawRect.top + indicatorArrowSize);
            } else {
                mCurrValueClipRect.set(mDrawRect.right - indicatorArrowWidth, mDrawRect.top, mDrawRect.right, mDrawRect.top + indicatorArrowSize);
                mCurrValueRectF.set(mDrawRect.right - indicatorArrowWidth, mDrawRect.top - mRectRadius, mDrawRect.right + mRectRadius, mDrawRect.top + indicatorArrowSize);
            }
        } else {
            if (mMirrored) {
                mCurrValueClipRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.left + indicatorWidth, mDrawRect.top + indicatorHeight);
                mCurrValueRectF.set(mDrawRect.left - mRectRadius, mDrawRect.top - mRectRadius, mDrawRect.left + indicatorWidth, mDrawRect.top + indicatorHeight);
            } else {
                mCurrValueClipRect.set(mDrawRect.right - indicatorWidth, mDrawRect.top, mDrawRect.right, mDrawRect.top + indicatorHeight);
                mCurrValueRectF.set(mDrawRect.right - indicatorWidth, mDrawRect.top - mRectRadius, mDrawRect.right + mRectRadius, mDrawRect.top + indicatorHeight);
            }
        }

        // The fullscreen canvas is rotated, so the tap rect is mapped into unrotated view
        // coordinates to match MotionEvent positions.
        if (mIsFullscreen)
            mFullscreenMatrix.mapRect(mIndicatorClickRect, mCurrValueClipRect);
        else
            mIndicatorClickRect.set(mCurrValueClipRect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsFullscreen)
            canvas.setMatrix(mFullscreenMatrix);

        canvas.drawRect(mBackgroundRect, mBackgroundPaint);
        canvas.drawRect(mDrawRect, mDrawRectPaint);

        canvas.drawLines(mLinePoints, 0, mLinePoints.length, mLinePaint);
        canvas.drawLines(mSubLinePoints, 0, mSubLinePoints.length, mSubLinePaint);
        // mDrawCount limits drawing to the segments filled so far; 0 draws nothing.
        canvas.drawLines(mPoints, 0, mDrawCount, mMeasurePaint);
        // The dashed path is clipped to the plot because shifting it by mLAeqOffset moves its
        // start past the plot edge.
        if (!mLAeqMeasurements.isEmpty()) {
            int clipRestoreCount = canvas.save();
            canvas.clipRect(mDrawRect);
            canvas.drawPath(mLAeqPath, mLAeqMeasurePaint);
            canvas.restoreToCount(clipRestoreCount);
        }

        for (int i = 0; i < mTimeLines.length; i++)
            canvas.drawPath(mTimeLines[i], mLinePaint);

        for (int i = 0; i < mTimeLabels.length; i++)
            canvas.drawText(mTimeLabels[i], mTimeLabelsX[i], mTimeLabelsY, mTimeLabelPaint);
        canvas.drawText(mTimeUnitLabel, mTimeUnitLabelX, mTimeUnitLabelY, mTimeUnitPaint);
        for (int i = 0; i < mTextY.length; i++)
            canvas.drawText(mdBLabels[i], mMainTextX, mTextY[i], mTextPaint);

        // The box and its texts are drawn inside the clip; the logo and arrow are drawn after the
        // restore.
        if (!mIndicatorHidden) {
            int clipRestoreCount = canvas.save();
            canvas.clipRect(mCurrValueClipRect);
            canvas.drawRoundRect(mCurrValueRectF, mRectRadius, mRectRadius, mCurrValueBackgroundPaint);
            canvas.drawText(mTopLabel, mCurrValueLabelX, mCurrValueLabelY, mCurrValueLabelPaint);
            // While paused, the value text appears only on alternate half-second phases, which
            // makes it blink.
            if (!mPauseMode || mPauseModeDraw)
                canvas.drawText(mdBString, mCurrValueX, mCurrValueY, mCurrValuePaint);
            canvas.drawText(mWeightingModeString, mCurrValueUnitX, mCurrValueY, mCurrValueUnitPaint);
            if (mDrawMinMax) {
                canvas.drawText(mMaxLabel, mMinMaxValueLabelX, mMaxValueY, mMinMaxLabelPaint);
                canvas.drawText(mWeightingModeString, mCurrValueUnitX, mMaxValueY, mMinMaxUnitPaint);
                canvas.drawText(mMinLabel, mMinMaxValueLabelX, mMinValueY, mMinMaxLabelPaint);
                canvas.drawText(mWeightingModeString, mCurrValueUnitX, mMinValueY, mMinMaxUnitPaint);
                if (!mPauseMode || mPauseModeDraw) {
                    canvas.drawText(mMaxString, mCurrValueX, mMaxValueY, mMinMaxValuePaint);
                    canvas.drawText(mMinString, mCurrValueX, mMinValueY, mMinMaxValuePaint);
                }
            }
            canvas.restoreToCount(clipRestoreCount);
            canvas.drawBitmap(mLogoBitmap, mLogoMatrix, mMeasurePaint);
            // The visible and hidden states use opposite arrow matrices, so the arrow flips when
            // the overlay is toggled.
            if (mMirrored)
                canvas.drawBitmap(mArrowRightBitmap, mArrowLeftMatrix, mMeasurePaint);
            else
                canvas.drawBitmap(mArrowRightBitmap, mArrowRightMatrix, mMeasurePaint);
        } else {
            int clipRestoreCount = canvas.save();
            canvas.clipRect(mCurrValueClipRect);
            canvas.drawRoundRect(mCurrValueRectF, mRectRadius, mRectRadius, mCurrValueBackgroundPaint);
            canvas.restoreToCount(clipRestoreCount);
            if (mMirrored)
                canvas.drawBitmap(mArrowRightBitmap, mArrowRightMatrix, mMeasurePaint);
            else
                canvas.drawBitmap(mArrowRightBitmap, mArrowLeftMatrix, mMeasurePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Like the other setters, this reruns the overlay layout immediately unless a layout pass is
     * already doing it.
     */
    public void setLargeIndicator(boolean largeIndicator) {
        mLargeIndicator = largeIndicator;
        if (!isInLayout())
            decibelDisplaySetup();
    }

    public void setIndicatorHidden(boolean hidden) {
        mIndicatorHidden = hidden;
        if (!isInLayout())
            decibelDisplaySetup();
    }

    /**
     * Pausing zeroes all three value strings and starts one 500 ms blink loop; the null check
     * stops a second pause call from starting another. Resuming removes the pending callback and
     * drops the handler. The Handler binds to the calling thread's Looper, so this must run on a
     * looper thread such as the UI thread.
     */
    public void setPauseMode(boolean pause) {
        mPauseMode = pause;
        if (pause) {
            String zeroString = String.format(Locale.getDefault(), "%.1f", 0.0f);
            mdBString = zeroString;
            mMaxString = zeroString;
            mMinString = zeroString;
            if (mPauseModeHandler == null) {
                mPauseModeHandler = new Handler();
                mPauseModeRunnable = new Runnable() {

                    @Override
                    public void run() {
                        mPauseModeDraw = !mPauseModeDraw;
                        invalidate();
                        mPauseModeHandler.postDelayed(this, 500);
                    }

                };
                mPauseModeHandler.postDelayed(mPauseModeRunnable, 500);
            }
        } else {
            if (mPauseModeHandler != null) {
                mPauseModeHandler.removeCallbacks(mPauseModeRunnable);
                mPauseModeHandler = null;
                mPauseModeRunnable = null;
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the blink loop that onDetachedFromWindow stopped while paused.
        if (mPauseModeHandler != null) {
            // Removing first keeps the loop from being posted twice if a callback is still
            // pending.
            mPauseModeHandler.removeCallbacks(mPauseModeRunnable);
            mPauseModeHandler.postDelayed(mPauseModeRunnable, 500);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The handler is kept so onAttachedToWindow can restart the same runnable.
        if (mPauseModeHandler != null) {
            mPauseModeHandler.removeCallbacks(mPauseModeRunnable);
        }
    }

    /**
     * The string is drawn for every unit text; the layout measures the fixed sample "dB(A)", so a
     * longer string is not measured.
     */
    public void setWeightingModeString(String weightingModeString) {
        mWeightingModeString = weightingModeString;
        invalidate();
    }

    /**
     * Min/max display is tied to fullscreen; the layout is rerun with the current size, which is 0
     * by 0 before the first layout.
     */
    public void setFullscreen(boolean fullscreen) {
        mIsFullscreen = fullscreen;
        mDrawMinMax = fullscreen;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    public void setFlipped(boolean flipped) {
        mIsFlipped = flipped;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    /**
     * Distance from the background's top to the plot's top, which is about 1.5 times the text
     * offset.
     */
    public float getDrawRectTopOffset() {
        return mDrawRect.top - mBackgroundRect.top;
    }

    /**
     * Ignored while paused, so the zero set by setPauseMode stays visible.
     */
    public void updateCurrentValue(float currentMeasurement) {
        if (!mPauseMode) {
            mdBString = String.format(Locale.getDefault(), "%.1f", currentMeasurement);
            invalidate();
        }
    }

    /**
     * At capacity the oldest value is evicted first. The offset is incremented after updatePlot,
     * so the first raw sample after a new dashed-series value draws with offset 0.
     */
    public void addMeasurement(float measurement) {
        if (mMeasurements.size() == MAX_MEASUREMENTS)
            mMeasurements.remove(0);
        mMeasurements.add(measurement);
        mDrawCount = (mMeasurements.size() - 1) * 4;
        updatePlot();
        mLAeqOffset += 1;
    }

    /**
     * The path is not rebuilt here; it picks up the new value on the next addMeasurement call,
     * which runs updatePlot with the offset reset to 0.
     */
    public void addLeqMeasurement(float measurement) {
        if (mLAeqMeasurements.size() == MAX_LAEQ_MEASUREMENTS)
            mLAeqMeasurements.remove(0);
        mLAeqMeasurements.add(measurement);
        mLAeqOffset = 0;
    }

    /**
     * These only format the strings; they are not blocked by pause mode and show on the next
     * redraw.
     */
    public void setMaxValue(float maxValue) {
        mMaxString = String.format(Locale.getDefault(), "%.1f", maxValue);
    }

    public void setMinValue(float minValue) {
        mMinString = String.format(Locale.getDefault(), "%.1f", minValue);
    }

    /**
     * This only sets the flag; the overlay geometry reflects it the next time decibelDisplaySetup
     * runs.
     */
    public void setDrawMinMax(boolean drawMinMax) {
        mDrawMinMax = drawMinMax;
    }

    /**
     * Empties both series and the path; the view is not invalidated here.
     */
    public void clearMeasurements() {
        mMeasurements.clear();
        mDrawCount = 0;
        mLAeqMeasurements.clear();
        mLAeqPath.rewind();
        mLAeqOffset = 0;
    }

    /**
     * Recomputes raw segment endpoints into mPoints and rebuilds the dashed path, using the plot
     * rect and steps from onSizeChanged.
     */
    private void updatePlot() {
        int numMeasurements = mMeasurements.size();
        // The newest sample is pinned to the far edge. For example, with n = 2 the line starts at
        // left + 119 * mdX and ends at left + 120 * mdX = right; with n = 121 it starts at left.
        float xStart = mMirrored ? mDrawRect.right - (MAX_MEASUREMENTS - numMeasurements) * mdX : mDrawRect.left + (MAX_MEASUREMENTS - numMeasurements) * mdX;
        float yMax = mDrawRect.height();
        if (mMirrored) {
            for (int i = 0; i < numMeasurements - 1; i++) {
                mPoints[i * 4] = xStart - i * mdX;
                // Mirrored, the line walks leftward from xStart, so the newest sample lands on the
                // left edge.
                mPoints[i * 4 + 1] = mDrawRect.top + yMax * (1 - (mMeasurements.get(i) - MIN_DB) / (float) RANGE);
                mPoints[i * 4 + 2] = xStart - (i + 1) * mdX;
                mPoints[i * 4 + 3] = mDrawRect.top + yMax * (1 - (mMeasurements.get(i + 1) - MIN_DB) / (float) RANGE);
            }
        } else {
            for (int i = 0; i < numMeasurements - 1; i++) {
                mPoints[i * 4] = xStart + i * mdX;
                mPoints[i * 4 + 1] = mDrawRect.top + yMax * (1 - (mMeasurements.get(i) - MIN_DB) / (float) RANGE);
                mPoints[i * 4 + 2] = xStart + (i + 1) * mdX;
                mPoints[i * 4 + 3] = mDrawRect.top + yMax * (1 - (mMeasurements.get(i + 1) - MIN_DB) / (float) RANGE);
            }
        }
        numMeasurements = mLAeqMeasurements.size();
        if (numMeasurements >= 2) {
            // With 31 values and an offset of 2, the path starts at left - 2 * mdX and ends 2 raw
            // steps short of the right edge. At least two values are needed to form a line.
            xStart = mMirrored ? mDrawRect.right - (MAX_LAEQ_MEASUREMENTS - numMeasurements) * mdXLAeq + mLAeqOffset * mdX : mDrawRect.left + (MAX_LAEQ_MEASUREMENTS - numMeasurements) * mdXLAeq - mLAeqOffset * mdX;
            mLAeqPath.rewind();
            mLAeqPath.moveTo(xStart, mDrawRect.top + yMax * (1 - (mLAeqMeasurements.get(0) - MIN_DB) / (float) RANGE));
            if (mMirrored) {
                for (int i = 1; i < numMeasurements; i++) {
                    mLAeqPath.lineTo(xStart - i * mdXLAeq, mDrawRect.top + yMax * (1 - (mLAeqMeasurements.get(i) - MIN_DB) / (float) RANGE));
                }
            } else {
                for (int i = 1; i < numMeasurements; i++) {
                    mLAeqPath.lineTo(xStart + i * mdXLAeq, mDrawRect.top + yMax * (1 - (mLAeqMeasurements.get(i) - MIN_DB) / (float) RANGE));
                }
            }
        }
        invalidate();
    }

}
