/*
 * Holds typed references to thirty views of the noise_details2 layout, so callers can fill in the
 * readings, the confidence stars and the effect rows without searching the view tree again. A
 * caller either inflates the layout into a parent with inflate, or passes an existing view tree to
 * bind. Both paths end in bind, which looks up each view by ID in a fixed order. If every view is
 * found, bind passes them to the private constructor, which only stores them in final fields. The
 * first missing ID stops the search and raises a NullPointerException that names that ID.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;

import com.pribezo.app.ConfidenceStarsView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Instances come only from bind, because the constructor is private. Every field is final and set
 * once, so a binding stays tied to the one view tree it was built from.
 */
public final class NoiseDetails2Binding implements ViewBinding {
  /**
   * The view given to bind. After inflate this is the caller's parent group itself, not a child
   * view created by the layout.
   */
  @NonNull
  private final View rootView;

  /**
   * The icon and text pairs for the cognitive, disturbance, health and hearing rows are plain
   * ImageView and TextView fields. Nothing in this class sets what they show.
   */
  @NonNull
  public final ImageView cognitiveIcon;

  @NonNull
  public final TextView cognitiveText;

  /**
   * Value fields such as detailAverage, detailDate, detailLocation and the peak fields each pair
   * with a TextView whose name ends in Label. This class writes no text into any of them.
   */
  @NonNull
  public final TextView detailAverage;

  @NonNull
  public final TextView detailAverageLabel;

  /**
   * Looked up and null-checked like every other view, so removing this ConstraintLayout Barrier
   * from the layout makes bind fail.
   */
  @NonNull
  public final Barrier detailBarrierA;

  @NonNull
  public final TextView detailCognitiveLabel;

  @NonNull
  public final TextView detailConfidenceLabel;

  /**
   * Typed as ConfidenceStarsView, so the layout element with this ID must be that class or a
   * subclass. The generic findViewById result is cast at the assignment in bind, and a different
   * class fails there with ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final ConfidenceStarsView detailConfidenceView;

  @NonNull
  public final TextView detailDate;

  @NonNull
  public final TextView detailDateLabel;

  @NonNull
  public final TextView detailDisturbanceLabel;

  /**
   * The dividers are typed as plain View, so any view class in the layout satisfies the lookup for
   * these IDs.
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
  public final TextView detailMaxPeakLabel;

  @NonNull
  public final TextView detailMinPeak;

  @NonNull
  public final TextView detailMinPeakLabel;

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
   * Arguments are stored positionally. Swapping two arguments of the same type, such as two
   * TextViews, still compiles but wires the wrong view to a field.
   */
  private NoiseDetails2Binding(@NonNull View rootView, @NonNull ImageView cognitiveIcon,
      @NonNull TextView cognitiveText, @NonNull TextView detailAverage,
      @NonNull TextView detailAverageLabel, @NonNull Barrier detailBarrierA,
      @NonNull TextView detailCognitiveLabel, @NonNull TextView detailConfidenceLabel,
      @NonNull ConfidenceStarsView detailConfidenceView, @NonNull TextView detailDate,
      @NonNull TextView detailDateLabel, @NonNull TextView detailDisturbanceLabel,
      @NonNull View detailDividerFour, @NonNull View detailDividerThree,
      @NonNull View detailDividerTwo, @NonNull TextView detailEffectsTitle,
      @NonNull TextView detailHealthLabel, @NonNull TextView detailHearingLabel,
      @NonNull TextView detailLocation, @NonNull TextView detailLocationLabel,
      @NonNull TextView detailMaxPeak, @NonNull TextView detailMaxPeakLabel,
      @NonNull TextView detailMinPeak, @NonNull TextView detailMinPeakLabel,
      @NonNull View detailVerticalDivider, @NonNull ImageView disturbanceIcon,
      @NonNull TextView disturbanceText, @NonNull ImageView healthIcon,
      @NonNull TextView healthText, @NonNull ImageView hearingIcon,
      @NonNull TextView hearingText) {
    this.rootView = rootView;
    this.cognitiveIcon = cognitiveIcon;
    this.cognitiveText = cognitiveText;
    this.detailAverage = detailAverage;
    this.detailAverageLabel = detailAverageLabel;
    this.detailBarrierA = detailBarrierA;
    this.detailCognitiveLabel = detailCognitiveLabel;
    this.detailConfidenceLabel = detailConfidenceLabel;
    this.detailConfidenceView = detailConfidenceView;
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
    this.detailMaxPeakLabel = detailMaxPeakLabel;
    this.detailMinPeak = detailMinPeak;
    this.detailMinPeakLabel = detailMinPeakLabel;
    this.detailVerticalDivider = detailVerticalDivider;
    this.disturbanceIcon = disturbanceIcon;
    this.disturbanceText = disturbanceText;
    this.healthIcon = healthIcon;
    this.healthText = healthText;
    this.hearingIcon = hearingIcon;
    this.hearingText = hearingText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Calls the two-argument LayoutInflater.inflate with a non-null root, so the parsed views are
   * attached to parent. It then binds against parent, so the IDs are searched in the parent's
   * whole subtree.
   */
  @NonNull
  public static NoiseDetails2Binding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Turns a null parent into a NullPointerException labelled parent before any parsing. Without
    // this check, inflate with a null root would attach nothing, and bind would fail later on a
    // null view.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The return value is ignored because, with a non-null root, inflate attaches the content and
    // returns the root itself.
    inflater.inflate(R.layout.noise_details2, parent);
    return bind(parent);
  }

