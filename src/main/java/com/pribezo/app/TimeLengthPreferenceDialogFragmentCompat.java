package com.pribezo.app;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Locale;

/**
 * Dialog to be shown when time length preference category is clicked.
 */
public class TimeLengthPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private Switch mSwitch;
    private NumberPicker mSecondsPicker;
    private NumberPicker mMinutesPicker;
    private NumberPicker mHoursPicker;
    private TextView mHoursSeparatorView;
    private TextView mMinutesSeparatorView;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // setup UI elements
        mSwitch = view.findViewById(R.id.time_length_switch);
        // Each picker and separator must exist in the dialog layout; findViewById returns null
        // otherwise.
        mSecondsPicker = view.findViewById(R.id.time_length_number_picker_seconds);
        mMinutesPicker = view.findViewById(R.id.time_length_number_picker_minutes);
        mHoursPicker = view.findViewById(R.id.time_length_number_picker_hours);
        mHoursSeparatorView = view.findViewById(R.id.time_length_hours_separator);
        mMinutesSeparatorView = view.findViewById(R.id.time_length_minutes_separator);

        // always format numbers as 00
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.getDefault(), "%02d", i);
            }
        };

        // setup number pickers
        mSecondsPicker.setMaxValue(59);
        mSecondsPicker.setMinValue(0);
        mSecondsPicker.setFormatter(formatter);
        mMinutesPicker.setMaxValue(59);
        mMinutesPicker.setMinValue(0);
        mMinutesPicker.setFormatter(formatter);
        // Hours stop at 23, so the longest length the dialog can hold is 23:59:59, or 86399
        // seconds.
        mHoursPicker.setMaxValue(23);
        mHoursPicker.setMinValue(0);
        mHoursPicker.setFormatter(formatter);

        // get current values from preference
        TimeLengthPreference preference = (TimeLengthPreference)getPreference();
        // A disabled preference still fills the pickers with its stored length, because the
        // getters use the absolute value.
        boolean isChecked = preference.isLimitActive();
        int seconds = preference.getSeconds();
        int minutes = preference.getMinutes();
        int hours = preference.getHours();

        // set switch and number picker values to current settings
        mSwitch.setChecked(isChecked);
        mSecondsPicker.setValue(seconds);
        mMinutesPicker.setValue(minutes);
        mHoursPicker.setValue(hours);

        // enable or disable those elements depending on whether the user selected to limit time or not
        setTimePickerVisibility(preference.isLimitActive());

        // react to enabling/disabling time limit
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTimePickerVisibility(isChecked);
            }
        });
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        // persist only if user chooses YES
        if (positiveResult) {
            TimeLengthPreference preference = (TimeLengthPreference)getPreference();

            // calculate combine elements to seconds
            boolean isChecked = mSwitch.isChecked();
            int seconds = mSecondsPicker.getValue();
            int minutes = mMinutesPicker.getValue();
            int hours = mHoursPicker.getValue();

            // total seconds
            int totalSeconds = (hours * 3600) + (minutes * 60) + seconds;

            // guard against 0 being entered
            if (totalSeconds < 5) {
                // Anything under five seconds, including all zeros, becomes 5, so the stored value
                // is never 0 and its sign always carries the switch state.
                totalSeconds = 5;
            }

            // negative to indicate inactive
            if (!isChecked) {
                // Turning the limit off keeps the chosen length as a negative number so it comes
                // back when turned on again; 90 seconds off is stored as -90.
                totalSeconds *= -1;
            }

            // store result and persist it
            if (preference.callChangeListener(totalSeconds)) {
                // The change listener sets the field and summary first; persisting only when it
                // returns true keeps storage and summary in step.
                preference.persistTimeLength();
            }
        }
    }

    /**
     * Show the number pickers if the switch is on the greyed out if off
     * @param active whether the switch is active or not
     */
    private void setTimePickerVisibility(boolean active) {
        // Pickers stay visible when the limit is off but are disabled, and the separators are
        // dimmed to half opacity.
        mHoursPicker.setEnabled(active);
        mMinutesPicker.setEnabled(active);
        mSecondsPicker.setEnabled(active);

        mHoursSeparatorView.setAlpha(active ? 1.0f : 0.5f);
        mMinutesSeparatorView.setAlpha(active ? 1.0f : 0.5f);
    }
}
