/*
 * Edits a TimeLengthPreference with an on/off switch and hour, minute and second pickers.
 * onBindDialogView fills the pickers from the preference's magnitude and the switch from its sign.
 * onDialogClosed folds them back into one signed count of seconds and passes it through the
 * preference's change listener. The value is persisted only if that listener accepts it. Toggling
 * the switch enables or disables the pickers as it changes.
 */
package com.pribezo.splcam;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Locale;

public class TimeLengthPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private SwitchCompat mSwitch;
    private NumberPicker mSecondsPicker;
    private NumberPicker mMinutesPicker;
    private NumberPicker mHoursPicker;
    private TextView mHoursSeparatorView;
    private TextView mMinutesSeparatorView;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mSwitch = view.findViewById(R.id.time_length_switch);

        mSecondsPicker = view.findViewById(R.id.time_length_number_picker_seconds);
        mMinutesPicker = view.findViewById(R.id.time_length_number_picker_minutes);
        mHoursPicker = view.findViewById(R.id.time_length_number_picker_hours);

        mHoursSeparatorView = view.findViewById(R.id.time_length_hours_separator);
        mMinutesSeparatorView = view.findViewById(R.id.time_length_minutes_separator);

        final NumberPicker.Formatter formatter = new NumberPicker.Formatter(){

            @Override
            public String format(int value) {
                // Pads to two digits, so 7 shows as 07.
                return String.format(Locale.getDefault(), "%02d", value);
            }
        };

        // Ranges are set before setValue, which clamps to the current range. Hours stop at 23, so
        // the longest limit is 23:59:59, or 86,399 seconds.
        mSecondsPicker.setMaxValue(59);
        mSecondsPicker.setMinValue(0);
        mSecondsPicker.setFormatter(formatter);

        mMinutesPicker.setMaxValue(59);
        mMinutesPicker.setMinValue(0);
        mMinutesPicker.setFormatter(formatter);

        mHoursPicker.setMaxValue(23);
        mHoursPicker.setMinValue(0);
        mHoursPicker.setFormatter(formatter);

        TimeLengthPreference pref = (TimeLengthPreference)getPreference();
        mSwitch.setChecked(pref.isLimitActive());

        mSecondsPicker.setValue(pref.getSeconds());
        mMinutesPicker.setValue(pref.getMinutes());
        mHoursPicker.setValue(pref.getHours());

        // Matches the pickers to the stored state before the user touches the switch.
        setTimePickerEnabled(pref.isLimitActive());

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTimePickerEnabled(isChecked);
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancelling or dismissing leaves the stored value unchanged.
        if (positiveResult) {
            final TimeLengthPreference pref = (TimeLengthPreference)getPreference();
            final boolean isLimited = mSwitch.isChecked();
            int totalSeconds =
                    mHoursPicker.getValue() * 3600 +
                    mMinutesPicker.getValue() * 60 +
                    mSecondsPicker.getValue();
            // minimum limit is 5 seconds
            totalSeconds = Math.max(totalSeconds, 5);
            // With the switch off the length is negated, so 1 min 30 s becomes -90, and 0:00:00
            // with the switch on becomes 5. The preference's change listener updates its field and
            // summary and returns true, which lets persistTimeLength store the new value.
            if (pref.callChangeListener(isLimited ? totalSeconds : totalSeconds * -1)) {
                pref.persistTimeLength();
            }
        }
    }

    /**
     * The pickers stay visible; they are only disabled, and the separators are
     * dimmed to half opacity.
     */
    public void setTimePickerEnabled(final boolean enabled) {
        mHoursPicker.setEnabled(enabled);
        mMinutesPicker.setEnabled(enabled);
        mSecondsPicker.setEnabled(enabled);
        mHoursSeparatorView.setAlpha(enabled ? 1.f : 0.5f);
        mMinutesSeparatorView.setAlpha(enabled ? 1.f : 0.5f);
    }
}
