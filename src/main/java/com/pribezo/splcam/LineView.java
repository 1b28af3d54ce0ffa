package com.pribezo.splcam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * UI view that draws lines linking text views to buttons, with an arc around each button and a
 * partial frame around each text view. Paths for these lines are calculated based on the relative
 * position and size of their linked views.
 */
public class LineView extends View {

    private final Paint mLinePaint;
    private final Paint mTextPathPaint;
    private final boolean mLineOnTop;

    private int[] mTextViewIds;
    private int[] mButtonViewIds;

    private int mDrawCount = 0;
    private Path[] mTextPaths;
    /**
     * The four zeros let onDraw before setIDs draw one zero-length line instead of reading a null
     * array.
     */
    private float[] mLinePoints = new float[] { 0f, 0f, 0f, 0f };
    private RectF[] mCircleRects;
    private float[] mArcStartAngles;

    private static final float SWEEP_ANGLE = 90f;

    public LineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LineView, 0, 0);
        try {
            mLineOnTop = ta.getBoolean(R.styleable.LineView_lineOnTop, false);
            int lineColor = ta.getColor(R.styleable.LineView_lineColor, Color.BLACK);
            mLinePaint = new Paint();
            mLinePaint.setColor(lineColor);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(6f);
            mLinePaint.setAntiAlias(true);

            CornerPathEffect cornerPathEffect = new CornerPathEffect(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2f,
                    getResources().getDisplayMetrics()));
            // The copy shares color, width and anti-aliasing; only the text frame gets the rounded
            // corners.
            mTextPathPaint = new Paint(mLinePaint);
            mTextPathPaint.setPathEffect(cornerPathEffect);
        } finally {
            ta.recycle();
        }
    }

    /**
     * The two arrays pair by index, and extra entries in the longer one are ignored; for example,
     * 3 text ids and 2 button ids give 2 lines. Call this before layout, since geometry is only
     * computed in onSizeChanged.
     */
    public void setIDs(int[] textViewIds, int[] buttonViewIds) {
        mTextViewIds = textViewIds;
        mButtonViewIds = buttonViewIds;

        // Draw count is the minimum of the number of text view and button IDs
        mDrawCount = Math.min(textViewIds.length, buttonViewIds.length);
        // Create arrays to store paths for all lines and shapes based on draw count
        mTextPaths = new Path[mDrawCount];
        // Four floats per segment (x0, y0, x1, y1), as Canvas.drawLines expects.
        mLinePoints = new float[mDrawCount * 4];
        mCircleRects = new RectF[mDrawCount];
        mArcStartAngles = new float[mDrawCount];
        // Initialize shapes
        for (int i = 0; i < mDrawCount; i++) {
            mTextPaths[i] = new Path();
            mCircleRects[i] = new RectF();
        }
    }

    /**
     * Geometry is only recomputed when this view's size changes. The linked views must be siblings
     * in the same parent, and their positions are shifted by this view's left/top into its own
     * coordinates.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewGroup parent = ((ViewGroup) getParent());
        final int[] parentCoordinates = new int[]{ getLeft(), getTop() };
        final float lineSpacingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        final float textViewCornerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());

        for (int i = 0; i < mDrawCount; i++) {
            final View buttonView = parent.findViewById(mButtonViewIds[i]);
            final TextView textView = parent.findViewById(mTextViewIds[i]);
            // A pair whose views are not found keeps its earlier geometry, which is zeros if never
            // set.
            if (buttonView != null && textView != null) {
                // Get center of button view and center of the top (or bottom) edge of target text view
                final float buttonViewCenterX = buttonView.getLeft() + buttonView.getWidth() * 0.5f;
                final float buttonViewCenterY = buttonView.getTop() + buttonView.getHeight() * 0.5f;
                final float textViewCenterX = textView.getLeft() + textView.getWidth() * 0.5f;
                final float textViewCenterY = mLineOnTop ? textView.getTop() : textView.getBottom();

                // Calculate angle in radians
                double angleRad = (float) Math.atan2(textViewCenterY - buttonViewCenterY, textViewCenterX - buttonViewCenterX);

                // Set arc start angle so that arc in between button and text view is symmetric
                mArcStartAngles[i] = (float) Math.toDegrees(angleRad - Math.toRadians(SWEEP_ANGLE / 2));

                // Set coordinates for line segments
                double startPointRadiusPx = buttonView.getWidth() * 0.5f + lineSpacingPx;
                float startPointX = (float) (buttonViewCenterX + startPointRadiusPx * Math.cos(angleRad));
                float startPointY = (float) (buttonViewCenterY + startPointRadiusPx * Math.sin(angleRad));
                this.mLinePoints[i * 4] = startPointX - parentCoordinates[0];
                this.mLinePoints[i * 4 + 1] = startPointY - parentCoordinates[1];
                this.mLinePoints[i * 4 + 2] = textViewCenterX - parentCoordinates[0];
                this.mLinePoints[i * 4 + 3] = textViewCenterY - parentCoordinates[1];

                // Set bounds of the arc around the button
                mCircleRects[i].set(
                        buttonView.getLeft() - 2 * lineSpacingPx - parentCoordinates[0],
                        buttonView.getTop() - 2 * lineSpacingPx - parentCoordinates[1],
                        buttonView.getRight() + 2 * lineSpacingPx - parentCoordinates[0],
                        buttonView.getBottom() + 2 * lineSpacingPx - parentCoordinates[1]
                );

                // Create text view frame path (only a U-shaped part)
                float textViewCornerLeftX = textView.getLeft() + 0.5f * textViewCornerOffset - parentCoordinates[0];
                // The frame edge sits at the same y as the line's end, so the line meets the
                // middle of that edge.
                float textViewCornerTopY = (mLineOnTop ? textView.getTop() : textView.getBottom()) - parentCoordinates[1];
                float textViewCornerRightX = textView.getRight() - 0.5f * textViewCornerOffset - parentCoordinates[0];
                // The legs run 4dp (2 × 2dp) into the text view, and each side is inset by 1dp.
                float textViewCornerBottomY = mLineOnTop ? textViewCornerTopY + 2 * textViewCornerOffset : textViewCornerTopY - 2 * textViewCornerOffset;
                // rewind() reuses the path's storage on each resize.
                mTextPaths[i].rewind();
                mTextPaths[i].moveTo(textViewCornerLeftX, textViewCornerBottomY);
                mTextPaths[i].lineTo(textViewCornerLeftX, textViewCornerTopY);
                mTextPaths[i].lineTo(textViewCornerRightX, textViewCornerTopY);
                mTextPaths[i].lineTo(textViewCornerRightX, textViewCornerBottomY);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLines(mLinePoints, mLinePaint);
        for (int i = 0; i < mDrawCount; i++) {
            canvas.drawArc(mCircleRects[i], mArcStartAngles[i], SWEEP_ANGLE,false, mLinePaint);
            canvas.drawPath(mTextPaths[i], mTextPathPaint);
        }
    }
}
