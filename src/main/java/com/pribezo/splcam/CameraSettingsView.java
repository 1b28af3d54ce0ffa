/*
 * Holds an exposure-compensation seek bar with a row of value labels under it, laid out with
 * constraints. setAEParams sizes the bar to the camera's compensation index range, starts it at
 * the middle and adds one label for each whole step between the range ends. When the user drags,
 * the bar position becomes a signed offset from the middle and goes to the listener. setAEParams
 * has to run before a drag produces a useful value, because the bar's max sets where the middle
 * is.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Range;
import android.util.Rational;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class CameraSettingsView extends ConstraintLayout {

    interface CameraSettingsViewListener{
        void cameraSettingsExposureCompensationChanged(int exposureCompensation);
    }

    private final AppCompatSeekBar mExposureSeekBar;

    private Range<Integer> mAERange;

    private CameraSettingsViewListener mListener;

    public CameraSettingsView(Context context) {

        super(context);

        setId(generateViewId());
        // MATCH_CONSTRAINT width lets the parent's constraints decide how wide the panel is.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT));

        inflate(context, R.layout.view_camera_settings, this);

        setBackgroundResource(R.drawable.indicator_settings_view_background);

        mExposureSeekBar = findViewById(R.id.camera_settings_view_seek_bar);

        mExposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && mListener != null){
                    // Progress runs from 0 to max with the middle at max/2, so the subtraction
                    // gives a signed index. Example: range -6..6 gives max 12, and progress 9
                    // reports 3. Only user drags report; setProgress in setAEParams does not.
                    mListener.cameraSettingsExposureCompensationChanged(progress - (seekBar.getMax()/2));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    void setListener(CameraSettingsViewListener listener){ mListener = listener; }

    void setAEParams(Context context, final Range<Integer> aeRange, Rational aeRate){

        mAERange = aeRange;

        // Example: range -6..6 gives size 12, so the bar gets max 12 and starts at progress 6.
        int aeRangeSize = aeRange.getUpper() - aeRange.getLower();

        mExposureSeekBar.setMax(aeRangeSize);
        mExposureSeekBar.setProgress(aeRangeSize/2);

        // Turns the index ends into compensation values using the step rate, rounded. Example:
        // -6..6 with rate 1/3 gives -2..2, so the loop adds five labels.
        int maxSteps = Math.round(aeRate.floatValue() * aeRange.getUpper());
        int minSteps = Math.round(aeRate.floatValue() * aeRange.getLower());

        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);

        // Half the thumb offset, in pixels, since COMPLEX_UNIT_PX passes the value through
        // unchanged. It is used as both start and end margin, so the labels spread over the span
        // the thumb can reach.
        float thumbOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mExposureSeekBar.getThumbOffset()/2, getResources().getDisplayMetrics());

        for(int i = 0; i < (maxSteps - minSteps) + 1; i++){
            TextView text = new TextView(context);
            text.setText(Integer.toString(minSteps + i));
            text.setTextColor(0xEEFFFFFF);
            text.setTypeface(font);

            int viewId = View.generateViewId();
            text.setId(viewId);
            addView(text);

            set.constrainWidth(viewId, LayoutParams.WRAP_CONTENT);
            set.constrainHeight(viewId, LayoutParams.WRAP_CONTENT);
            set.connect(viewId, ConstraintSet.START, R.id.camera_settings_view_seek_bar, ConstraintSet.START, Math.round(thumbOffset));
            set.connect(viewId, ConstraintSet.END, R.id.camera_settings_view_seek_bar, ConstraintSet.END, Math.round(thumbOffset));
            // Bias i/(max-min) spaces the labels evenly between the two margins. Example: -2..2
            // gives biases 0, 0.25, 0.5, 0.75 and 1.
            set.setHorizontalBias(viewId, i / (float)(maxSteps - minSteps));
            set.connect(viewId, ConstraintSet.TOP, R.id.camera_settings_view_seek_bar, ConstraintSet.BOTTOM);
        }

        // The set was cloned from this layout's existing children, so applying it keeps their
        // constraints and adds those of the new labels.
        set.applyTo(this);
    }
}
