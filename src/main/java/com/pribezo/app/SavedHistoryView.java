/*
 * Draws a series of dB samples as a line graph with limit labels, time labels and a boxed
 * current-value indicator, and lets a double tap switch, with a fade, between a whole-recording
 * view and a 15-second window that can be dragged and flung. setMeasurements stores the samples
 * and computes the time range and limits, then setZoomed rebuilds the line points, grid paths and
 * label strings through initZoomedIn plus updateZoomed, or through initZoomedOut. onSizeChanged
 * lays out every rectangle and text position from the view size and calls setZoomed again, so the
 * points follow the current size. Touches go through a gesture listener that moves mZoomPoint, a
 * Scroller drives flings from computeScroll, and two EdgeEffects show overscroll at the ends.
 * Fullscreen mode swaps width and height and draws through a rotation matrix, so touch coordinates
 * are swapped back before use, and a playback animator moves a line across the whole-recording
 * view while feeding the sample under it to the indicator.
 */
package com.pribezo.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EdgeEffect;
import android.widget.Scroller;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.MiscUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * View for showing saved history.
 */
public class SavedHistoryView extends View {
    /**
     * Seconds of data spread across the draw rectangle when zoomed; it also sets how many samples
     * a recording needs before it can be zoomed.
     */
    private static final float ZOOMED_TIME_RANGE = 15.f;
    /**
     * Seconds between time labels in the zoomed view; nine labels 2 s apart span 18 s, enough to
     * cover the 15-second window plus a partial label at each edge.
     */
    private static final int ZOOMED_TIME_DELTA = 2;
    /**
     * Main text size as a fraction of the background rectangle's height, enlarged by 1.2 for
     * mirrored layouts in onSizeChanged and decibelDisplaySetup.
     */
    private static final float MAIN_TEXT_SCALE = 0.06f;
    private static final float SUB_TEXT_SCALE = 0.75f;
    private static final float TIME_LABEL_SCALE = 0.75f;
    private static final float TIME_UNIT_LABEL_SCALE = 1.f;

    /**
     * Applied to the indicator number size in decibelDisplaySetup when mLargeIndicator is set; the
     * unit and label sizes follow because they are derived from the number size.
     */
    private static final float LARGE_INDICATOR_TEXT_SIZE_MULTIPLIER = 1.7f;

    private Paint mBackgroundPaint;
    private Paint mDrawRectPaint;
    private Paint mMeasurementLinePaint;
    private Paint mLogoPaint;
    private Paint mTextPaint;
    private Paint mSmallTextPaint;
    private Paint mCurrValueBackgroundPaint;
    private Paint mCurrValuePaint;
    private Paint mCurrValueUnitPaint;
    private Paint mCurrValueLabelPaint;
    private Paint mTimeLabelPaint;
    private Paint mTimeUnitLabelPaint;
    private Paint mPathPaint;

    /**
     * Two dashed lines at a quarter and three quarters of the draw height, rebuilt in
     * onSizeChanged; index 0 is the lower one.
     */
    private Path[] mIndicatorPaths;

    private GestureDetectorCompat mGestureDetector;

    /**
     * Holds the zoom point's x multiplied by 1000, so that its integer positions keep sub-pixel
     * precision; computeScroll divides by 1000 again.
     */
    private Scroller mScroller;
    /**
     * Only x is read: it is the centre of the zoomed window in zoomed-out draw coordinates, so its
     * offset from mDrawRect.left scaled by mTimeRange / width gives the centre time.
     */
    private PointF mZoomPoint;

    private EdgeEffect mLeftEdgeEffect;
    private EdgeEffect mRightEdgeEffect;

    private Bitmap mLogoBitmap;
    private Bitmap mArrowRightBitmap;

    /**
     * Rotation plus translation set on the canvas in fullscreen and rebuilt on every size change;
     * decibelDisplaySetup also uses it to map the indicator box into touch coordinates.
     */
    private Matrix mFullscreenMatrix = new Matrix();

    private ValueAnimator mPlaybackAnimator;
    private ValueAnimator mFadeOutAnimator;
    private ValueAnimator mFadeInAnimator;

    /**
     * Label text drawn above the current value, read from resources and measured in
     * decibelDisplaySetup.
     */
    private String mTopLabel;
    /**
     * Formatted current value with one decimal in the default locale, replaced by
     * updateCurrentValue.
     */
    private String mdBString;
    // mMeasurements are 1D values
    private float[] mMeasurements;

    // mPoints is the array of points that is required by canvas.drawLines(pts[]) method.
    private float[] mPoints;
    /**
     * X of the right-aligned (left-aligned when mirrored) max, mid and min labels beside the draw
     * rectangle.
     */
    private float mMainTextX;
    private float mTopTextY;
    private float mMidTextY;
    private float mBottomTextY;
    /**
     * Half the height of a digit, added to a line's y so a label's digits sit centred on that
     * line.
     */
    private float mTextYOffset;
    private float mCurrValueX;
    private float mCurrValueY;
    private float mCurrValueUnitX;
    private float mCurrValueLabelY;
    private float mCurrValueLabelX;
    private float mRectRadius;
    /**
     * Width of a "0" in the main text size, used to place the limit labels and to extend the
     * horizontal lines toward them.
     */
    private float mCharacterWidth;
    /**
     * Scale applied around the draw rectangle's centre during the fade-out animation; it is 1 at
     * all other times.
     */
    private float mCanvasScale = 1.f;
    /**
     * Fraction of the playback that one sample covers, equal to mInterval / mTimeRange, that is 1
     * / (n − 1).
     */
    private float mIndexInterval;
    /**
     * X of the playback line, recomputed on each playback animator frame.
     */
    private float mPlaybackX;

    /**
     * Three horizontal segments of four coordinates each, at the top, middle and bottom of the
     * draw rectangle, filled by setLimitStrings.
     */
    private float[] mHorizontalLines = new float[12];

    private Matrix mArrowLeftMatrix = new Matrix();
    private Matrix mArrowRightMatrix = new Matrix();
    private Matrix mLogoMatrix;

    /**
     * True for Arabic locales; time then runs right to left, labels move to the right side and
     * several text alignments flip.
     */
    private boolean mMirrored;
    /**
     * When fullscreen, reserves 48 dp below the graph unless cleared through setFullscreen.
     */
    private boolean mControlPadding = true;
    private boolean mDrawCurrentValue = true;
    private boolean mIsFlipped = false;
    private boolean mIsFullscreen = false;
    /**
     * Set by setMeasurements when the recording has at least mMeasurementsZoomedIn samples;
     * without it every gesture except the indicator tap is ignored.
     */
    private boolean mZoomable;
    private boolean mZoomed;
    private boolean mIndicatorHidden = false;
    private boolean mLargeIndicator = false;
    /**
     * These flags stop computeScroll from absorbing into the same edge more than once per fling;
     * releaseEdgeEffects clears them on the next touch or fling.
     */
    private boolean mLeftEdgeEffectActive = false;
    private boolean mRightEdgeEffectActive = false;
    /**
     * When set, onDraw shows only the backgrounds and a "No data" text, and the playback methods
     * do nothing.
     */
    private boolean mNoData = false;

    /**
     * Sized by initZoomedIn (nine entries reused on every scroll) or by initZoomedOut (sized to
     * the label count); the draw methods iterate their full lengths.
     */
    private String[] mTimeLabelStrings;
    private Path[] mVerticalLines;
    private float[] mTimeLabelX;

    /**
     * Last sample index shown during playback, so the indicator text is reformatted only when the
     * index changes.
     */
    private int mPrevIndex;
    private String mMaxString = "0.0";
    private String mMidString = "0.0";
    private String mMinString = "0.0";
    private int mTimeCharacterWidth;
    /**
     * Half-open range of samples drawn when zoomed, clamped to the array by updateZoomed; it
     * yields end − start line segments.
     */
    private int mZoomedStartIndex;
    private int mZoomedEndIndex;
    /**
     * Width in pixels the whole recording would take at the zoomed scale; scroll and fling speeds
     * are divided by it to move the zoom point in zoomed-out pixels. Example: 60 s, 900 px width
     * gives 60 px/s and 3600 px, so a 120 px drag moves the point by 30 px, which is 2 s.
     */
    private int mZoomedPxSize;
    /**
     * Limits over every raw sample, rounded outward to multiples of 10 by setZoomedLimits; used
     * when zoomed and for the unzoomable whole view.
     */
    private float mZoomeddBMax;
    private float mZoomeddBMin;
    private float mZoomeddBRange;
    private float mZoomedPxPerSecond;
    /**
     * Zoomed start time recorded by saveZoomedTimed; setZoomed uses it to place the zoom point
     * when a relayout keeps the zoom state unchanged.
     */
    private float mEnterFullscreenStartTime;
    /**
     * Recording length in seconds, mInterval × (n − 1).
     */
    private float mTimeRange;
    /**
     * Limits over the averaged buckets of the zoomed-out view, set by setLimits.
     */
    private float mdBMax;
    private float mdBMin;
    private float mdBRange;

