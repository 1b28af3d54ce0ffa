/*
 * Binds the views of the rewarded-ad alert layout to typed fields so callers avoid repeated
 * lookups. Either inflate overload inflates the layout and hands the root to bind. bind can also
 * be called directly on a view inflated elsewhere. It finds the five child views by id and builds
 * the object only when all of them are present. The root must be a ConstraintLayout, and the
 * object holds nothing but the view references fixed at construction.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#fragment_rewarded_ad_alert} layout file. */
public final class FragmentRewardedAdAlertBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot with its concrete type, which narrows the View return
   * type declared by ViewBinding.
   */
  private final ConstraintLayout rootView;

  public final Button rewardedAdAlertCancelButton;

  public final TextView rewardedAdAlertMessage;

  public final ProgressBar rewardedAdAlertSpinner;

  public final TextView rewardedAdAlertTitle;

  public final Button rewardedAdAlertWatchButton;

  /**
   * Private, so bind is the only way to get an instance, and every argument it passes has already
   * passed a null check.
   */
  private FragmentRewardedAdAlertBinding(ConstraintLayout rootView,
      Button rewardedAdAlertCancelButton, TextView rewardedAdAlertMessage,
      ProgressBar rewardedAdAlertSpinner, TextView rewardedAdAlertTitle,
      Button rewardedAdAlertWatchButton) {
    this.rootView = rootView;
    this.rewardedAdAlertCancelButton = rewardedAdAlertCancelButton;
    this.rewardedAdAlertMessage = rewardedAdAlertMessage;
    this.rewardedAdAlertSpinner = rewardedAdAlertSpinner;
    this.rewardedAdAlertTitle = rewardedAdAlertTitle;
    this.rewardedAdAlertWatchButton = rewardedAdAlertWatchButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRewardedAdAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRewardedAdAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left false here and done just below, so a true attachToParent with a null parent fails in
    // addView with a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_rewarded_ad_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRewardedAdAlertBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.rewarded_ad_alert_cancel_button;
      Button rewardedAdAlertCancelButton = rootView.findViewById(id);
      if (rewardedAdAlertCancelButton == null) {
        break missingId;
      }

      id = R.id.rewarded_ad_alert_message;
      TextView rewardedAdAlertMessage = rootView.findViewById(id);
      if (rewardedAdAlertMessage == null) {
        break missingId;
      }

      id = R.id.rewarded_ad_alert_spinner;
      ProgressBar rewardedAdAlertSpinner = rootView.findViewById(id);
      if (rewardedAdAlertSpinner == null) {
        break missingId;
      }

      id = R.id.rewarded_ad_alert_title;
      TextView rewardedAdAlertTitle = rootView.findViewById(id);
      if (rewardedAdAlertTitle == null) {
        break missingId;
      }

      id = R.id.rewarded_ad_alert_watch_button;
      Button rewardedAdAlertWatchButton = rootView.findViewById(id);
      if (rewardedAdAlertWatchButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here even when all five children were found.
      return new FragmentRewardedAdAlertBinding((ConstraintLayout) rootView,
          rewardedAdAlertCancelButton, rewardedAdAlertMessage, rewardedAdAlertSpinner,
          rewardedAdAlertTitle, rewardedAdAlertWatchButton);
    }
    // Reached only through a break, so id holds the first id that came back null. For example, if
    // the cancel button is present but the message is missing, the name reported is that of
    // rewarded_ad_alert_message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
