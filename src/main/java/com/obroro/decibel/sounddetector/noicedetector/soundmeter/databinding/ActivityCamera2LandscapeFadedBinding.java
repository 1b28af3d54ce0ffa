/*
 * Binds the views of the activity_camera2_landscape_faded layout, which must offer the same IDs
 * and root type as the plain landscape binding. There are two entry points: inflate builds the
 * tree and delegates to bind, while bind also works on a tree the caller inflated elsewhere. bind
 * checks each required child in a fixed order and stops at the first one it cannot find, reporting
 * it by name. The root ConstraintLayout serves as both getRoot and camera2ConstraintLayout.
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

public final class ActivityCamera2LandscapeFadedBinding implements ViewBinding {
  /**
   * The view handed to bind, exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Identical to rootView: bind assigns the root itself here, and no child lookup is involved.
   */
  @NonNull
  public final ConstraintLayout camera2ConstraintLayout;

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
   * Only bind calls this, and only after all ten lookups have returned non-null views, which
   * upholds the NonNull annotations on the fields.
   */
  private ActivityCamera2LandscapeFadedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout camera2ConstraintLayout,
      @NonNull ImageButton cameraDatetimeButton,
      @NonNull ImageButton cameraExitFullscreenButton,
      @NonNull FrameLayout cameraFragmentContainer,
      @NonNull ImageButton cameraLocationButton,
      @NonNull ProgressBar cameraProgressSpinner,
      @NonNull ImageButton cameraRecordButton,
      @NonNull TextView cameraRecordTime,
      @NonNull ImageButton cameraResetButton,
      @NonNull ImageButton cameraSnapshotButton,
      @NonNull ImageButton cameraSwitchButton) {
    this.rootView = rootView;
    this.camera2ConstraintLayout = camera2ConstraintLayout;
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
   * Equivalent to inflating with no parent and no attachment; the root's own layout_ attributes
   * then have no container to produce LayoutParams.
   */
  @NonNull
  public static ActivityCamera2LandscapeFadedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCamera2LandscapeFadedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the tree and from returning the parent, while a
    // given parent still shapes the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_camera2_landscape_faded, parent, false);
    // Attaching happens only after inflation, so a true flag with a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCamera2LandscapeFadedBinding bind(@NonNull View rootView) {
    // Holds the ID under test; the labelled block exits with it still set, so the code after the
    // block knows which view failed. If only the snapshot button is missing, id ends as
    // R.id.camera_snapshot_button after eight successful checks.
    int id;
    missingId: {
      // Casting first means a root that is not a ConstraintLayout throws a ClassCastException
      // before any ID is checked.
      ConstraintLayout camera2ConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.camera_datetime_button;
      // The lookup covers the root and every descendant, so the matching view may sit at any
      // depth.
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

      // Every check has passed by this point, so the constructor receives ten non-null views, plus
      // the root passed twice.
      return new ActivityCamera2LandscapeFadedBinding((ConstraintLayout) rootView, camera2ConstraintLayout,
          cameraDatetimeButton, cameraExitFullscreenButton, cameraFragmentContainer,
          cameraLocationButton, cameraProgressSpinner, cameraRecordButton, cameraRecordTime,
          cameraResetButton, cameraSnapshotButton, cameraSwitchButton);
    }
    // getResourceName expands the integer ID to package:type/entry so the NullPointerException
    // message points at the layout entry that lacks the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