    /**
     * Seconds between samples, used until setMeasurementInterval replaces it.
     */
    private double mInterval = 0.27863946533203127;
    /**
     * Samples covering the 15-second window plus one so both ends have a point; for a 0.5 s
     * interval this is ceil(30) + 1 = 31.
     */
    private int mMeasurementsZoomedIn = (int) Math.ceil(ZOOMED_TIME_RANGE / mInterval) + 1;
    /**
     * Target number of averaged buckets for the zoomed-out view of a zoomable recording.
     */
    private int mMeasurementsZoomedOut = 60;

    /**
     * The background fills the padded view, or the rotated padded view in fullscreen; the graph
     * itself is drawn inside mDrawRect.
     */
    private RectF mBackgroundRect = new RectF(0, 0, 1, 1);
    private RectF mDrawRect = new RectF(0, 0, 1, 1);

    /**
     * Clip for the indicator box; the rounded rectangle behind it reaches past the clip by the
     * corner radius on the outer sides, so only the corner facing into the graph appears rounded.
     */
    private RectF mCurrValueClipRect = new RectF(0, 0, 1, 1);
    /**
     * Touch area of the indicator in unrotated view coordinates, matching mCurrValueClipRect
     * except in fullscreen, where it is mapped through mFullscreenMatrix.
     */
    private RectF mIndicatorClickRect = new RectF(mCurrValueClipRect);
    private RectF mCurrValueRectF = new RectF(0, 0, 1, 1);
    /**
     * Clip for the zoomed time labels, half a character wider than the draw rectangle at each
     * side, so labels scrolling past an edge are cut there.
     */
    private RectF mBottomTextRect = new RectF(0, 0, 1, 1);

    /**
     * Unit label drawn at the lower right of the zoomed-out graph; initZoomedOut switches it
     * between seconds, minutes and hours.
     */
    private String mTimeUnitString = "[s.]";
    /**
     * Unit drawn after the current value; setWeightingString changes its text alignment as well.
     */
    private String mWeightingString = "dB(A)";

