/*
 * A settings panel that inflates its controls from a layout and loads their starting state from
 * the "APP_PREFERENCES" shared preferences. It then reports each user change to a registered
 * listener. Seek bar values are fractions (progress divided by 100) and are saved only when the
 * close button's fade-out ends. Each radio group change is reported and written to preferences at
 * once, but only while a listener is set. The constructor calls updateControls last, once every
 * control and change listener is in place. Closing fades the view out over 400 ms, saves scale and
 * alpha, hides the view, then notifies the listener.
 */
package com.pribezo.splcam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.pribezo.splcam.Camera2Fragment.TimeLocationMode;
import com.pribezo.splcam.GLDecibelIndicator.SmoothingLevel;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * UI view with settings for the decibel indicator
 */
public class IndicatorSettingsView extends LinearLayoutCompat {

    /**
     * Looked up once in the constructor, then read again by updateControls and saveScaleAndAlpha.
     */
    private final RadioGroup mGraphVisibilityRadioGroup;
    private final AppCompatSeekBar mSizeSeekBar;
    private final AppCompatSeekBar mAlphaSeekBar;
    private final RadioGroup mUpdateFreqRadioGroup;
    private final RadioGroup mSmoothingRadioGroup;
    private final RadioGroup mTimeLocationRadioGroup;

    /**
     * A listener which gets notified when settings have been changed in this view, so the main view
     * can be updated accordingly.
     */
    public interface OnIndicatorSettingsViewInteractionListener {
        /**
         * Size and alpha arrive as seek bar progress divided by 100, so progress 75 gives 0.75,
         * and only for changes made by the user.
         */
        void indicatorSizeValueSettingChanged(float sizeValue);
        void indicatorAlphaValueSettingChanged(float alphaValue);
        void indicatorUpdateFreqSettingChanged(NoiseAnalyzer.UpdateMode updateMode);
        /**
         * True only when the show button is the checked one.
         */
        void indicatorGraphVisibilitySettingChanged(boolean visible);
        void indicatorSmoothingSettingChanged(GLDecibelIndicator.SmoothingLevel smoothingLevel);
        void indicatorTimeLocationSettingChanged(Camera2Fragment.TimeLocationMode mode);
        /**
         * Called after the fade out animation is finished.
         */
        void indicatorFadeOutFinished();
    }

    /**
     * Null until setListener is called, and every callback checks it; during construction it is
     * always null, so nothing is reported or saved then.
     */
    private OnIndicatorSettingsViewInteractionListener mListener;

    public IndicatorSettingsView(@NonNull final Context context) {
        super(context);
        this.setId(View.generateViewId());
        this.setOrientation(LinearLayoutCompat.VERTICAL);
        this.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_indicator_settings, this);
        this.setBackgroundResource(R.drawable.indicator_settings_view_background);

