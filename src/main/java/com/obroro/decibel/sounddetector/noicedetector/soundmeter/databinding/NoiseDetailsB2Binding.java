/*
 * Wraps an inflated sound-details layout and exposes each of its required child views as a final
 * field, so callers reach them without repeated lookups. inflate puts the layout into a
 * caller-supplied parent and then hands that parent to bind. bind looks up every id in a fixed
 * order and either builds the binding with all views found or throws, naming the first id that was
 * absent. Because bind searches from whatever view it is given, the same class can wrap a parent
 * that holds the layout, as inflate does, or any other view whose subtree holds these ids.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pribezo.app.ConfidenceStarsView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Objects;

public final class NoiseDetailsB2Binding implements ViewBinding {
  /**
   * Holds exactly the view passed to bind; after inflate this is the parent container, not a view
   * created from the layout, so getRoot can return a view that has other children besides these.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView cognitiveIcon;

  @NonNull
  public final TextView cognitiveText;

  @NonNull
  public final TextView detailAverageA;

  @NonNull
  public final TextView detailAverageALabel;

  @NonNull
  public final TextView detailAverageATimer;

  @NonNull
  public final TextView detailAverageB;

  @NonNull
  public final TextView detailAverageBLabel;

  @NonNull
  public final TextView detailAverageBTimer;

  /**
   * Barrier is a ConstraintLayout helper with no visible content of its own, yet bind still
   * requires one at each barrier id, so removing a barrier from the layout makes bind throw.
   */
  @NonNull
  public final Barrier detailBarrierA;

  @NonNull
  public final Barrier detailBarrierAverageLabel;

  @NonNull
  public final Barrier detailBarrierB;

  @NonNull
  public final Barrier detailBarrierC;

  @NonNull
  public final TextView detailCognitiveLabel;

  @NonNull
  public final TextView detailConfidenceLabel;

  /**
   * Typed as ConfidenceStarsView, so the view at this id must be that class or a subclass; any
   * other class causes a ClassCastException during bind rather than the missing-view exception.
   */
  @NonNull
  public final ConfidenceStarsView detailConfidenceView;

  @NonNull
  public final ConstraintLayout detailConstraintLayout;

  @NonNull
  public final TextView detailDate;

  @NonNull
  public final TextView detailDateLabel;

  @NonNull
  public final TextView detailDisturbanceLabel;

  /**
   * The divider fields are plain View, so any view class placed at these ids satisfies bind, and
   * only their presence is checked.
   */
  @NonNull
  public final View detailDividerFour;

  @NonNull
  public final View detailDividerThree;

  @NonNull
  public final View detailDividerTwo;

  @NonNull
  public final TextView detailEffectsTitle;

  @NonNull
  public final TextView detailHealthLabel;

  @NonNull
  public final TextView detailHearingLabel;

  @NonNull
  public final TextView detailLocation;

  @NonNull
  public final TextView detailLocationLabel;

  @NonNull
  public final TextView detailMaxPeak;

  @NonNull
  public final TextView detailMaxPeakValue;

  @NonNull
  public final TextView detailMinPeak;

  @NonNull
  public final TextView detailMinPeakValue;

  @NonNull
  public final TextView detailPeaksLabel;

  @NonNull
  public final ScrollView detailScrollView;

  @NonNull
  public final View detailVerticalDivider;

  @NonNull
  public final ImageView disturbanceIcon;

  @NonNull
  public final TextView disturbanceText;

  @NonNull
  public final ImageView healthIcon;

  @NonNull
  public final TextView healthText;

  @NonNull
  public final ImageView hearingIcon;

  @NonNull
  public final TextView hearingText;

  /**
   * Private, so instances come only from bind, and only after every lookup has returned non-null;
   * that is what makes every field safe to use without null checks.
   */
  private NoiseDetailsB2Binding(@NonNull View rootView, @NonNull ImageView cognitiveIcon,
      @NonNull TextView cognitiveText, @NonNull TextView detailAverageA,
      @NonNull TextView detailAverageALabel, @NonNull TextView detailAverageATimer,
      @NonNull TextView detailAverageB, @NonNull TextView detailAverageBLabel,
      @NonNull TextView detailAverageBTimer, @NonNull Barrier detailBarrierA,
      @NonNull Barrier detailBarrierAverageLabel, @NonNull Barrier detailBarrierB,
      @NonNull Barrier detailBarrierC, @NonNull TextView detailCognitiveLabel,
      @NonNull TextView detailConfidenceLabel, @NonNull ConfidenceStarsView detailConfidenceView,
      @NonNull ConstraintLayout detailConstraintLayout, @NonNull TextView detailDate,
      @NonNull TextView detailDateLabel, @NonNull TextView detailDisturbanceLabel,
      @NonNull View detailDividerFour, @NonNull View detailDividerThree,
      @NonNull View detailDividerTwo, @NonNull TextView detailEffectsTitle,
      @NonNull TextView detailHealthLabel, @NonNull TextView detailHearingLabel,
      @NonNull TextView detailLocation, @NonNull TextView detailLocationLabel,
      @NonNull TextView detailMaxPeak, @NonNull TextView detailMaxPeakValue,
      @NonNull TextView detailMinPeak, @NonNull TextView detailMinPeakValue,
      @NonNull TextView detailPeaksLabel, @NonNull ScrollView detailScrollView,
      @NonNull View detailVerticalDivider, @NonNull ImageView disturbanceIcon,
      @NonNull TextView disturbanceText, @NonNull ImageView healthIcon,
      @NonNull TextView healthText, @NonNull ImageView hearingIcon,
      @NonNull TextView hearingText) {
    this.rootView = rootView;
    this.cognitiveIcon = cognitiveIcon;
    this.cognitiveText = cognitiveText;
    this.detailAverageA = detailAverageA;
    this.detailAverageALabel = detailAverageALabel;
    this.detailAverageATimer = detailAverageATimer;
    this.detailAverageB = detailAverageB;
    this.detailAverageBLabel = detailAverageBLabel;
    this.detailAverageBTimer = detailAverageBTimer;
    this.detailBarrierA = detailBarrierA;
    this.detailBarrierAverageLabel = detailBarrierAverageLabel;
    this.detailBarrierB = detailBarrierB;
    this.detailBarrierC = detailBarrierC;
    this.detailCognitiveLabel = detailCognitiveLabel;
    this.detailConfidenceLabel = detailConfidenceLabel;
    this.detailConfidenceView = detailConfidenceView;
    this.detailConstraintLayout = detailConstraintLayout;
    this.detailDate = detailDate;
    this.detailDateLabel = detailDateLabel;
    this.detailDisturbanceLabel = detailDisturbanceLabel;
    this.detailDividerFour = detailDividerFour;
    this.detailDividerThree = detailDividerThree;
    this.detailDividerTwo = detailDividerTwo;
    this.detailEffectsTitle = detailEffectsTitle;
    this.detailHealthLabel = detailHealthLabel;
    this.detailHearingLabel = detailHearingLabel;
    this.detailLocation = detailLocation;
    this.detailLocationLabel = detailLocationLabel;
    this.detailMaxPeak = detailMaxPeak;
    this.detailMaxPeakValue = detailMaxPeakValue;
    this.detailMinPeak = detailMinPeak;
    this.detailMinPeakValue = detailMinPeakValue;
    this.detailPeaksLabel = detailPeaksLabel;
    this.detailScrollView = detailScrollView;
    this.detailVerticalDivider = detailVerticalDivider;
    this.disturbanceIcon = disturbanceIcon;
    this.disturbanceText = disturbanceText;
    this.healthIcon = healthIcon;
    this.healthText = healthText;
    this.hearingIcon = hearingIcon;
    this.hearingText = hearingText;
  }

  /**
   * Returns the stored view unchanged; with inflate, for example, this is the parent passed in, so
   * removing getRoot from its container removes the whole parent.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent must be non-null; the layout is added to it straight away, with no option to defer
   * attachment, and the binding is built by searching parent rather than the view the inflater
   * returns.
   */
  public static NoiseDetailsB2Binding inflate(LayoutInflater inflater, ViewGroup parent) {
    // Fails with a NullPointerException whose message is "parent" before anything is inflated, so
    // a null parent never reaches the inflater.
    Objects.requireNonNull(parent, "parent");
    // With a non-null parent, this LayoutInflater overload attaches the new views to parent; its
    // return value is discarded because bind searches parent instead.
    inflater.inflate(R.layout.noise_details_b2, parent);
    // findViewById returns the first match in a depth-first walk of children in order, so if
    // parent already holds views with these ids, for example from an earlier inflate into the same
    // parent, the binding points at those earlier views rather than the ones just added.
    return bind(parent);
  }

  /**
   * Looks up each required id under rootView (rootView itself included) one after another; the
   * first null ends the search, so at most one missing id is reported per call.
   */
  public static NoiseDetailsB2Binding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // just failed, which the error message needs.
    int id;
    // Breaking out of this block skips the return and lands on the throw, so the only normal exit
    // is a fully built binding.
    missingId: {
      id = R.id.cognitive_icon;
      // findViewById is generic, so the cast to the declared type happens here; a view of the
      // wrong class at this id throws ClassCastException instead of being treated as missing.
      ImageView cognitiveIcon = rootView.findViewById(id);
      if (cognitiveIcon == null) {
        break missingId;
      }

      id = R.id.cognitive_text;
      TextView cognitiveText = rootView.findViewById(id);
      if (cognitiveText == null) {
        break missingId;
      }

      id = R.id.detail_average_a;
      TextView detailAverageA = rootView.findViewById(id);
      if (detailAverageA == null) {
        break missingId;
      }

      id = R.id.detail_average_a_label;
      TextView detailAverageALabel = rootView.findViewById(id);
      if (detailAverageALabel == null) {
        break missingId;
      }

      id = R.id.detail_average_a_timer;
      TextView detailAverageATimer = rootView.findViewById(id);
      if (detailAverageATimer == null) {
        break missingId;
      }

      id = R.id.detail_average_b;
      TextView detailAverageB = rootView.findViewById(id);
      if (detailAverageB == null) {
        break missingId;
      }

      id = R.id.detail_average_b_label;
      TextView detailAverageBLabel = rootView.findViewById(id);
      if (detailAverageBLabel == null) {
        break missingId;
      }

      id = R.id.detail_average_b_timer;
      TextView detailAverageBTimer = rootView.findViewById(id);
      if (detailAverageBTimer == null) {
        break missingId;
      }

      id = R.id.detail_barrier_a;
      Barrier detailBarrierA = rootView.findViewById(id);
      if (detailBarrierA == null) {
        break missingId;
      }

      id = R.id.detail_barrier_average_label;
      Barrier detailBarrierAverageLabel = rootView.findViewById(id);
      if (detailBarrierAverageLabel == null) {
        break missingId;
      }

      id = R.id.detail_barrier_b;
      Barrier detailBarrierB = rootView.findViewById(id);
      if (detailBarrierB == null) {
        break missingId;
      }

      id = R.id.detail_barrier_c;
      Barrier detailBarrierC = rootView.findViewById(id);
      if (detailBarrierC == null) {
        break missingId;
      }

      id = R.id.detail_cognitive_label;
      TextView detailCognitiveLabel = rootView.findViewById(id);
      if (detailCognitiveLabel == null) {
        break missingId;
      }

      id = R.id.detail_confidence_label;
      TextView detailConfidenceLabel = rootView.findViewById(id);
      if (detailConfidenceLabel == null) {
        break missingId;
      }

      id = R.id.detail_confidence_view;
      ConfidenceStarsView detailConfidenceView = rootView.findViewById(id);
      if (detailConfidenceView == null) {
        break missingId;
      }

      id = R.id.detail_constraint_layout;
      ConstraintLayout detailConstraintLayout = rootView.findViewById(id);
      if (detailConstraintLayout == null) {
        break missingId;
      }

      id = R.id.detail_date;
      TextView detailDate = rootView.findViewById(id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detail_date_label;
      TextView detailDateLabel = rootView.findViewById(id);
      if (detailDateLabel == null) {
        break missingId;
      }

      id = R.id.detail_disturbance_label;
      TextView detailDisturbanceLabel = rootView.findViewById(id);
      if (detailDisturbanceLabel == null) {
        break missingId;
      }

      id = R.id.detail_divider_four;
      View detailDividerFour = rootView.findViewById(id);
      if (detailDividerFour == null) {
        break missingId;
      }

      id = R.id.detail_divider_three;
      View detailDividerThree = rootView.findViewById(id);
      if (detailDividerThree == null) {
        break missingId;
      }

      id = R.id.detail_divider_two;
      View detailDividerTwo = rootView.findViewById(id);
      if (detailDividerTwo == null) {
        break missingId;
      }

      id = R.id.detail_effects_title;
      TextView detailEffectsTitle = rootView.findViewById(id);
      if (detailEffectsTitle == null) {
        break missingId;
      }

      id = R.id.detail_health_label;
      TextView detailHealthLabel = rootView.findViewById(id);
      if (detailHealthLabel == null) {
        break missingId;
      }

      id = R.id.detail_hearing_label;
      TextView detailHearingLabel = rootView.findViewById(id);
      if (detailHearingLabel == null) {
        break missingId;
      }

      id = R.id.detail_location;
      TextView detailLocation = rootView.findViewById(id);
      if (detailLocation == null) {
        break missingId;
      }

      id = R.id.detail_location_label;
      TextView detailLocationLabel = rootView.findViewById(id);
      if (detailLocationLabel == null) {
        break missingId;
      }

      id = R.id.detail_max_peak;
      TextView detailMaxPeak = rootView.findViewById(id);
      if (detailMaxPeak == null) {
        break missingId;
      }

      id = R.id.detail_max_peak_value;
      TextView detailMaxPeakValue = rootView.findViewById(id);
      if (detailMaxPeakValue == null) {
        break missingId;
      }

      id = R.id.detail_min_peak;
      TextView detailMinPeak = rootView.findViewById(id);
      if (detailMinPeak == null) {
        break missingId;
      }

      id = R.id.detail_min_peak_value;
      TextView detailMinPeakValue = rootView.findViewById(id);
      if (detailMinPeakValue == null) {
        break missingId;
      }

      id = R.id.detail_peaks_label;
      TextView detailPeaksLabel = rootView.findViewById(id);
      if (detailPeaksLabel == null) {
        break missingId;
      }

      id = R.id.detail_scroll_view;
      ScrollView detailScrollView = rootView.findViewById(id);
      if (detailScrollView == null) {
        break missingId;
      }

      id = R.id.detail_vertical_divider;
      View detailVerticalDivider = rootView.findViewById(id);
      if (detailVerticalDivider == null) {
        break missingId;
      }

      id = R.id.disturbance_icon;
      ImageView disturbanceIcon = rootView.findViewById(id);
      if (disturbanceIcon == null) {
        break missingId;
      }

      id = R.id.disturbance_text;
      TextView disturbanceText = rootView.findViewById(id);
      if (disturbanceText == null) {
        break missingId;
      }

      id = R.id.health_icon;
      ImageView healthIcon = rootView.findViewById(id);
      if (healthIcon == null) {
        break missingId;
      }

      id = R.id.health_text;
      TextView healthText = rootView.findViewById(id);
      if (healthText == null) {
        break missingId;
      }

      id = R.id.hearing_icon;
      ImageView hearingIcon = rootView.findViewById(id);
      if (hearingIcon == null) {
        break missingId;
      }

      id = R.id.hearing_text;
      TextView hearingText = rootView.findViewById(id);
      if (hearingText == null) {
        break missingId;
      }

      // Arguments are positional and most share the TextView type, so a swap of two of them still
      // compiles and silently points fields at the wrong views; the order must follow the
      // constructor's parameter list.
      return new NoiseDetailsB2Binding(rootView, cognitiveIcon, cognitiveText, detailAverageA,
          detailAverageALabel, detailAverageATimer, detailAverageB, detailAverageBLabel,
          detailAverageBTimer, detailBarrierA, detailBarrierAverageLabel, detailBarrierB,
          detailBarrierC, detailCognitiveLabel, detailConfidenceLabel, detailConfidenceView,
          detailConstraintLayout, detailDate, detailDateLabel, detailDisturbanceLabel,
          detailDividerFour, detailDividerThree, detailDividerTwo, detailEffectsTitle,
          detailHealthLabel, detailHearingLabel, detailLocation, detailLocationLabel,
          detailMaxPeak, detailMaxPeakValue, detailMinPeak, detailMinPeakValue, detailPeaksLabel,
          detailScrollView, detailVerticalDivider, disturbanceIcon, disturbanceText, healthIcon,
          healthText, hearingIcon, hearingText);
    }
    // getResourceName returns the full "package:type/entry" form; for example, if detail_date were
    // absent, id would still be R.id.detail_date and the message would end in ":id/detail_date".
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported as NullPointerException, not a checked or state exception, so a
    // caller that wants to recover must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
