/*
 * Collects the views of the activity_preferences2 layout into final typed fields. The root is a
 * ConstraintLayout holding calibration controls, dB text views, a TextSwitcher, a guideline, a
 * fragment container and a toolbar. The inflate overloads build the tree and pass it to bind,
 * which looks up each child by id in field order. The binding is constructed only after every
 * lookup succeeds; the first id that returns null is turned into its resource name and thrown in a
 * NullPointerException. No public field holds the root, so only getRoot exposes it.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityPreferences2Binding implements ViewBinding {
  /**
   * bind casts the root to ConstraintLayout only at construction, so a root of another type fails
   * with ClassCastException after all sixteen lookups have already passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button preferencesAdButton;

  @NonNull
  public final View preferencesCalibrationBackground;

  @NonNull
  public final View preferencesCalibrationControlsBackground;

  @NonNull
  public final View preferencesCalibrationGuide;

  @NonNull
  public final ImageButton preferencesCalibrationHelpButton;

  @NonNull
  public final TextView preferencesCalibrationLabel;

  @NonNull
  public final ImageButton preferencesCalibrationMinus;

  @NonNull
  public final ImageButton preferencesCalibrationPlus;

  @NonNull
  public final TextView preferencesDbLabel;

  @NonNull
  public final TextView preferencesDbTitle;

  @NonNull
  public final TextView preferencesDbView;

  @NonNull
  public final View preferencesDivider;

  @NonNull
  public final FrameLayout preferencesFragmentContainer;

  /**
   * Guideline is a View subclass in ConstraintLayout, so findViewById returns it like any other
   * child even though it draws nothing.
   */
  @NonNull
  public final Guideline preferencesGuideline;

  /**
   * If the view with this id is of another class, the assignment in bind throws ClassCastException
   * instead of the missing-view NullPointerException.
   */
  @NonNull
  public final TextSwitcher preferencesTextswitcher;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, passing arguments in the same order as the field list, and any change to
   * the layout's views must keep that order.
   */
  private ActivityPreferences2Binding(@NonNull ConstraintLayout rootView,
      @NonNull Button preferencesAdButton, @NonNull View preferencesCalibrationBackground,
      @NonNull View preferencesCalibrationControlsBackground,
      @NonNull View preferencesCalibrationGuide,
      @NonNull ImageButton preferencesCalibrationHelpButton,
      @NonNull TextView preferencesCalibrationLabel,
      @NonNull ImageButton preferencesCalibrationMinus,
      @NonNull ImageButton preferencesCalibrationPlus, @NonNull TextView preferencesDbLabel,
      @NonNull TextView preferencesDbTitle, @NonNull TextView preferencesDbView,
      @NonNull View preferencesDivider, @NonNull FrameLayout preferencesFragmentContainer,
      @NonNull Guideline preferencesGuideline, @NonNull TextSwitcher preferencesTextswitcher,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.preferencesAdButton = preferencesAdButton;
    this.preferencesCalibrationBackground = preferencesCalibrationBackground;
    this.preferencesCalibrationControlsBackground = preferencesCalibrationControlsBackground;
    this.preferencesCalibrationGuide = preferencesCalibrationGuide;
    this.preferencesCalibrationHelpButton = preferencesCalibrationHelpButton;
    this.preferencesCalibrationLabel = preferencesCalibrationLabel;
    this.preferencesCalibrationMinus = preferencesCalibrationMinus;
    this.preferencesCalibrationPlus = preferencesCalibrationPlus;
    this.preferencesDbLabel = preferencesDbLabel;
    this.preferencesDbTitle = preferencesDbTitle;
    this.preferencesDbView = preferencesDbView;
    this.preferencesDivider = preferencesDivider;
    this.preferencesFragmentContainer = preferencesFragmentContainer;
    this.preferencesGuideline = preferencesGuideline;
    this.preferencesTextswitcher = preferencesTextswitcher;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferences2Binding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferences2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as this layout's root. The manual addView below
    // runs only on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_preferences2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferences2Binding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this labeled block, skipping the return and leaving id on the
    // view that failed.
    missingId: {
      id = R.id.preferences_ad_button;
      Button preferencesAdButton = rootView.findViewById(id);
      if (preferencesAdButton == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_background;
      View preferencesCalibrationBackground = rootView.findViewById(id);
      if (preferencesCalibrationBackground == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_controls_background;
      View preferencesCalibrationControlsBackground = rootView.findViewById(id);
      if (preferencesCalibrationControlsBackground == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_guide;
      View preferencesCalibrationGuide = rootView.findViewById(id);
      if (preferencesCalibrationGuide == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_help_button;
      ImageButton preferencesCalibrationHelpButton = rootView.findViewById(id);
      if (preferencesCalibrationHelpButton == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_label;
      TextView preferencesCalibrationLabel = rootView.findViewById(id);
      if (preferencesCalibrationLabel == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_minus;
      ImageButton preferencesCalibrationMinus = rootView.findViewById(id);
      if (preferencesCalibrationMinus == null) {
        break missingId;
      }

      id = R.id.preferences_calibration_plus;
      ImageButton preferencesCalibrationPlus = rootView.findViewById(id);
      if (preferencesCalibrationPlus == null) {
        break missingId;
      }

      id = R.id.preferences_db_label;
      TextView preferencesDbLabel = rootView.findViewById(id);
      if (preferencesDbLabel == null) {
        break missingId;
      }

      id = R.id.preferences_db_title;
      TextView preferencesDbTitle = rootView.findViewById(id);
      if (preferencesDbTitle == null) {
        break missingId;
      }

      id = R.id.preferences_db_view;
      TextView preferencesDbView = rootView.findViewById(id);
      if (preferencesDbView == null) {
        break missingId;
      }

      id = R.id.preferences_divider;
      View preferencesDivider = rootView.findViewById(id);
      if (preferencesDivider == null) {
        break missingId;
      }

      id = R.id.preferences_fragment_container;
      FrameLayout preferencesFragmentContainer = rootView.findViewById(id);
      if (preferencesFragmentContainer == null) {
        break missingId;
      }

      // A Guideline is looked up and null-checked like the visible views, so a layout without it
      // cannot bind either.
      id = R.id.preferences_guideline;
      Guideline preferencesGuideline = rootView.findViewById(id);
      if (preferencesGuideline == null) {
        break missingId;
      }

      id = R.id.preferences_textswitcher;
      TextSwitcher preferencesTextswitcher = rootView.findViewById(id);
      if (preferencesTextswitcher == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only with all sixteen views found. If preferences_db_label and preferences_divider
      // are both missing, the message names preferences_db_label, since it is looked up first.
      return new ActivityPreferences2Binding((ConstraintLayout) rootView, preferencesAdButton,
          preferencesCalibrationBackground, preferencesCalibrationControlsBackground,
          preferencesCalibrationGuide, preferencesCalibrationHelpButton, preferencesCalibrationLabel,
          preferencesCalibrationMinus, preferencesCalibrationPlus, preferencesDbLabel,
          preferencesDbTitle, preferencesDbView, preferencesDivider, preferencesFragmentContainer,
          preferencesGuideline, preferencesTextswitcher, toolbar);
    }
    // getResourceName gives the failing id's package:type/name form for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
