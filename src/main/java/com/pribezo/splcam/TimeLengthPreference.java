/*
 * Holds a recording length in seconds as one persisted int whose sign carries the on/off state. A
 * positive value means the limit is active. A negative value means it is off but keeps its
 * magnitude for the dialog. The value changes through the change listener, and the dialog then
 * calls persistTimeLength to store it.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class TimeLengthPreference extends DialogPreference {

    private int mTotalSeconds;

    public TimeLengthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
    
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The dialog passes an Integer, which is unboxed here before the summary is
                // refreshed.
                mTotalSeconds = (int)newValue;
                updateSummary();
                return true;
            }
        });
        setDialogLayoutResource(R.layout.preference_time_length);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Falls back to -5 when nothing is stored: the limit is off, with 5 seconds shown once it
        // is switched on.
        mTotalSeconds = getPersistedInt(-5);
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, -5);
    }

    public boolean isLimitActive() {
        // Zero counts as inactive.
        return mTotalSeconds > 0;
    }

    public int getSeconds() {
        // The parts use the magnitude, so -3725 gives 1 hour, 2 minutes and 5 seconds.
        return Math.abs(mTotalSeconds) % 60;
    }

    public int getMinutes() {
        return (Math.abs(mTotalSeconds) % 3600) / 60;
    }

    public int getHours() {
        return Math.abs(mTotalSeconds) / 3600;
    }

    public void persistTimeLength() {
        persistInt(mTotalSeconds);
    }

    void updateSummary() {
        // Only negative values show the disabled summary. Zero takes the formatted-time branch.
        if (mTotalSeconds < 0) {
            setSummary(getContext().getString(R.string.settings_recording_length_disabled_summary));
        } else {
            setSummary(getContext().getString(R.string.settings_recording_length_summary,
                    DateUtils.formatElapsedTime(mTotalSeconds)));
        }
    }
}
