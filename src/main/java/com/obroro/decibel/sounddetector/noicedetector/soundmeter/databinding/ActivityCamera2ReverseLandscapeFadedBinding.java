/*
 * Binds the views of the activity_camera2_reverse_landscape_faded layout, using the same ten IDs
 * as the reverse landscape binding. inflate creates the tree and passes it to bind. bind resolves
 * each child in a fixed order and throws on the first absent one. The binding is created only
 * after every view is found. The root is reachable only through getRoot, and its ConstraintLayout
 * type is enforced at construction time.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityCamera2ReverseLandscapeFadedBinding implements ViewBinding {
  /**
   * Keeps the view given to bind; getRoot returns this same reference.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton cameraDatetimeButton;

  @NonNull
  public final ImageButton cameraExitFullscreenButton;

  @NonNull
  public final FrameLayout cameraFragmentContainer;

  @NonNull
  public final ImageButton cameraLocationButton;

  @NonNull
  public final ProgressBar cameraProgressSpinner;

  @NonNull
  public final ImageButton cameraRecordButton;

  @NonNull
  public final TextView cameraRecordTime;

  @NonNull
  public final ImageButton cameraResetButton;

  @NonNull
  public final ImageButton cameraSnapshotButton;

  @NonNull
  public final ImageButton cameraSwitchButton;

  /**
   * Reachable only from bind, once all ten views have been found, so the NonNull annotations hold
   * for every field.
   */
  private ActivityCamera2ReverseLandscapeFadedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton cameraDatetimeButton, @NonNull ImageButton cameraExitFullscreenButton,
      @NonNull FrameLayout cameraFragmentContainer, @NonNull ImageButton cameraLocationButton,
      @NonNull ProgressBar cameraProgressSpinner, @NonNull ImageButton cameraRecordButton,
      @NonNull TextView cameraRecordTime, @NonNull ImageButton cameraResetButton,
      @NonNull ImageButton cameraSnapshotButton, @NonNull ImageButton cameraSwitchButton) {
    this.rootView = rootView;
    this.cameraDatetimeButton = cameraDatetimeButton;
    this.cameraExitFullscreenButton = cameraExitFullscreenButton;
    this.cameraFragmentContainer = cameraFragmentContainer;
    this.cameraLocationButton = cameraLocationButton;
    this.cameraProgressSpinner = cameraProgressSpinner;
    this.cameraRecordButton = cameraRecordButton;
    this.cameraRecordTime = cameraRecordTime;
    this.cameraResetButton = cameraResetButton;
    this.cameraSnapshotButton = cameraSnapshotButton;
    this.cameraSwitchButton = cameraSwitchButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment; without a container, the root's layout_
   * attributes produce no LayoutParams.
   */
  @NonNull
  public static ActivityCamera2ReverseLandscapeFadedBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCamera2ReverseLandscapeFadedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the layout root is returned, while a non-null parent still
    // sets the root's LayoutParams type.
    View root = inflater.inflate(R.layout.activity_camera2_reverse_landscape_faded, parent, false);
    // addView on a null parent throws a NullPointerException, so a true flag requires a real
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCamera2ReverseLandscapeFadedBinding bind(@NonNull View rootView) {
    // Tracks the ID being checked, so that after a break the failing one can be named. If the
    // reset button is missing, id is R.id.camera_reset_button and seven earlier checks have
    // passed.
    int id;
    missingId: {
      // The lookups run before the root's type is checked, so a missing view is reported even when
      // the root has the wrong type.
      id = R.id.camera_datetime_button;
      // findViewById matches rootView itself or any descendant, so the view need not be a direct
      // child of the root.
      ImageButton cameraDatetimeButton = rootView.findViewById(id);
      if (cameraDatetimeButton == null) {
        break missingId;
      }

      id = R.id.camera_exit_fullscreen_button;
      ImageButton cameraExitFullscreenButton = rootView.findViewById(id);
      if (cameraExitFullscreenButton == null) {
        break missingId;
      }

      id = R.id.camera_fragment_container;
      FrameLayout cameraFragmentContainer = rootView.findViewById(id);
      if (cameraFragmentContainer == null) {
        break missingId;
      }

      id = R.id.camera_location_button;
      ImageButton cameraLocationButton = rootView.findViewById(id);
      if (cameraLocationButton == null) {
        break missingId;
      }

      id = R.id.camera_progress_spinner;
      ProgressBar cameraProgressSpinner = rootView.findViewById(id);
      if (cameraProgressSpinner == null) {
        break missingId;
      }

      id = R.id.camera_record_button;
      ImageButton cameraRecordButton = rootView.findViewById(id);
      if (cameraRecordButton == null) {
        break missingId;
      }

      id = R.id.camera_record_time;
      TextView cameraRecordTime = rootView.findViewById(id);
      if (cameraRecordTime == null) {
        break missingId;
      }

      id = R.id.camera_reset_button;
      ImageButton cameraResetButton = rootView.findViewById(id);
      if (cameraResetButton == null) {
        break missingId;
      }

      id = R.id.camera_snapshot_button;
      ImageButton cameraSnapshotButton = rootView.findViewById(id);
      if (cameraSnapshotButton == null) {
        break missingId;
      }

      id = R.id.camera_switch_button;
      ImageButton cameraSwitchButton = rootView.findViewById(id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

      // The cast of rootView happens only now, so a root of another type gets past every lookup
      // and then fails with a ClassCastException.
      return new ActivityCamera2ReverseLandscapeFadedBinding((ConstraintLayout) rootView,
          cameraDatetimeButton, cameraExitFullscreenButton, cameraFragmentContainer,
          cameraLocationButton, cameraProgressSpinner, cameraRecordButton, cameraRecordTime,
          cameraResetButton, cameraSnapshotButton, cameraSwitchButton);
    }
    // Converts the ID to its package:type/entry name for the exception text; the
    // NullPointerException reports a view the layout lacks, not a null argument.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
