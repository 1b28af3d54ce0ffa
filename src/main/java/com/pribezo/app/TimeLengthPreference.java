/*
 * Keeps a recording length as one signed count of seconds: the sign says whether the limit is on,
 * and the magnitude is the length. The value is also shown as the summary text. The dialog
 * fragment reads it through the hour, minute and second getters. It then passes a new value to the
 * change listener, which stores it and refreshes the summary, before calling persistTimeLength to
 * write it.
 */
package com.pribezo.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Preference for settings how long recording should take.
 */
public class TimeLengthPreference extends DialogPreference {

    /**
     * A negative value means the limit is off but still keeps the chosen length, so the dialog
     * pickers show it again. -5 is used when nothing is stored.
     */
    private int mTotalSeconds;

    public TimeLengthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The dialog calls this before persistTimeLength, so the field already holds the
                // new value when it is written. newValue must be an Integer.
                mTotalSeconds = (int) newValue;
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
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, -5);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // Reads the stored value and ignores defaultValue. With nothing stored, it starts at -5,
        // which is a 5 second length with the limit off.
        mTotalSeconds = getPersistedInt(-5);
        updateSummary();
    }

    public boolean isLimitActive() { return mTotalSeconds > 0; }

    /**
     * Example for -3725: abs gives 3725, so seconds are 5, minutes are 125/60 = 2, and hours (at
     * getHours) are 1.
     */
    public int getSeconds() { return (Math.abs(mTotalSeconds) % 60); }

    public int getMinutes() { return ((Math.abs(mTotalSeconds) % 3600) / 60); }

    public int getHours() { return (Math.abs(mTotalSeconds) / 3600); }


    /**
     * Call this from dialog to persist the preference setter
     */
    public void persistTimeLength() {
        persistInt(mTotalSeconds);
    }

    /**
     * Update summary hint text view of time length preference
     */
    public void updateSummary() {
        if (mTotalSeconds < 0) {
            setSummary(getContext().getString(R.string.settings_recording_length_disabled_summary));
        } else {
            setSummary(getContext().getString(R.string.settings_recording_length_summary, DateUtils.formatElapsedTime(mTotalSeconds)));
        }
    }
}