        findViewById(R.id.indicator_settings_close_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fades to fully transparent over 400 ms; the rest of the close work waits
                        // for the animation to end.
                        IndicatorSettingsView.this.animate()
                                .alpha(0f)
                                .setDuration(400)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Scale and alpha are stored here rather than on every
                                        // seek bar move, so they persist only when the panel is
                                        // closed through this button.
                                        saveScaleAndAlpha();
                                        // Alpha is left at 0 after the fade, so whoever shows the
                                        // view again must restore its alpha as well as its
                                        // visibility.
                                        IndicatorSettingsView.this.setVisibility(View.GONE);
                                        if (mListener != null) {
                                            mListener.indicatorFadeOutFinished();
                                        }
                                    }
                                }).start();
                    }
                });

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips the setProgress calls made by updateControls, so
                // restoring saved values is not echoed back to the listener.
                if (fromUser && mListener != null) {
                    int seekBarId = seekBar.getId();
                    // For example, progress 40 becomes 0.4; saveScaleAndAlpha uses the same
                    // divisor and updateControls multiplies by 100 to go back.
                    float seekBarValue = progress / 100f;
                    // A single listener serves both bars, so the bar's id decides which callback
                    // gets the value.
                    if (seekBarId == R.id.indicator_size_seek_bar) {
                        mListener.indicatorSizeValueSettingChanged(seekBarValue);
                    } else if (seekBarId == R.id.indicator_alpha_seek_bar) {
                        mListener.indicatorAlphaValueSettingChanged(seekBarValue);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        mSizeSeekBar = findViewById(R.id.indicator_size_seek_bar);
        mSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        mAlphaSeekBar = findViewById(R.id.indicator_alpha_seek_bar);
        mAlphaSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Shared by all four radio groups; the group's id picks which setting is reported and
        // saved.
        RadioGroup.OnCheckedChangeListener radioGroupListener =  new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Shows the checked button at full opacity and the rest at half. Every child of
                // the group must be a RadioButton, or the cast throws.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    final float alpha;
                    if (radioButton.getId() == checkedId) {
                        alpha = 1f;
                    } else {
                        alpha = 0.5f;
                    }
                    radioButton.setAlpha(alpha);
                }
                int radioGroupId = group.getId();
                SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
                // Both the callback and the preference write sit under this check, so with no
                // listener only the button alphas change.
                if (mListener != null) {
                    if (radioGroupId == R.id.indicator_graph_visibility_radio_group) {
                        boolean graphVisible = checkedId == R.id.indicator_graph_visibility_show_button;
                        mListener.indicatorGraphVisibilitySettingChanged(graphVisible);
                        PreferencesUtil.setDecibelGraphVisibilityPreference(context, prefs, graphVisible);
                    } else if (radioGroupId == R.id.indicator_update_freq_radio_group) {
                        NoiseAnalyzer.UpdateMode updateFreqMode;
                        if (checkedId == R.id.indicator_update_freq_slow_button) {
                            updateFreqMode = NoiseAnalyzer.UpdateMode.SLOW;
                        } else if (checkedId == R.id.indicator_update_freq_peak_button) {
                            updateFreqMode = NoiseAnalyzer.UpdateMode.PEAK;
                        } else {
                            updateFreqMode = NoiseAnalyzer.UpdateMode.FAST;
                        }
                        mListener.indicatorUpdateFreqSettingChanged(updateFreqMode);
                        PreferencesUtil.setDecibelUpdateModePreference(context, prefs, updateFreqMode);
                    } else if (radioGroupId == R.id.indicator_smoothing_level_radio_group) {
                        SmoothingLevel smoothingLevel;
                        if (checkedId == R.id.indicator_smoothing_low_button) {
                            smoothingLevel = SmoothingLevel.LOW;
                        } else if (checkedId == R.id.indicator_smoothing_high_button) {
                            smoothingLevel = SmoothingLevel.HIGH;
                        } else {
                            smoothingLevel = SmoothingLevel.MED;
                        }
                        mListener.indicatorSmoothingSettingChanged(smoothingLevel);
                        PreferencesUtil.setSmoothingPreference(context, prefs, smoothingLevel);
                    } else if (radioGroupId == R.id.indicator_time_location_radio_group) {
                        TimeLocationMode timeLocationMode;
                        if (checkedId == R.id.indicator_time_location_time_button) {
                            timeLocationMode = TimeLocationMode.TIME;
                        } else if (checkedId == R.id.indicator_time_location_location_button) {
                            timeLocationMode = TimeLocationMode.LOCATION;
                        } else if (checkedId == R.id.indicator_time_location_off_button) {
                            timeLocationMode = TimeLocationMode.OFF;
                        } else {
                            timeLocationMode = TimeLocationMode.BOTH;
                        }
                        mListener.indicatorTimeLocationSettingChanged(timeLocationMode);
                        PreferencesUtil.setTimeLocationModePreference(context, prefs, timeLocationMode);
                    }
                }
            }
        };
        mGraphVisibilityRadioGroup = findViewById(R.id.indicator_graph_visibility_radio_group);
        mUpdateFreqRadioGroup = findViewById(R.id.indicator_update_freq_radio_group);
        mSmoothingRadioGroup = findViewById(R.id.indicator_smoothing_level_radio_group);
        mTimeLocationRadioGroup = findViewById(R.id.indicator_time_location_radio_group);
        // Attached before updateControls runs, so the initial check calls can already adjust the
        // button alphas.
        mGraphVisibilityRadioGroup.setOnCheckedChangeListener(radioGroupListener);
        mUpdateFreqRadioGroup.setOnCheckedChangeListener(radioGroupListener);
        mSmoothingRadioGroup.setOnCheckedChangeListener(radioGroupListener);
        mTimeLocationRadioGroup.setOnCheckedChangeListener(radioGroupListener);

        // Must come last, because it reads all six control fields assigned above.
        updateControls(context);
    }

    /**
     * Register a listener which gets notified when settings have been changed in this view
     * by the user.
     */
    public void setListener(OnIndicatorSettingsViewInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Save the user selected scale and alpha values for the decibel indicator so these settings
     * can be restored the next time the app is used.
     */
    public void saveScaleAndAlpha() {
        // Uses the view's own context, so callers need not pass one in.
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // Progress becomes a fraction, for example 55 saves 0.55.
        PreferencesUtil.setDecibelIndicatorScalePreference(context, prefs, mSizeSeekBar.getProgress() / 100f);
        PreferencesUtil.setDecibelIndicatorAlphaPreference(context, prefs, mAlphaSeekBar.getProgress() / 100f);
    }

    /**
     * Sets every control from the stored preferences and can be called again to resync. Scale and
     * alpha go back to progress by multiplying by 100 and rounding, so 0.333 becomes 33. Once a
     * listener is registered, a check that changes the selection fires the radio group listener,
     * which reports the value again and re-saves it.
     */
    public void updateControls(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        boolean graphVisible = PreferencesUtil.getDecibelGraphVisibilityPreference(context, prefs);
        mGraphVisibilityRadioGroup.check(graphVisible ? R.id.indicator_graph_visibility_show_button : R.id.indicator_graph_visibility_hide_button);

        float initialScale = PreferencesUtil.getDecibelIndicatorScalePreference(context, prefs);
        float initialAlpha = PreferencesUtil.getDecibelIndicatorAlphaPreference(context, prefs);
        mSizeSeekBar.setProgress(Math.round(initialScale * 100));
        mAlphaSeekBar.setProgress(Math.round(initialAlpha * 100));

        NoiseAnalyzer.UpdateMode updateFreqMode = PreferencesUtil.getDecibelUpdateModePreference(context, prefs);
        int updateFreqModeId;
        switch (updateFreqMode) {
            case FAST: updateFreqModeId = R.id.indicator_update_freq_fast_button; break;
            case SLOW: updateFreqModeId = R.id.indicator_update_freq_slow_button; break;
            case PEAK: updateFreqModeId = R.id.indicator_update_freq_peak_button; break;
            // An enum value not matched above passes 0 to check.
            default: updateFreqModeId = 0;
        }
        mUpdateFreqRadioGroup.check(updateFreqModeId);

        SmoothingLevel smoothingLevel = PreferencesUtil.getSmoothingPreference(context, prefs);
        int smoothingLevelButtonId;
        switch (smoothingLevel) {
            case LOW: smoothingLevelButtonId = R.id.indicator_smoothing_low_button; break;
            case MED: smoothingLevelButtonId = R.id.indicator_smoothing_mid_button; break;
            case HIGH: smoothingLevelButtonId = R.id.indicator_smoothing_high_button; break;
            default: smoothingLevelButtonId = 0; break;
        }
        mSmoothingRadioGroup.check(smoothingLevelButtonId);

        TimeLocationMode timeLocationMode = PreferencesUtil.getTimeLocationModePreference(context, prefs);
        int timeLocationButtonId;
        switch (timeLocationMode) {
            case BOTH: timeLocationButtonId = R.id.indicator_time_location_both_button; break;
            case TIME: timeLocationButtonId = R.id.indicator_time_location_time_button; break;
            case LOCATION: timeLocationButtonId = R.id.indicator_time_location_location_button; break;
            case OFF: timeLocationButtonId = R.id.indicator_time_location_off_button; break;
            default: timeLocationButtonId = 0; break;
        }
        mTimeLocationRadioGroup.check(timeLocationButtonId);
    }
}