    /**
     * Gesture handling for the whole view: taps toggle the indicator, double taps toggle zoom, and
     * scrolls and flings move the zoomed window.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        // Returning true claims the gesture so later events reach the detector; a touch on the
        // indicator is claimed even for unzoomable data so the tap can toggle it, and any other
        // claimed touch lets the edge glows fade.
        @Override
        public boolean onDown(MotionEvent e) {
            if (mDrawCurrentValue) {
                if (mIndicatorClickRect.contains((int) e.getX(), (int) e.getY())) {
                    return true;
                }
            }
            if (!mZoomable) {
                return false;
            }

            releaseEdgeEffects();

            return true;
        }

        // Centres the zoomed window on the tapped time, clamped to keep the window inside the
        // recording, then starts the fade whose end toggles the zoom state, so the same gesture
        // zooms in and out.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!mZoomable) {
                return false;
            }

            float doubleTapX;
            float doubleTapY;

            // In fullscreen the canvas is rotated, so the screen's y runs along the graph's time
            // axis and its x along the dB axis; flipped mode also adds the draw rectangle's offset
            // inside the background.
            if (mIsFullscreen) {
                if (mIsFlipped) {
                    doubleTapX = e.getY() + (mDrawRect.left - mBackgroundRect.left);
                } else {
                    doubleTapX = e.getY();
                }
            } else {
                doubleTapX = e.getX();
            }
            if (mIsFullscreen) {
                doubleTapY = e.getX();
            } else {
                doubleTapY = e.getY();
            }

            // Taps outside the plotted area are consumed without zooming.
            if (!mDrawRect.contains(doubleTapX, doubleTapY)) {
                return true;
            }

            mZoomPoint.set(doubleTapX, doubleTapY);

            float zoomStartTime;

            // Example: range 60 s, width 900, left 50 and tap x 500 give 60 × 450 / 900 = 30 s at
            // the tap, so the window starts at 22.5 s.
            if (!mIsFullscreen) {
                zoomStartTime = (mTimeRange * (mZoomPoint.x - mDrawRect.left) / mDrawRect.width()) - ZOOMED_TIME_RANGE / 2.0f;
            } else if (mIsFlipped) {
                zoomStartTime = (mTimeRange * (mDrawRect.right - mZoomPoint.x) / mDrawRect.width()) - ZOOMED_TIME_RANGE / 2.0f;
            } else {
                zoomStartTime = mTimeRange * (mZoomPoint.x - mDrawRect.left) / mDrawRect.width() - ZOOMED_TIME_RANGE / 2.0f;
            }

            // A window starting before 0 puts the zoom point at the x of 7.5 s; with the numbers
            // above that is 7.5 × 900 / 60 + 50 = 162.5.
            if (zoomStartTime < 0) {
                mZoomPoint.x = (ZOOMED_TIME_RANGE / 2.f) * mDrawRect.width() / mTimeRange + mDrawRect.left;
            }
            if (zoomStartTime + ZOOMED_TIME_RANGE > mTimeRange) {
                mZoomPoint.x = (mTimeRange - (ZOOMED_TIME_RANGE / 2.0f)) * mDrawRect.width() / mTimeRange + mDrawRect.left;
            }

            // The zoom state itself changes in the fade-out end listener, after the 400 ms fade.
            mFadeOutAnimator.setDuration(400).start();
            return true;
        }

        // A tap on the indicator collapses it to its arrow or expands it again; other single taps
        // are not consumed.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDrawCurrentValue) {
                if (mIndicatorClickRect.contains((int) e.getX(), (int) e.getY())) {
                    setIndicatorHidden(!mIndicatorHidden);
                    return true;
                }
            }
            return false;
        }

        // Moves the zoomed window by the drag, converting zoomed pixels to zoomed-out pixels, and
        // shows an edge glow for the part of the drag that would pass either end.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mZoomable || !mZoomed) {
                return false;
            }

            // Move the zoom point by the scroll distance scaled to the zoomed-out width
            if (mIsFullscreen) {
                // In fullscreen the vertical drag moves along time, reversed when flipped to match
                // the opposite rotation.
                mZoomPoint.x += (mIsFlipped ? -distanceY : distanceY) * mDrawRect.width() / mZoomedPxSize;
            } else {
                mZoomPoint.x += distanceX * mDrawRect.width() / mZoomedPxSize;
            }

            // Same clamp as a double tap; after it the zoom point lies between the x of 7.5 s and
            // the x of mTimeRange − 7.5 s.
            float zoomStartTime = mTimeRange * (mZoomPoint.x - mDrawRect.left) / mDrawRect.width() - ZOOMED_TIME_RANGE / 2.f;
            float overscrollSeconds = 0.f;

            if (zoomStartTime < 0.f) {
                mZoomPoint.x = (ZOOMED_TIME_RANGE / 2.f) * mDrawRect.width() / mTimeRange + mDrawRect.left;
                // overscrollSeconds holds the overshoot in seconds, negative past the start and
                // positive past the end.
                overscrollSeconds = zoomStartTime;
            }

            float zoomEndTime = zoomStartTime + ZOOMED_TIME_RANGE;

            if (zoomEndTime > mTimeRange) {
                overscrollSeconds = zoomEndTime - mTimeRange;
                mZoomPoint.x = (mTimeRange - (ZOOMED_TIME_RANGE / 2.f)) * mDrawRect.width() / mTimeRange + mDrawRect.left;
            }

            // Rebuilds the points and labels for the clamped point before the edge effects are
            // pulled.
            updateZoomed();

            // The pull is the overshoot in zoomed pixels over the draw width, for example 1 s × 60
            // px/s / 900 ≈ 0.067; the displacement is the finger's place across the graph height,
            // reversed where the rotated edge runs the other way.
            if (overscrollSeconds < 0) {
                if (!mIsFullscreen) {
                    float displacement = (e2.getY() - mDrawRect.top) / mDrawRect.height();
                    float pullDistance = -overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width();
                    mLeftEdgeEffect.onPull(pullDistance, 1 - displacement);
                } else {
                    if (mIsFlipped) {
                        float pullDistance = -overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width();
                        float displacement = (e2.getX() - mDrawRect.top) / mDrawRect.height();
                        mLeftEdgeEffect.onPull(pullDistance, 1 - displacement);
                    } else {
                        float pullDistance = -overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width();
                        float displacement = (e2.getX() - mDrawRect.top) / mDrawRect.height();
                        mLeftEdgeEffect.onPull(pullDistance, displacement);
                    }
                }
                // Marks the edge as pulled so computeScroll does not also absorb a fling there.
                mLeftEdgeEffectActive = true;
            }
            if (overscrollSeconds > 0) {
                if (!mIsFullscreen) {
                    float displacement = (e2.getY() - mDrawRect.top) / mDrawRect.height();
                    float pullDistance = (overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width());
                    mRightEdgeEffect.onPull(pullDistance, displacement);
                } else {
                    if (mIsFlipped) {
                        float displacement = (e2.getX() - mDrawRect.top) / mDrawRect.height();
                        float pullDistance = (overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width());
                        mRightEdgeEffect.onPull(pullDistance, displacement);
                    } else {
                        float displacement = (e2.getX() - mDrawRect.top) / mDrawRect.height();
                        float pullDistance = (overscrollSeconds * mZoomedPxPerSecond / mDrawRect.width());
                        mRightEdgeEffect.onPull(pullDistance, 1 - displacement);
                    }
                }
                mRightEdgeEffectActive = true;
            }

            return true;
        }

        // Starts a fling of the zoom point unless it already sits at the end it would move toward;
        // the fling runs through mScroller and computeScroll.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mZoomable || !mZoomed) {
                return false;
            }

            // In fullscreen the vertical velocity runs along time, reversed when flipped.
            if (mIsFullscreen) {
                velocityX = mIsFlipped ? -velocityY : velocityY;
            }

            // Zoomed-out width of half a window; the zoom point must stay at least this far inside
            // each edge. For 60 s and 900 px that is 7.5 / 60 × 900 = 112.5 px.
            float overscrollOffset = ZOOMED_TIME_RANGE / 2.f / mTimeRange * mDrawRect.width();
            if (-velocityX < 0 && mZoomPoint.x <= mDrawRect.left + overscrollOffset
                    || -velocityX > 0 && mZoomPoint.x >= mDrawRect.width() + mDrawRect.left - overscrollOffset) {
                return false;
            }

            releaseEdgeEffects();

            mScroller.forceFinished(true);

            // Friction shrinks as recordings get longer, 50 for 60 s and 5 for 600 s, so long
            // recordings fling further; 0.001 is the floor.
            float friction = Math.max(3000.f / mTimeRange, 0.001f);
            mScroller.setFriction(friction);
            // Start and bounds are zoom-point x values × 1000; the velocity is reversed because
            // dragging right moves the window back in time, then scaled from zoomed to zoomed-out
            // pixels and × 1000; y starts at 0 with no velocity.
            mScroller.fling((int) (mZoomPoint.x * 1000),
                    0,
                    (int) (-velocityX * 1000 * mDrawRect.width() / mZoomedPxSize),
                    0,
                    (int) ((mDrawRect.left + overscrollOffset) * 1000),
                    (int) ((mDrawRect.right - overscrollOffset) * 1000),
                    0,
                    (int) mDrawRect.height());

            // Requests a frame so computeScroll starts advancing the fling.
            postInvalidateOnAnimation();
            return true;
        }
    };

    /**
     * Builds the paints, gesture detector, scroller, edge effects, bitmaps and animators; nothing
     * can be laid out or plotted until onSizeChanged and setMeasurements run.
     */
    public SavedHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Arabic text uses the default typeface.
        Typeface bodyFont = Locale.getDefault().getLanguage().startsWith("ar") ? Typeface.DEFAULT : ResourcesCompat.getFont(getContext(), R.font.body_font);
        Typeface titleFont = ResourcesCompat.getFont(getContext(), R.font.title_font);
        // Mirroring uses the same Arabic test as the body typeface choice.
        mMirrored = Locale.getDefault().getLanguage().startsWith("ar");

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, getContext().getTheme()));

        mDrawRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawRectPaint.setStyle(Paint.Style.FILL);
        mDrawRectPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, getContext().getTheme()));

        mMeasurementLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMeasurementLinePaint.setStyle(Paint.Style.STROKE);
        mMeasurementLinePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mMeasurementLinePaint.setStrokeWidth(2.f);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        // Limit labels sit left of the graph and align right, or sit right of it and align left
        // when mirrored.
        mTextPaint.setTextAlign(mMirrored ? Paint.Align.LEFT : Paint.Align.RIGHT);
        mTextPaint.setTypeface(bodyFont);


        mSmallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallTextPaint.setStyle(Paint.Style.FILL);
        mSmallTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mSmallTextPaint.setAlpha(128);
        mSmallTextPaint.setTextAlign(Paint.Align.RIGHT);
        mSmallTextPaint.setTypeface(bodyFont);

        mCurrValueBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueBackgroundPaint.setStyle(Paint.Style.FILL);
        mCurrValueBackgroundPaint.setColor(0x80000000);

        mCurrValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValuePaint.setStyle(Paint.Style.FILL);
        mCurrValuePaint.setColor(0xffffffff);
        mCurrValuePaint.setTextAlign(Paint.Align.RIGHT);
        mCurrValuePaint.setTypeface(bodyFont);

        mCurrValueUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueUnitPaint.setStyle(Paint.Style.FILL);
        mCurrValueUnitPaint.setColor(0xffffffff);
        mCurrValueUnitPaint.setTextAlign(Paint.Align.RIGHT);
        mCurrValueUnitPaint.setTypeface(bodyFont);


        mCurrValueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrValueLabelPaint.setStyle(Paint.Style.FILL);
        mCurrValueLabelPaint.setColor(0xffffffff);
        mCurrValueLabelPaint.setTextAlign(mMirrored ? Paint.Align.LEFT : Paint.Align.RIGHT);
        mCurrValueLabelPaint.setTypeface(titleFont);

        // The time paints copy the text paint's colour and typeface and change only their
        // alignment; their sizes are set in onSizeChanged.
        mTimeLabelPaint = new Paint(mTextPaint);
        mTimeLabelPaint.setTextAlign(Paint.Align.CENTER);

        mTimeUnitLabelPaint = new Paint(mTextPaint);
        mTimeUnitLabelPaint.setTextAlign(Paint.Align.RIGHT);

        mLogoPaint = new Paint(mMeasurementLinePaint);

        mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPathPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 4 px drawn and 4 px skipped.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{4, 4}, 0);
        mPathPaint.setPathEffect(dashPathEffect);
        mPathPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));
        mPathPaint.setAlpha(128);
        mPathPaint.setStrokeWidth(2.f);

        // Filled in onSizeChanged, where the draw rectangle is known.
        mIndicatorPaths = new Path[2];

        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScroller = new Scroller(getContext());

        mZoomPoint = new PointF();

        mLeftEdgeEffect = new EdgeEffect(getContext());
        mRightEdgeEffect = new EdgeEffect(getContext());


        mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_logo_scaled);
        mLogoMatrix = new Matrix();

        mArrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_arrow);

        mTopLabel = context.getString(R.string.history_view_level_label);
        // Shows zero, with the locale's decimal separator, until a value arrives.
        mdBString = String.format(Locale.getDefault(), "%.1f", 0.f);

        // Animates a fraction from the start fraction to 1 over the remaining playback time; the
        // line x runs from the left edge, or from the right edge when mirrored.
        mPlaybackAnimator = ValueAnimator.ofFloat(0.f, 1.f);
        mPlaybackAnimator.setInterpolator(new LinearInterpolator());
        mPlaybackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float playbackX = (float) animation.getAnimatedValue();
                mPlaybackX = mMirrored ? mDrawRect.right - mDrawRect.width() * playbackX : mDrawRect.width() * playbackX + mDrawRect.left;

                // mIndexInterval is 1 / (n − 1), so this evaluates to fraction × (n − 1),
                // clamped to [0, n − 1]. With 101 samples and fraction 0.5 the index is 50.
                int index = Math.min(Math.max((int) (playbackX / mIndexInterval), 0), mMeasurements.length - 1);
                // Reformats the indicator only when playback reaches a new sample.
                if (index != mPrevIndex) {
                    float dB = mMeasurements[index];
                    updateCurrentValue(dB);
                }

                mPrevIndex = index;
                invalidate();
            }
        });

        // Runs 255 to 0: it fades the line and scales it up to 1.2× while zooming in or down to
        // 0.8× while zooming out; at value 128 the scale is 1 + 0.2 × (1 − 128/255) ≈ 1.10.
        mFadeOutAnimator = ValueAnimator.ofInt(0xff, 0);
        mFadeOutAnimator.setInterpolator(new LinearInterpolator());
        mFadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                mMeasurementLinePaint.setAlpha(value);
                if (!mZoomed) {
                    mCanvasScale = 1.f + 0.2f * (1.f - value / (float) 0xff);
                } else {
                    mCanvasScale = 1.f - 0.2f * (1.f - value / (float) 0xff);
                }
                postInvalidateOnAnimation();
            }
        });
        mFadeOutAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Resets the scale, toggles zoom, which rebuilds the points for the new view, then
            // fades the line back in over 400 ms.
            @Override
            public void onAnimationEnd(Animator animation) {
                mCanvasScale = 1.f;
                setZoomed(!mZoomed);
                mFadeInAnimator.setDuration(400).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Restores only the line's alpha; the scale was already reset at the end of the fade-out.
        mFadeInAnimator = ValueAnimator.ofInt(0, 0xff);
        mFadeInAnimator.setInterpolator(new LinearInterpolator());
        mFadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMeasurementLinePaint.setAlpha((int) animation.getAnimatedValue());
                postInvalidateOnAnimation();
            }
        });
    }

    /**
     * Lays out the background, draw rectangle, fullscreen matrix, text sizes and label positions,
     * then rebuilds the indicator and the plotted points; setFullscreen and setFlipped call it
     * directly to relayout.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        float padWidth;
        float padHeight;
        // In fullscreen the canvas is rotated, so the background takes the view's height as its
        // width and its width as its height.
        if (mIsFullscreen) {
            padWidth = getPaddingTop() + getPaddingBottom();
            padHeight = getPaddingStart() + getPaddingEnd();
            mBackgroundRect.set(0, 0, height - padHeight, width - padWidth);
            mBackgroundRect.offsetTo(getPaddingStart(), getPaddingTop());
        } else {
            padWidth = getPaddingStart() + getPaddingEnd();
            padHeight = getPaddingTop() + getPaddingBottom();
            mBackgroundRect.set(0, 0, width - padWidth, height - padHeight);
            mBackgroundRect.offsetTo(getPaddingStart(), getPaddingTop());
        }

        // Rotates by 90°, or −90° when flipped, then translates so the rotated content lands back
        // inside the view.
        mFullscreenMatrix.reset();
        if (mIsFlipped) {
            mFullscreenMatrix.setRotate(-90);
            mFullscreenMatrix.postTranslate(0, mBackgroundRect.width());
        } else {
            mFullscreenMatrix.setRotate(90);
            mFullscreenMatrix.postTranslate(mBackgroundRect.height(), 0);
        }

        // Text is 6 % of the background height, 20 % larger when mirrored; the limit labels grow
        // by a further 25 % when mirrored.
        float textSize = mMirrored ? MAIN_TEXT_SCALE * mBackgroundRect.height() * 1.2f : MAIN_TEXT_SCALE
                * mBackgroundRect.height();
        float gap = 0.5f * textSize;

        // Space left of the graph for the limit labels, 7 % of the background width.
        float leftAlignPos = mBackgroundRect.width() * 0.07f;

        float hTextSize = (mMirrored) ? textSize * 1.25f : textSize;
        mTextPaint.setTextSize(hTextSize);
        Rect textBounds = new Rect();
        // The size of a single digit in the label paint sets the vertical centring offset and the
        // label spacing.
        mTextPaint.getTextBounds("0", 0, 1, textBounds);
        mTextYOffset = textBounds.height() / 2.f;
        mCharacterWidth = textBounds.width();

        float subTextSize = SUB_TEXT_SCALE * textSize;
        mSmallTextPaint.setTextSize(subTextSize);
        mTimeLabelPaint.setTextSize(subTextSize);
        mTimeUnitLabelPaint.setTextSize(TIME_UNIT_LABEL_SCALE * textSize);
        Rect unitBounds = new Rect();
        mTimeUnitLabelPaint.getTextBounds("0", 0, 1, unitBounds);
        mTimeCharacterWidth = unitBounds.width();

        // The 48 dp reservation applies only in fullscreen and only while mControlPadding is set.
        int fullScreenPadding;
        if (mIsFullscreen) {
            if (mControlPadding) {
                fullScreenPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            } else {
                fullScreenPadding = 0;
            }

            // The draw width leaves 1.25 × leftAlignPos; mirrored layouts shift by only a quarter
            // of it so the label space ends up on the right. Its height leaves the text size plus
            // a gap for the time labels, and its top sits 1.5 gaps down. Example: background width
            // 1000 gives leftAlignPos 70, width 1000 − 87 = 913 and left offset 70, or 17.5 when
            // mirrored.
            if (mMirrored) {
                mDrawRect.set(0, 0, height - padHeight - (int) (leftAlignPos * 1.25f), width - padWidth - (int) textSize - gap - fullScreenPadding);
                mDrawRect.offsetTo(getPaddingStart() + leftAlignPos * 0.25f, getPaddingTop() + (int) (gap + gap * 0.5f));
            } else {
                mDrawRect.set(0, 0, height - padHeight - (int) (leftAlignPos * 1.25f), width - padWidth - (int) textSize - gap - fullScreenPadding);
                mDrawRect.offsetTo(getPaddingStart() + (int) leftAlignPos, getPaddingTop() + (int) (gap + gap * 0.5f));
            }

        } else {
            if (mMirrored) {
                mDrawRect.set(0, 0, width - padWidth - (int) (leftAlignPos * 1.25f), height - padHeight - (int) textSize - gap);
                mDrawRect.offsetTo(getPaddingStart() + leftAlignPos * 0.25f, getPaddingTop() + (int) (gap + gap * 0.5f));
            } else {
                mDrawRect.set(0, 0, width - padWidth - (int) (leftAlignPos * 1.25f), height - padHeight - (int) textSize - gap);
                mDrawRect.offsetTo(getPaddingStart() + (int) leftAlignPos, getPaddingTop() + (int) (gap + gap * 0.5f));
            }
        }


        // Must follow the draw rectangle layout, because the indicator is placed against the draw
        // rectangle's edges.
        decibelDisplaySetup();

        // Spans the draw width plus one character, starting half a character left of the graph,
        // just below it.
        mBottomTextRect.set(0, 0, mDrawRect.width() + textBounds.width(), textBounds.height());
        mBottomTextRect.offsetTo(mDrawRect.left - textBounds.width() * 0.5f, mDrawRect.bottom);

        // Limit labels are aligned toward the graph, a character's width away from it.
        mMainTextX = mMirrored ? mDrawRect.right + mCharacterWidth : mDrawRect.left - textBounds.width();
        mTopTextY = mDrawRect.top + mTextYOffset;
        mMidTextY = mDrawRect.centerY() + mTextYOffset;
        mBottomTextY = mDrawRect.bottom + mTextYOffset;

        mIndicatorPaths[0] = new Path();
        final float bottomIndicator = mDrawRect.centerY() + mDrawRect.height() * 0.25f;
        mIndicatorPaths[0].moveTo(mDrawRect.left, bottomIndicator);
        mIndicatorPaths[0].lineTo(mDrawRect.right, bottomIndicator);

        mIndicatorPaths[1] = new Path();
        final float topIndicator = mDrawRect.centerY() - mDrawRect.height() * 0.25f;
        mIndicatorPaths[1].moveTo(mDrawRect.left, topIndicator);
        mIndicatorPaths[1].lineTo(mDrawRect.right, topIndicator);

        // Both depend on the draw width, so they are recomputed here; before the first size change
        // mZoomedPxPerSecond is 0, which makes the value computed in setMeasurements 0 too.
        mZoomedPxPerSecond = mDrawRect.width() / ZOOMED_TIME_RANGE;

        mZoomedPxSize = (int) (mTimeRange * mZoomedPxPerSecond);

        // Sized height by width because drawEdgeEffects draws each effect rotated along a vertical
        // edge.
        mLeftEdgeEffect.setSize((int) mDrawRect.height(), (int) mDrawRect.width());
        mRightEdgeEffect.setSize((int) mDrawRect.height(), (int) mDrawRect.width());

        // With data present, setZoomed rebuilds the points for the current zoom state at the new
        // size.
        if (mMeasurements == null || mMeasurements.length <= 1) {
            mNoData = true;
        } else {
            setZoomed(mZoomed);
        }
    }

    /**
     * Lays out the current-value box at the draw rectangle's top right corner, or top left when
     * mirrored: the label on top, the number below it and the unit beside the number, then the
     * logo below, with the collapsed arrow and the click area. Sizes come from the number text
     * size, measured with "000.0" as a wide value.
     */
    private void decibelDisplaySetup() {
        float textSize = mMirrored ? MAIN_TEXT_SCALE * mBackgroundRect.height() * 1.2f : MAIN_TEXT_SCALE
                * mBackgroundRect.height();

        float decibelNumberSize = 1.35f * textSize;

        if (mLargeIndicator) {
            decibelNumberSize *= LARGE_INDICATOR_TEXT_SIZE_MULTIPLIER;
        }

        mCurrValuePaint.setTextSize(decibelNumberSize);
        Rect numberBounds = new Rect();
        mCurrValuePaint.getTextBounds("000.0", 0, 5, numberBounds);

        mCurrValueUnitPaint.setTextSize(0.5f * mCurrValuePaint.getTextSize());
        Rect unitBounds = new Rect();
        mCurrValueUnitPaint.getTextBounds("dB(A)", 0, 5, unitBounds);

        mCurrValueLabelPaint.setTextSize(0.9f * mCurrValuePaint.getTextSize());
        Rect labelBounds = new Rect();
        mCurrValueLabelPaint.getTextBounds(mTopLabel, 0, mTopLabel.length(), labelBounds);

        float numberMargin = 0.2f * mCurrValuePaint.getTextSize();
        float labelMargin = 0.4f * mCurrValuePaint.getTextSize();
        float unitMargin = 0.35f * mCurrValuePaint.getTextSize();
        float padding = 0.1f * mCurrValuePaint.getTextSize();
        float startVPadding = 0.3f * mCurrValuePaint.getTextSize();

        mRectRadius = 0.2f * mCurrValuePaint.getTextSize();

        // The label's baseline sits one label height plus a margin below the top, and the number's
        // baseline one number height plus a margin below that.
        mCurrValueLabelY = mDrawRect.top + labelBounds.height() + labelMargin;

        mCurrValueY = mCurrValueLabelY + numberBounds.height() + unitMargin;

        // Not mirrored, the right-aligned unit ends one padding inside the right edge and the
        // right-aligned number ends one margin plus the unit width before it; mirrored, the order
        // is reversed from the left edge.
        mCurrValueUnitX = mMirrored ? mDrawRect.left + padding + unitBounds.width() : mDrawRect.right
                - padding;

        mCurrValueX = mMirrored ? mCurrValueUnitX + numberMargin + numberBounds.width() : mCurrValueUnitX
                - numberMargin - unitBounds.width();

        mCurrValueLabelX = mMirrored ? mCurrValueUnitX : mCurrValueX;

        // Height from the graph top to the top of the unit text; the arrow is scaled to this
        // height so the collapsed box is exactly the arrow.
        float endVPadding = mCurrValueY - unitBounds.height() - mDrawRect.top;

        float arrowScale = endVPadding / mArrowRightBitmap.getHeight();

        float arrowWidth = mArrowRightBitmap.getWidth() * arrowScale;

        // Both arrow matrices cover the same box at the corner; the second uses a negative x
        // scale, shifted by the arrow width, to draw the bitmap mirrored.
        mArrowRightMatrix.setTranslate(mMirrored ? mDrawRect.left : mDrawRect.right
                - arrowWidth, mDrawRect.top);
        mArrowRightMatrix.preScale(arrowScale, arrowScale);

        mArrowLeftMatrix.setTranslate(mMirrored ? mDrawRect.left + arrowWidth : mDrawRect.right,
                mDrawRect.top);
        mArrowLeftMatrix.preScale(-arrowScale, arrowScale);

        // For a plain "dB" unit, which setWeightingString aligns left, the unit starts just right
        // of the number instead of ending at the edge.
        if (!mMirrored && mWeightingString.equals("dB")) {
            mCurrValueUnitX = mCurrValueX + numberMargin;
        }


        // Box width is the wider of label and number plus the unit, a margin and six paddings; the
        // logo takes 80 % of that width and is centred below the number.
        float indicatorWidth = padding * 6.f + numberMargin
                + unitBounds.width() + Math.max(labelBounds.width(), numberBounds.width());

        float logoScale = indicatorWidth / mLogoBitmap.getWidth() * 0.8f;
        float logoWidth = logoScale * mLogoBitmap.getWidth();

        float indicatorHeight = labelMargin + labelBounds.height() + unitMargin + numberBounds.height()
                + logoScale
                * mLogoBitmap.getHeight() + startVPadding * 2.f;

        mLogoMatrix = new Matrix();
        mLogoMatrix.setTranslate((mMirrored ? mDrawRect.left : mDrawRect.right - indicatorWidth)
                + (indicatorWidth - logoWidth) * 0.5f, mCurrValueY + startVPadding);
        mLogoMatrix.preScale(logoScale, logoScale);

        // When hidden, the clip and background shrink to the arrow's box; otherwise they cover the
        // whole indicator.
        if (mIndicatorHidden) {
            if (mMirrored) {
                mCurrValueClipRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.left + arrowWidth, mDrawRect.top + endVPadding);
                mCurrValueRectF.set(mDrawRect.left - mRectRadius, mDrawRect.top - mRectRadius,
                        mDrawRect.left + arrowWidth, mDrawRect.top + endVPadding);

            } else {
                mCurrValueClipRect.set(mDrawRect.right - arrowWidth, mDrawRect.top, mDrawRect.right, mDrawRect.top + endVPadding);
                mCurrValueRectF.set(mDrawRect.right - arrowWidth, mDrawRect.top - mRectRadius, mDrawRect.right + mRectRadius,
                        mDrawRect.top + endVPadding);
            }
        } else {
            if (mMirrored) {
                mCurrValueClipRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.left + indicatorWidth,
                        mDrawRect.top + indicatorHeight);
                mCurrValueRectF.set(mDrawRect.left - mRectRadius, mDrawRect.top - mRectRadius,
                        mDrawRect.left + indicatorWidth, mDrawRect.top + indicatorHeight);

            } else {
                mCurrValueClipRect.set(mDrawRect.right - indicatorWidth, mDrawRect.top, mDrawRect.right,
                        mDrawRect.top + indicatorHeight);
                mCurrValueRectF.set(mDrawRect.right - indicatorWidth, mDrawRect.top - mRectRadius,
                        mDrawRect.right + mRectRadius, mDrawRect.top + indicatorHeight);
            }
        }
        // Touches arrive in unrotated view coordinates, so in fullscreen the click area is the
        // clip box mapped through the rotation.
        if (mIsFullscreen) {
            mFullscreenMatrix.mapRect(mIndicatorClickRect, mCurrValueClipRect);
        } else {
            mIndicatorClickRect.set(mCurrValueClipRect);
        }
    }

    /**
     * The detector consumes everything it claims; other events fall back to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Advances a running fling: when the scroller passes an end whose edge effect is idle and not
     * yet marked, that effect absorbs the current velocity; every step then moves the zoom point
     * to the scroller position and rebuilds the window.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean needsInvalidate = false;

        if (mZoomed && mScroller.computeScrollOffset()) {
            // The scroller works in thousandths of a pixel, as set up in onFling.
            final float zoomPointX = mScroller.getCurrX() / 1000.f;

            float overscrollOffset = ZOOMED_TIME_RANGE / 2.f / mTimeRange * mDrawRect.width();

            if (zoomPointX < mDrawRect.left + overscrollOffset
                    && mLeftEdgeEffect.isFinished()
                    && !mLeftEdgeEffectActive) {
                needsInvalidate = true;
                mLeftEdgeEffect.onAbsorb((int) mScroller.getCurrVelocity());
                mLeftEdgeEffectActive = true;
            } else if (zoomPointX > mDrawRect.right - overscrollOffset
                    && mRightEdgeEffect.isFinished()
                    && !mRightEdgeEffectActive) {
                needsInvalidate = true;
                mRightEdgeEffect.onAbsorb((int) mScroller.getCurrVelocity());
                mRightEdgeEffectActive = true;
            } else {
                mZoomPoint.x = zoomPointX;

                updateZoomed();
            }

            mZoomPoint.x = zoomPointX;

            updateZoomed();
            needsInvalidate = true;
        }

        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * In fullscreen the rotation is set first so everything below is drawn rotated; the indicator
     * is drawn over the graph, and the time unit appears only in the zoomed-out view.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIsFullscreen) {
            canvas.setMatrix(mFullscreenMatrix);
        }

        // No data: only the backgrounds and a centred notice are drawn.
        if (mNoData) {
            canvas.drawRect(mBackgroundRect, mBackgroundPaint);
            canvas.drawRect(mDrawRect, mDrawRectPaint);
            canvas.drawText("No data", mDrawRect.centerX(), mDrawRect.centerY(), mTextPaint);

            return;
        }

        if (mZoomed) {
            drawZoomedIn(canvas);
        } else {
            drawZoomedOut(canvas);

            // The playback line is drawn only in the zoomed-out view.
            if (mPlaybackAnimator.isRunning()) {
                canvas.drawLine(mPlaybackX, mDrawRect.top, mPlaybackX, mDrawRect.bottom,
                        mMeasurementLinePaint);
            }
        }

        if (mDrawCurrentValue) {
            if (!mIndicatorHidden) {
                // The rounded background is clipped so only its inner corner is rounded; logo and
                // arrow are drawn after the clip is removed.
                final int save = canvas.save();

                canvas.clipRect(mCurrValueClipRect);
                canvas.drawRoundRect(mCurrValueRectF, mRectRadius, mRectRadius,
                        mCurrValueBackgroundPaint);
                canvas.drawText(mTopLabel, mCurrValueLabelX, mCurrValueLabelY,
                        mCurrValueLabelPaint);
                canvas.drawText(mdBString, mCurrValueX, mCurrValueY,
                        mCurrValuePaint);
                canvas.drawText(mWeightingString, mCurrValueUnitX, mCurrValueY,
                        mCurrValueUnitPaint);
                canvas.restoreToCount(save);

                canvas.drawBitmap(mLogoBitmap, mLogoMatrix, mLogoPaint);
                if (mMirrored) {
                    canvas.drawBitmap(mArrowRightBitmap, mArrowLeftMatrix, mLogoPaint);
                } else {
                    canvas.drawBitmap(mArrowRightBitmap, mArrowRightMatrix, mLogoPaint);
                }
            } else {
                final int save = canvas.save();
                canvas.clipRect(mCurrValueClipRect);
                canvas.drawRoundRect(mCurrValueRectF, mRectRadius, mRectRadius,
                        mCurrValueBackgroundPaint);
                canvas.restoreToCount(save);

                if (mMirrored) {
                    canvas.drawBitmap(mArrowRightBitmap, mArrowRightMatrix, mLogoPaint);
                } else {
                    canvas.drawBitmap(mArrowRightBitmap, mArrowLeftMatrix, mLogoPaint);
                }
            }
        }

        if (!mZoomed) {
            canvas.drawText(mTimeUnitString, mDrawRect.right - mTimeCharacterWidth * 0.5f,
                    mDrawRect.bottom - mTextYOffset * 0.5f,
                    mTimeUnitLabelPaint);
        }
    }

    /**
     * Draws every point of mPoints and the grid paths inside the draw rectangle, scaled by the
     * fade; time and limit labels are drawn unclipped.
     */
    private void drawZoomedOut(Canvas canvas) {
        canvas.drawRect(mBackgroundRect, mBackgroundPaint);
        canvas.drawRect(mDrawRect, mDrawRectPaint);

        // Lower indicator line
        canvas.drawPath(mIndicatorPaths[0], mPathPaint);
        // Upper indicator line
        canvas.drawPath(mIndicatorPaths[1], mPathPaint);
        // HORIZONTAL LINES
        canvas.drawLines(mHorizontalLines, 0, mHorizontalLines.length, mPathPaint);

        int save = canvas.save();
        canvas.clipRect(mDrawRect);
        canvas.scale(mCanvasScale, mCanvasScale, mDrawRect.centerX(), mDrawRect.centerY());
        canvas.drawLines(mPoints, 0, mPoints.length, mMeasurementLinePaint);
        for (Path verticalLine : mVerticalLines) {
            canvas.drawPath(verticalLine, mPathPaint);
        }
        canvas.restoreToCount(save);


        for (int i = 0; i < mTimeLabelStrings.length; i++) {
            canvas.drawText(mTimeLabelStrings[i], mTimeLabelX[i],
                    mDrawRect.bottom + mTextYOffset * 1.8f,
                    mTimeLabelPaint);
        }

        canvas.drawLine(mDrawRect.left, mDrawRect.top, mDrawRect.left, mDrawRect.bottom,
                mPathPaint);
        canvas.drawLine(mDrawRect.right, mDrawRect.top, mDrawRect.right, mDrawRect.bottom,
                mPathPaint);
        canvas.drawText(mMaxString, mMainTextX, mTopTextY, mTextPaint);
        canvas.drawText(mMinString, mMainTextX, mBottomTextY, mTextPaint);
        canvas.drawText(mMidString, mMainTextX, mMidTextY, mTextPaint);
    }

    /**
     * Draws only the segments updateZoomed filled for the current window, clips the scrolling time
     * labels to mBottomTextRect, and draws the edge glows over the graph before the borders and
     * limit labels.
     */
    private void drawZoomedIn(Canvas canvas) {
        // Background of the graph
        canvas.drawRect(mBackgroundRect, mBackgroundPaint);
        canvas.drawRect(mDrawRect, mDrawRectPaint);

        // Lower indicator line
        canvas.drawPath(mIndicatorPaths[0], mPathPaint);
        // Upper indicator line
        canvas.drawPath(mIndicatorPaths[1], mPathPaint);
        // HORIZONTAL LINES
        canvas.drawLines(mHorizontalLines, 0, mHorizontalLines.length, mPathPaint);

        int save = canvas.save();
        canvas.clipRect(mDrawRect);
        canvas.scale(mCanvasScale, mCanvasScale, mDrawRect.centerX(), mDrawRect.centerY());
        final int numPts = (mZoomedEndIndex - mZoomedStartIndex) * 4; // multiply by 4 because each line has 4 coordinates
        canvas.drawLines(mPoints, 0, numPts, mMeasurementLinePaint);
        for (Path verticalLine : mVerticalLines) {
            canvas.drawPath(verticalLine, mPathPaint);
        }
        canvas.restoreToCount(save);

        int save2 = canvas.save();

        // Time labels below the graph
        canvas.clipRect(mBottomTextRect);
        for (int i = 0; i < mTimeLabelStrings.length; i++) {
            canvas.drawText(mTimeLabelStrings[i], mTimeLabelX[i],
                    mDrawRect.bottom + mTextYOffset * 1.8f,
                    mTimeLabelPaint);
        }
        canvas.restoreToCount(save2);
        drawEdgeEffects(canvas);

        canvas.drawLine(mDrawRect.left, mDrawRect.top, mDrawRect.left, mDrawRect.bottom, mPathPaint);
        canvas.drawLine(mDrawRect.right, mDrawRect.top, mDrawRect.right, mDrawRect.bottom, mPathPaint);
        canvas.drawText(mMaxString, mMainTextX, mTopTextY, mTextPaint);
        canvas.drawText(mMinString, mMainTextX, mBottomTextY, mTextPaint);
        canvas.drawText(mMidString, mMainTextX, mMidTextY, mTextPaint);
    }

    /**
     * Each EdgeEffect draws along its own top edge, so the canvas is moved to a corner and rotated
     * to lay the left effect up the left edge and the right effect down the right edge; frames
     * keep coming while either effect still animates.
     */
    private void drawEdgeEffects(Canvas canvas) {
        boolean needsEdgeInvalidate = false;
        if (!mLeftEdgeEffect.isFinished()) {
            final int save = canvas.save();
            canvas.translate(mDrawRect.left, mDrawRect.bottom);
            canvas.rotate(-90, 0, 0);
            needsEdgeInvalidate = mLeftEdgeEffect.draw(canvas);
            canvas.restoreToCount(save);
        }

        if (!mRightEdgeEffect.isFinished()) {
            final int save = canvas.save();
            canvas.translate(mDrawRect.right, mDrawRect.top);
            canvas.rotate(90, 0, 0);
            if (mRightEdgeEffect.draw(canvas)) {
                needsEdgeInvalidate = true;
            }
            canvas.restoreToCount(save);
        }

        if (needsEdgeInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Lets both glows fade and allows computeScroll to absorb at each edge again.
     */
    private void releaseEdgeEffects() {
        mLeftEdgeEffectActive
                = mRightEdgeEffectActive
                = false;
        mLeftEdgeEffect.onRelease();
        mRightEdgeEffect.onRelease();
    }

    /**
     * Sets up the zoomed-in graph.
     */
    private void initZoomedIn() {
        mTimeUnitString = "[s.]";
        mPoints = new float[mMeasurementsZoomedIn * 4];
        mTimeLabelX = new float[9];
        mTimeLabelStrings = new String[9];
        mVerticalLines = new Path[9];

        for (int i = 0; i < 9; i++) {
            mVerticalLines[i] = new Path();
        }

        setLimitStrings(true);
    }

    /**
     * Sets up the zoomed-out graph.
     */
    private void initZoomedOut() {
        // Unzoomable recordings plot every sample on the limits from setZoomedLimits, with time
        // labels every second up to 10 s and every 2 s above that. Example: 7 s gives labels 0 to
        // 6 and grid lines at 1 to 7 s.
        if (!mZoomable) {
            mPoints = new float[(mMeasurements.length - 1) * 4];
            float plotHeight = mDrawRect.height();
            // A negative step when mirrored makes time run from the right edge to the left.
            float xStep = mMirrored ? -mDrawRect.width() / (mMeasurements.length - 1)
                    : mDrawRect.width() / (mMeasurements.length - 1);

            float origin = mMirrored ? mDrawRect.right : mDrawRect.left;
            for (int i = 0; i < mMeasurements.length - 1; i++) {
                mPoints[i * 4] = origin + i * xStep;
                // Maps a dB value to y with the minimum at the bottom and the maximum at the top;
                // with limits 30 to 90, 60 dB lands halfway down.
                mPoints[i * 4 + 1] = mDrawRect.top + plotHeight * (1 - (mMeasurements[i] - mZoomeddBMin) / mZoomeddBRange);
                mPoints[i * 4 + 2] = origin + (i + 1) * xStep;
                mPoints[i * 4 + 3] = mDrawRect.top + plotHeight * (1 - (mMeasurements[i + 1] - mZoomeddBMin) / mZoomeddBRange);
            }

            final int labelDivisor = mTimeRange <= 10 ? 1 : 2;
            int numTimeLabels = (int) Math.ceil(mTimeRange / labelDivisor);

            mVerticalLines = new Path[numTimeLabels];
            mTimeLabelStrings = new String[numTimeLabels];
            mTimeLabelX = new float[numTimeLabels];
            float labelSpacing = mMirrored ? -mDrawRect.width() / (mTimeRange / labelDivisor)
                    : mDrawRect.width() / (mTimeRange / labelDivisor);
            for (int i = 0; i < mVerticalLines.length; i++) {
                // Grid lines start one spacing after the origin and reach half a height beyond the
                // rectangle; the clip in drawZoomedOut cuts them to the graph.
                float tabX = labelSpacing * i + labelSpacing + origin;
                mVerticalLines[i] = new Path();
                mVerticalLines[i].moveTo(tabX, mDrawRect.top - mDrawRect.height() * 0.5f);
                mVerticalLines[i].lineTo(tabX, mDrawRect.bottom + mDrawRect.height() * 0.5f);
            }
            for (int i = 0; i < mTimeLabelStrings.length; i++) {
                mTimeLabelStrings[i] = String.format(Locale.getDefault(), "%d", i * labelDivisor);
                mTimeLabelX[i] = labelSpacing * i + origin;
            }

            return;
        }

        // Longer recordings are averaged into about mMeasurementsZoomedOut buckets, each at least
        // 500 ms long. deltaMillis is in milliseconds. A 600 000 ms recording gives 10 000 ms
        // buckets.
        final double duration = (mMeasurements.length - 1) * (mInterval * 1000);
        int deltaMillis = (int) (duration / mMeasurementsZoomedOut);
        if (deltaMillis <= 500) {
            deltaMillis = 500;
        }

        int prevTime = 0;
        int measurementCount = 0;
        float measurementSum = 0.f;

        ArrayList<Float> displayMeasurements = new ArrayList<Float>();
        // The list starts with the first raw sample, then gains one average for each completed
        // bucket; samples after the last completed bucket add nothing.
        displayMeasurements.add(mMeasurements[0]);
        int time = 0;
        for (float measurement : mMeasurements) {
            measurementSum += measurement;
            measurementCount++;
            // Each sample advances the time by the interval in milliseconds; the compound
            // assignment casts the sum back to int.
            time += mInterval * 1000;
            // Once a full bucket of time has passed, store the bucket's average
            if ((time - prevTime) >= deltaMillis) {
                displayMeasurements.add(measurementSum / measurementCount);
                // Snap to the start of the current bucket
                prevTime = time / deltaMillis * deltaMillis;
                measurementCount = 0;
                measurementSum = 0;
            }
        }
        // The zoomed-out view scales to the bucket averages, which can span a narrower range than
        // the raw samples.
        setLimits(displayMeasurements);
        mPoints = new float[displayMeasurements.size() * 4];

        float plotHeight = mDrawRect.height();
        float xStep = mMirrored ? -mDrawRect.width() / (displayMeasurements.size() - 1)
                : mDrawRect.width() / (displayMeasurements.size() - 1);
        float xBaseOrigin = mMirrored ? mDrawRect.right : mDrawRect.left;

        for (int i = 0; i < displayMeasurements.size() - 1; i++) {
            mPoints[i * 4] = xBaseOrigin + i * xStep;
            mPoints[i * 4 + 1] = mDrawRect.top + plotHeight * (1 - (displayMeasurements.get(i) - mdBMin) / mdBRange);
            mPoints[i * 4 + 2] = xBaseOrigin + (i + 1) * xStep;
            mPoints[i * 4 + 3] = mDrawRect.top + plotHeight * (1 - (displayMeasurements.get(i + 1) - mdBMin) / mdBRange);
        }

        // Total span is bucket count × bucket seconds; under 300 s labels count seconds, under 18
        // 000 s minutes, otherwise hours, and unitStep keeps the label count small. Example: 61
        // buckets of 10 s give 610 s, that is 10 minutes, step 2, 610 / 120 = 5.08 spacings, 6
        // grid lines and labels 0 to 12.
        int timeUnits = 3600; // timeUnits = 1 hr. == 60 min. == 3600 secs
        int units = displayMeasurements.size();
        float unitHeight = deltaMillis / 1000.f;
        float unitRange = units * unitHeight;


        if (unitRange < 60 * 5) {
            timeUnits = 1; // Seconds

            units = (int) unitRange;

            mTimeUnitString = "[s.]";
        } else if (unitRange < 60 * 50 * 6) {
            timeUnits = 60; // Minute

            units = (int) unitRange / timeUnits;

            mTimeUnitString = "[min.]";
        } else {
            units = (int) unitRange / timeUnits;

            mTimeUnitString = "[h.]";
        }

        int unitStep;
        if (units < 10) {
            unitStep = 1;
        } else if (units < 20) {
            unitStep = 2;
        } else if (units < 50) {
            unitStep = 5;
        } else if (units < 100) {
            unitStep = 10;
        } else if (units < 200) {
            unitStep = 20;
        } else if (units < 300) {
            unitStep = 30;
        } else {
            unitStep = 60;
        }

        float unitLabelHeight = unitRange / (timeUnits * unitStep);
        int numTimeLabels = (int) Math.ceil(unitLabelHeight);

        mVerticalLines = new Path[numTimeLabels];
        // One more label than grid lines, because labels start with 0 at the origin while lines
        // start one spacing in.
        mTimeLabelStrings = new String[numTimeLabels + 1];
        mTimeLabelX = new float[numTimeLabels + 1];

        float offset = mMirrored ? -mDrawRect.width() / (unitLabelHeight)
                : mDrawRect.width() / unitLabelHeight;
        for (int i = 0; i < mVerticalLines.length; i++) {
            float tabX = offset * i + offset + xBaseOrigin;
            mVerticalLines[i] = new Path();
            mVerticalLines[i].moveTo(tabX, mDrawRect.top - mDrawRect.height() * 0.5f);
            mVerticalLines[i].lineTo(tabX, mDrawRect.bottom + mDrawRect.height() * 0.5f);
        }

        for (int i = 0; i < mTimeLabelStrings.length; i++) {
            mTimeLabelStrings[i] = String.format(Locale.getDefault(), "%d", i * unitStep);
            mTimeLabelX[i] = offset * i + xBaseOrigin;
        }
    }

    /**
     * Converts the zoom point to a start time, measured from the right when mirrored, then to a
     * sample range and line points shifted left by the part of a sample before that time, so the
     * graph slides smoothly; it also places the nine time labels and grid lines. Example: 0.5 s
     * interval and start 10.2 s give index 20 and a first point 0.2 × 60 = 12 px left of the edge.
     */
    private void updateZoomed() {
        float zoomStartTime;

        if (mMirrored) {
            zoomStartTime = mTimeRange * (mDrawRect.right - mZoomPoint.x) / mDrawRect.width() - ZOOMED_TIME_RANGE / 2.0f;
        } else {
            zoomStartTime = mTimeRange * (mZoomPoint.x - mDrawRect.left) / mDrawRect.width() - ZOOMED_TIME_RANGE / 2.0f;
        }

        double startIndex = zoomStartTime / mInterval;
        mZoomedStartIndex = (int) startIndex;
        // Both indices are clamped into the array, so the window shrinks rather than overruns at
        // the end of the data.
        mZoomedStartIndex = Math.min(mZoomedStartIndex, mMeasurements.length - 1);
        mZoomedStartIndex = Math.max(mZoomedStartIndex, 0);

        mZoomedEndIndex = mZoomedStartIndex + mMeasurementsZoomedIn;
        mZoomedEndIndex = Math.min(mZoomedEndIndex, mMeasurements.length - 1);
        mZoomedEndIndex = Math.max(mZoomedEndIndex, 0);

        final double posNegIntervalMultipler = mMirrored ? -mInterval : mInterval;
        float widthInterval = (float) (posNegIntervalMultipler * mZoomedPxPerSecond);

        float xOrigin;
        if (mMirrored) {
            xOrigin = (float) (mDrawRect.right + (zoomStartTime - mZoomedStartIndex * mInterval)
                    * mZoomedPxPerSecond);
        } else {
            xOrigin = (float) (mDrawRect.left - (zoomStartTime - mZoomedStartIndex * mInterval)
                    * mZoomedPxPerSecond);
        }

        for (int i = 0; i < mZoomedEndIndex - mZoomedStartIndex; i++) {
            mPoints[i * 4] = xOrigin + i * widthInterval;
            mPoints[i * 4 + 1] = mDrawRect.height() * (1 - (mMeasurements[(mZoomedStartIndex + i)]
                    - mZoomeddBMin) / mZoomeddBRange) + mDrawRect.top;

            mPoints[i * 4 + 2] = xOrigin + (i + 1) * widthInterval;
            mPoints[i * 4 + 3] = mDrawRect.height() * (1 - (mMeasurements[(mZoomedStartIndex + i
                    + 1)] - mZoomeddBMin) / mZoomeddBRange) + mDrawRect.top;
        }

        int labelDeltaTime = ZOOMED_TIME_DELTA;
        // The first label is the start time truncated to a multiple of 2 s, so 10.2 s gives 10 s,
        // drawn 12 px left of the edge at 60 px/s.
        int firstLabelTime = labelDeltaTime * (((int) (zoomStartTime / labelDeltaTime)));

        float firstLabelX;
        if (mMirrored) {
            firstLabelX = mDrawRect.right - (firstLabelTime - zoomStartTime) * mZoomedPxPerSecond;
        } else {
            firstLabelX = (firstLabelTime - zoomStartTime) * mZoomedPxPerSecond + mDrawRect.left;
        }

        float labelWidthInterval;
        if (mMirrored) {
            labelWidthInterval = labelDeltaTime * -mZoomedPxPerSecond;
        } else {
            labelWidthInterval = labelDeltaTime * mZoomedPxPerSecond;
        }
        Locale locale = Locale.getDefault();

        for (int i = 0; i < mTimeLabelX.length; i++) {
            int timeLabel = i * labelDeltaTime + firstLabelTime;
            // Labels of a minute or more are formatted by MiscUtils.getTimeString; smaller ones as
            // plain seconds.
            if (timeLabel >= 60) {
                mTimeLabelStrings[i] = MiscUtils.getTimeString(locale, timeLabel);
            } else {
                mTimeLabelStrings[i] = String.format(locale, "%d", timeLabel);
            }

            final float labelX = i * labelWidthInterval + firstLabelX;
            mTimeLabelX[i] = labelX;

            // The paths are reused rather than reallocated on every scroll step.
            mVerticalLines[i].rewind();
            mVerticalLines[i].moveTo(labelX, mDrawRect.top - mDrawRect.height() * 0.5f);
            mVerticalLines[i].lineTo(labelX, mDrawRect.bottom + mDrawRect.height() * 0.5f);
        }

        postInvalidateOnAnimation();
    }

    /**
     * Sets whether the current value indicator uses enlarged text.
     *
     * @param largeIndicator If true the indicator text is enlarged.
     */
    public void setLargeIndicator(boolean largeIndicator) {
        this.mLargeIndicator = largeIndicator;

        if (!isInLayout()) {
            decibelDisplaySetup();
        }
        invalidate();
    }

    /**
     * Hides or shows the current value indicator.
     *
     * @param indicatorHidden If true only the collapsed indicator arrow is shown.
     */
    public void setIndicatorHidden(boolean indicatorHidden) {
        this.mIndicatorHidden = indicatorHidden;

        if (!isInLayout()) {
            decibelDisplaySetup();
        }

        invalidate();
    }

    /**
     * Only mInterval and the window sample count change here; the time range and zoomability are
     * derived from them in setMeasurements.
     */
    public void setMeasurementInterval(float interval) {

        mInterval = interval;
        mMeasurementsZoomedIn = (int) Math.ceil(ZOOMED_TIME_RANGE / mInterval) + 1;

    }

    /**
     * A plain "dB" unit, when not mirrored, is aligned left and placed after the number by
     * decibelDisplaySetup; other units stay right-aligned at the edge. The new position applies at
     * the next decibelDisplaySetup.
     */
    public void setWeightingString(String weightingString) {
        if (!mMirrored && weightingString.equals("dB")) {
            mCurrValueUnitPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            mCurrValueUnitPaint.setTextAlign(Paint.Align.RIGHT);
        }

        mWeightingString = weightingString;
    }

    /**
     * Formats the value with one decimal in the default locale and redraws.
     */
    public void updateCurrentValue(float dB) {
        mdBString = String.format(Locale.getDefault(), "%.1f", dB);
        invalidate();
    }

    public void setDrawCurrentValue(boolean drawCurrentValue) {
        this.mDrawCurrentValue = drawCurrentValue;
        invalidate();
    }

    /**
     * Records the zoomed window's start time, from the unmirrored formula, before a relayout so
     * setZoomed can restore it afterwards; does nothing when not zoomed.
     */
    public void saveZoomedTimed() {
        if (mZoomed) {
            mEnterFullscreenStartTime = (mTimeRange * (mZoomPoint.x - mDrawRect.left)
                    / mDrawRect.width() - ZOOMED_TIME_RANGE / 2.0f);
        }
    }

    /**
     * Relayouts at the current size at once, rebuilding the rotation, the indicator click area and
     * the plotted points.
     */
    public void setFullscreen(boolean fullscreen, boolean controlPadding) {
        mIsFullscreen = fullscreen;
        mControlPadding = controlPadding;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    /**
     * Relayouts at once, so the rotation direction and the indicator click area are rebuilt.
     */
    public void setFlipped(boolean flipped) {
        mIsFlipped = flipped;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    public boolean isFlipped() {
        return mIsFlipped;
    }


    /**
     * When the state changes, the zoom point set by the double tap is kept; when it stays the
     * same, as on a relayout, the zoom point is rebuilt from mEnterFullscreenStartTime. Example:
     * start 22.5 s, range 60 s, width 900, left 50 give 33.33 s and x 500.
     */
    public void setZoomed(boolean zoomed) {
        boolean keepZoomPoint = mZoomed == zoomed;
        mZoomed = zoomed;
        if (zoomed) {
            initZoomedIn();
            setLimitStrings(true);
            if (keepZoomPoint) {
                final float startTime = (mEnterFullscreenStartTime + ZOOMED_TIME_RANGE / 2.0f
                        + mTimeRange * mDrawRect.left / mDrawRect.width());
                mZoomPoint.x = (startTime) * mDrawRect.width() / mTimeRange;
            }
            updateZoomed();
        } else {
            initZoomedOut();
            // The zoomed-out view labels the raw-sample limits when it plots raw samples, and the
            // bucket limits otherwise.
            if (!mZoomable) {
                setLimitStrings(true);
            } else {
                setLimitStrings(false);
            }
            invalidate();
        }
    }

    /**
     * Stores the samples and rebuilds the current view; fewer than two samples mark no data and
     * keep the previous array and range.
     */
    public void setMeasurements(float[] measurements) {
        if (measurements == null || measurements.length <= 1) {
            mNoData = true;
            return;
        }

        mMeasurements = measurements;

        // Example: with a 0.5 s interval at least 31 samples, 15 seconds of data, are needed
        // before gestures can zoom.
        mZoomable = mMeasurements.length >= mMeasurementsZoomedIn;

        double timeRange = mInterval * (mMeasurements.length - 1);
        mTimeRange = (float) timeRange;
        mZoomedPxSize = (int) (mTimeRange * mZoomedPxPerSecond);
        mIndexInterval = (float) (mInterval / mTimeRange);

        // The points are built by setZoomed, which onSizeChanged also calls, so data that arrives
        // after layout is drawn at once.
        setZoomedLimits();
        mNoData = false;
        setZoomed(mZoomed);
    }

    /**
     * Finds the extremes of the bucket averages and rounds them outward to multiples of 10; 43.2
     * to 87.9 becomes 40 to 90 with range 50.
     */
    private void setLimits(ArrayList<Float> measurements) {
        mdBMax = -999.9f;
        mdBMin = 999.9f;
        for (Float measurement : measurements) {
            if (measurement > mdBMax) {
                mdBMax = measurement;
            }
            if (measurement < mdBMin) {
                mdBMin = measurement;
            }
        }

        float padding = 10.f;
        mdBMax = (float) Math.ceil(mdBMax / padding) * padding;
        mdBMin = (float) Math.floor(mdBMin / padding) * padding;
        mdBRange = mdBMax - mdBMin;
    }

    /**
     * Same outward rounding as setLimits, but over every raw sample.
     */
    private void setZoomedLimits() {
        mZoomeddBMax = -999.9f;
        mZoomeddBMin = 999.9f;
        for (float measurement : mMeasurements) {
            if (measurement > mZoomeddBMax) {
                mZoomeddBMax = measurement;
            }
            if (measurement < mZoomeddBMin) {
                mZoomeddBMin = measurement;
            }
        }

        float padding = 10.f;
        mZoomeddBMax = (float) Math.ceil(mZoomeddBMax / padding) * padding;
        mZoomeddBMin = (float) Math.floor(mZoomeddBMin / padding) * padding;
        mZoomeddBRange = mZoomeddBMax - mZoomeddBMin;
    }

    /**
     * Formats the chosen limits and their midpoint, truncated to whole numbers, and places the
     * three horizontal lines, each reaching half a character toward the limit labels.
     */
    private void setLimitStrings(boolean zoomed) {
        float max = mdBMax;
        float min = mdBMin;
        float range = mdBRange;
        if (zoomed) {
            max = mZoomeddBMax;
            min = mZoomeddBMin;
            range = mZoomeddBRange;
        }

        mMaxString = String.format(Locale.getDefault(), "%d", (int) max);
        mMinString = String.format(Locale.getDefault(), "%d", (int) min);
        mMidString = String.format(Locale.getDefault(), "%d", (int) (min + range * 0.5f));

        float lineHeight = mDrawRect.height() / 2.0f;
        for (int i = 0; i < mHorizontalLines.length; i += 4) {
            mHorizontalLines[i] = mMirrored ? mDrawRect.left : mDrawRect.left - mCharacterWidth * 0.5f;
            mHorizontalLines[i + 1] = mDrawRect.top + lineHeight * i / 4.0f;
            mHorizontalLines[i + 2] = mMirrored ? mDrawRect.right + mCharacterWidth * 0.5f : mDrawRect.right;
            mHorizontalLines[i + 3] = mDrawRect.top + lineHeight * i / 4.0f;
        }
    }

    /**
     * Plays from the given fraction to the end in the remaining real time; 0.25 of a 60 s
     * recording runs 45 000 ms.
     */
    public void startPlaybackAnimation(float initialElapsedFraction) {
        if (!mNoData) {
            mPlaybackAnimator.setFloatValues(initialElapsedFraction, 1);
            mPlaybackAnimator.setDuration((long) ((1 - initialElapsedFraction) * mTimeRange * 1000)).start();
        }
    }

    /**
     * end() jumps the animator to its final value.
     */
    public void stopPlaybackAnimation() {
        if (!mNoData) {
            mPlaybackAnimator.end();
        }
    }

    /**
     * Only moves playback that is already running, by restarting from the new fraction; otherwise
     * the call does nothing.
     */
    public void setProgress(float elapsedFraction) {
        if (!mNoData) {
            if (mPlaybackAnimator.isRunning()) {
                mPlaybackAnimator.end();
                startPlaybackAnimation(elapsedFraction);
            }
        }
    }
}
