/*
 * Binds a time-length preference row made of three number pickers, a switch, a label and two
 * separators, with a ConstraintLayout as its root. Both inflate overloads lead to bind, which
 * checks every child id in order and either returns a binding or throws naming the first absent
 * id.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class PreferenceTimeLengthBinding implements ViewBinding {
  /**
   * Kept as ConstraintLayout so getRoot can return the specific type; bind supplies it by casting
   * the view it receives.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView timeLengthHoursSeparator;

  @NonNull
  public final TextView timeLengthLabel;

  @NonNull
  public final TextView timeLengthMinutesSeparator;

  @NonNull
  public final NumberPicker timeLengthNumberPickerHours;

  @NonNull
  public final NumberPicker timeLengthNumberPickerMinutes;

  @NonNull
  public final NumberPicker timeLengthNumberPickerSeconds;

  @NonNull
  public final Switch timeLengthSwitch;

  private PreferenceTimeLengthBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView timeLengthHoursSeparator, @NonNull TextView timeLengthLabel,
      @NonNull TextView timeLengthMinutesSeparator,
      @NonNull NumberPicker timeLengthNumberPickerHours,
      @NonNull NumberPicker timeLengthNumberPickerMinutes,
      @NonNull NumberPicker timeLengthNumberPickerSeconds, @NonNull Switch timeLengthSwitch) {
    this.rootView = rootView;
    this.timeLengthHoursSeparator = timeLengthHoursSeparator;
    this.timeLengthLabel = timeLengthLabel;
    this.timeLengthMinutesSeparator = timeLengthMinutesSeparator;
    this.timeLengthNumberPickerHours = timeLengthNumberPickerHours;
    this.timeLengthNumberPickerMinutes = timeLengthNumberPickerMinutes;
    this.timeLengthNumberPickerSeconds = timeLengthNumberPickerSeconds;
    this.timeLengthSwitch = timeLengthSwitch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceTimeLengthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_width and layout_height attributes are not
    // turned into layout params until whoever adds the view supplies some.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceTimeLengthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets parent generate layout params from the
    // root's layout attributes, while leaving the adding to the step below.
    View root = inflater.inflate(R.layout.preference_time_length, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each child id under rootView in order; the first null stops the search and leads to
   * the exception below.
   */
  @NonNull
  public static PreferenceTimeLengthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.time_length_hours_separator;
      TextView timeLengthHoursSeparator = rootView.findViewById(id);
      if (timeLengthHoursSeparator == null) {
        break missingId;
      }

      id = R.id.time_length_label;
      TextView timeLengthLabel = rootView.findViewById(id);
      if (timeLengthLabel == null) {
        break missingId;
      }

      id = R.id.time_length_minutes_separator;
      TextView timeLengthMinutesSeparator = rootView.findViewById(id);
      if (timeLengthMinutesSeparator == null) {
        break missingId;
      }

      id = R.id.time_length_number_picker_hours;
      NumberPicker timeLengthNumberPickerHours = rootView.findViewById(id);
      if (timeLengthNumberPickerHours == null) {
        break missingId;
      }

      id = R.id.time_length_number_picker_minutes;
      NumberPicker timeLengthNumberPickerMinutes = rootView.findViewById(id);
      if (timeLengthNumberPickerMinutes == null) {
        break missingId;
      }

      id = R.id.time_length_number_picker_seconds;
      NumberPicker timeLengthNumberPickerSeconds = rootView.findViewById(id);
      if (timeLengthNumberPickerSeconds == null) {
        break missingId;
      }

      id = R.id.time_length_switch;
      Switch timeLengthSwitch = rootView.findViewById(id);
      if (timeLengthSwitch == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout; this cast runs only after all seven children
      // are found, so a wrong root type throws ClassCastException, not the missing-view exception.
      return new PreferenceTimeLengthBinding((ConstraintLayout) rootView, timeLengthHoursSeparator,
          timeLengthLabel, timeLengthMinutesSeparator, timeLengthNumberPickerHours,
          timeLengthNumberPickerMinutes, timeLengthNumberPickerSeconds, timeLengthSwitch);
    }
    // Turns the failed id into its "package:id/entry" name; for example, a missing switch gives a
    // message ending in ":id/time_length_switch".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