  /**
   * Accepts any view tree that contains these IDs. Each findViewById call searches rootView and
   * its descendants.
   */
  @NonNull
  public static NoiseDetails2Binding bind(@NonNull View rootView) {
    // Each lookup records its ID first so that a missing view can be reported by name.
    int id;
    // A break from this labelled block jumps past the return, so all thirty checks share the
    // single error path below. The only normal way out of the block is the return.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. For example, if both
      // detail_date and hearing_text were absent, only detail_date would be reported, and
      // hearing_text would never be searched.
      id = R.id.cognitive_icon;
      ImageView cognitiveIcon = rootView.findViewById(R.id.cognitive_icon);
      if (cognitiveIcon == null) {
        break missingId;
      }

      id = R.id.cognitive_text;
      TextView cognitiveText = rootView.findViewById(R.id.cognitive_text);
      if (cognitiveText == null) {
        break missingId;
      }

      id = R.id.detail_average;
      TextView detailAverage = rootView.findViewById(R.id.detail_average);
      if (detailAverage == null) {
        break missingId;
      }

      id = R.id.detail_average_label;
      TextView detailAverageLabel = rootView.findViewById(R.id.detail_average_label);
      if (detailAverageLabel == null) {
        break missingId;
      }

      id = R.id.detail_barrier_a;
      Barrier detailBarrierA = rootView.findViewById(R.id.detail_barrier_a);
      if (detailBarrierA == null) {
        break missingId;
      }

      id = R.id.detail_cognitive_label;
      TextView detailCognitiveLabel = rootView.findViewById(R.id.detail_cognitive_label);
      if (detailCognitiveLabel == null) {
        break missingId;
      }

      id = R.id.detail_confidence_label;
      TextView detailConfidenceLabel = rootView.findViewById(R.id.detail_confidence_label);
      if (detailConfidenceLabel == null) {
        break missingId;
      }

      id = R.id.detail_confidence_view;
      ConfidenceStarsView detailConfidenceView = rootView.findViewById(R.id.detail_confidence_view);
      if (detailConfidenceView == null) {
        break missingId;
      }

      id = R.id.detail_date;
      TextView detailDate = rootView.findViewById(R.id.detail_date);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detail_date_label;
      TextView detailDateLabel = rootView.findViewById(R.id.detail_date_label);
      if (detailDateLabel == null) {
        break missingId;
      }

      id = R.id.detail_disturbance_label;
      TextView detailDisturbanceLabel = rootView.findViewById(R.id.detail_disturbance_label);
      if (detailDisturbanceLabel == null) {
        break missingId;
      }

      // Only dividers two, three and four are required here. A divider with any other ID is
      // neither looked up nor checked.
      id = R.id.detail_divider_four;
      View detailDividerFour = rootView.findViewById(R.id.detail_divider_four);
      if (detailDividerFour == null) {
        break missingId;
      }

      id = R.id.detail_divider_three;
      View detailDividerThree = rootView.findViewById(R.id.detail_divider_three);
      if (detailDividerThree == null) {
        break missingId;
      }

      id = R.id.detail_divider_two;
      View detailDividerTwo = rootView.findViewById(R.id.detail_divider_two);
      if (detailDividerTwo == null) {
        break missingId;
      }

      id = R.id.detail_effects_title;
      TextView detailEffectsTitle = rootView.findViewById(R.id.detail_effects_title);
      if (detailEffectsTitle == null) {
        break missingId;
      }

      id = R.id.detail_health_label;
      TextView detailHealthLabel = rootView.findViewById(R.id.detail_health_label);
      if (detailHealthLabel == null) {
        break missingId;
      }

      id = R.id.detail_hearing_label;
      TextView detailHearingLabel = rootView.findViewById(R.id.detail_hearing_label);
      if (detailHearingLabel == null) {
        break missingId;
      }

      id = R.id.detail_location;
      TextView detailLocation = rootView.findViewById(R.id.detail_location);
      if (detailLocation == null) {
        break missingId;
      }

      id = R.id.detail_location_label;
      TextView detailLocationLabel = rootView.findViewById(R.id.detail_location_label);
      if (detailLocationLabel == null) {
        break missingId;
      }

      id = R.id.detail_max_peak;
      TextView detailMaxPeak = rootView.findViewById(R.id.detail_max_peak);
      if (detailMaxPeak == null) {
        break missingId;
      }

      id = R.id.detail_max_peak_label;
      TextView detailMaxPeakLabel = rootView.findViewById(R.id.detail_max_peak_label);
      if (detailMaxPeakLabel == null) {
        break missingId;
      }

      id = R.id.detail_min_peak;
      TextView detailMinPeak = rootView.findViewById(R.id.detail_min_peak);
      if (detailMinPeak == null) {
        break missingId;
      }

      id = R.id.detail_min_peak_label;
      TextView detailMinPeakLabel = rootView.findViewById(R.id.detail_min_peak_label);
      if (detailMinPeakLabel == null) {
        break missingId;
      }

      // Like the other dividers, this view is checked only for presence and not for its class.
      id = R.id.detail_vertical_divider;
      View detailVerticalDivider = rootView.findViewById(R.id.detail_vertical_divider);
      if (detailVerticalDivider == null) {
        break missingId;
      }

      // The remaining six lookups cover the effect rows. Their IDs drop the detail_ prefix shared
      // by most earlier ones, so the layout must use these exact names.
      id = R.id.disturbance_icon;
      ImageView disturbanceIcon = rootView.findViewById(R.id.disturbance_icon);
      if (disturbanceIcon == null) {
        break missingId;
      }

      id = R.id.disturbance_text;
      TextView disturbanceText = rootView.findViewById(R.id.disturbance_text);
      if (disturbanceText == null) {
        break missingId;
      }

      id = R.id.health_icon;
      ImageView healthIcon = rootView.findViewById(R.id.health_icon);
      if (healthIcon == null) {
        break missingId;
      }

      id = R.id.health_text;
      TextView healthText = rootView.findViewById(R.id.health_text);
      if (healthText == null) {
        break missingId;
      }

      id = R.id.hearing_icon;
      ImageView hearingIcon = rootView.findViewById(R.id.hearing_icon);
      if (hearingIcon == null) {
        break missingId;
      }

      id = R.id.hearing_text;
      TextView hearingText = rootView.findViewById(R.id.hearing_text);
      if (hearingText == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null, so the constructor never receives a null
      // view. This argument list must follow the constructor's parameter order exactly.
      return new NoiseDetails2Binding(rootView, cognitiveIcon, cognitiveText, detailAverage,
          detailAverageLabel, detailBarrierA, detailCognitiveLabel, detailConfidenceLabel,
          detailConfidenceView, detailDate, detailDateLabel, detailDisturbanceLabel,
          detailDividerFour, detailDividerThree, detailDividerTwo, detailEffectsTitle,
          detailHealthLabel, detailHearingLabel, detailLocation, detailLocationLabel, detailMaxPeak,
          detailMaxPeakLabel, detailMinPeak, detailMinPeakLabel, detailVerticalDivider,
          disturbanceIcon, disturbanceText, healthIcon, healthText, hearingIcon, hearingText);
    }
    // Here id still holds the ID of the lookup that failed. getResourceName turns it into
    // package:type/entry form, so a missing detail_date yields a name ending in ":id/detail_date".
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers are not forced to catch it. Every ID checked above must
    // exist in the tree for bind to return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
