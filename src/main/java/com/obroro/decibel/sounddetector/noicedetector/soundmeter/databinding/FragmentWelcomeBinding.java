/*
 * Binds the welcome layout to typed fields, including the privacy agree and disagree texts, the
 * calibration and continue buttons, and a scroll view. The inflate overloads inflate the layout
 * and pass its root to bind. bind looks up nine children by id and builds the binding only when
 * each one is found. The root is stored twice, as rootView and as welcomeFragmentConstraintLayout,
 * and both refer to the same object.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#fragment_welcome} layout file. */
public final class FragmentWelcomeBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final LinearLayout ln1;

  public final TextView privacyPopupDialogAgree;

  public final TextView privacyPopupDialogDisagree;

  public final Button welcomeCalibrationButton;

  public final Button welcomeContinueButton;

  /**
   * Not looked up by id: bind assigns the root itself here, so this field and getRoot return the
   * same ConstraintLayout.
   */
  public final ConstraintLayout welcomeFragmentConstraintLayout;

  public final TextView welcomeMessageView;

  public final TextView welcomeProgressView;

  public final ScrollView welcomeScrollView;

  public final TextView welcomeTitle;

  /**
   * Five parameters share the type TextView, so swapping two of them in bind's call would still
   * compile yet leave fields pointing at the wrong views.
   */
  private FragmentWelcomeBinding(ConstraintLayout rootView, LinearLayout ln1,
      TextView privacyPopupDialogAgree, TextView privacyPopupDialogDisagree,
      Button welcomeCalibrationButton, Button welcomeContinueButton,
      ConstraintLayout welcomeFragmentConstraintLayout, TextView welcomeMessageView,
      TextView welcomeProgressView, ScrollView welcomeScrollView, TextView welcomeTitle) {
    this.rootView = rootView;
    this.ln1 = ln1;
    this.privacyPopupDialogAgree = privacyPopupDialogAgree;
    this.privacyPopupDialogDisagree = privacyPopupDialogDisagree;
    this.welcomeCalibrationButton = welcomeCalibrationButton;
    this.welcomeContinueButton = welcomeContinueButton;
    this.welcomeFragmentConstraintLayout = welcomeFragmentConstraintLayout;
    this.welcomeMessageView = welcomeMessageView;
    this.welcomeProgressView = welcomeProgressView;
    this.welcomeScrollView = welcomeScrollView;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attaching forced off so that the same bind path runs whether or not the caller
    // attaches; attaching is done by addView below.
    View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelcomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.ln1;
      LinearLayout ln1 = rootView.findViewById(id);
      if (ln1 == null) {
        break missingId;
      }

      id = R.id.privacy_popup_dialog_agree;
      TextView privacyPopupDialogAgree = rootView.findViewById(id);
      if (privacyPopupDialogAgree == null) {
        break missingId;
      }

      id = R.id.privacy_popup_dialog_disagree;
      TextView privacyPopupDialogDisagree = rootView.findViewById(id);
      if (privacyPopupDialogDisagree == null) {
        break missingId;
      }

      id = R.id.welcome_calibration_button;
      Button welcomeCalibrationButton = rootView.findViewById(id);
      if (welcomeCalibrationButton == null) {
        break missingId;
      }

      id = R.id.welcome_continue_button;
      Button welcomeContinueButton = rootView.findViewById(id);
      if (welcomeContinueButton == null) {
        break missingId;
      }

      // The cast runs before the last four lookups, so a root that is not a ConstraintLayout
      // throws ClassCastException here even if a later child is also missing.
      ConstraintLayout welcomeFragmentConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.welcome_message_view;
      TextView welcomeMessageView = rootView.findViewById(id);
      if (welcomeMessageView == null) {
        break missingId;
      }

      id = R.id.welcome_progress_view;
      TextView welcomeProgressView = rootView.findViewById(id);
      if (welcomeProgressView == null) {
        break missingId;
      }

      id = R.id.welcome_scroll_view;
      ScrollView welcomeScrollView = rootView.findViewById(id);
      if (welcomeScrollView == null) {
        break missingId;
      }

      id = R.id.welcome_title;
      TextView welcomeTitle = rootView.findViewById(id);
      if (welcomeTitle == null) {
        break missingId;
      }

      return new FragmentWelcomeBinding((ConstraintLayout) rootView, ln1, privacyPopupDialogAgree,
          privacyPopupDialogDisagree, welcomeCalibrationButton, welcomeContinueButton,
          welcomeFragmentConstraintLayout, welcomeMessageView, welcomeProgressView, welcomeScrollView,
          welcomeTitle);
    }
    // For example, if the first five lookups succeed and welcome_message_view is absent, id still
    // holds that value when the block is left, and the exception names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
