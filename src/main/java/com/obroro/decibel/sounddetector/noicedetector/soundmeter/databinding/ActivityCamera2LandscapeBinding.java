/*
 * Gives typed, null-checked access to the views of the activity_camera2_landscape layout. Callers
 * get an instance in one of two ways: from inflate, which builds the view tree and hands it to
 * bind, or from bind on a tree they already hold. bind looks up each required child by ID and
 * calls the private constructor only once every lookup has succeeded. The root must be a
 * ConstraintLayout, and that same object is exposed both as camera2ConstraintLayout and through
 * getRoot. All fields are final and set once, so an instance keeps pointing at the views found at
 * bind time.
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

public final class ActivityCamera2LandscapeBinding implements ViewBinding {
  /**
   * Returned through getRoot to satisfy ViewBinding; bind sets it to the exact view that was
   * passed in, not a copy or a child.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same reference as rootView, because bind takes it from the root itself instead of a
   * findViewById lookup.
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
   * Private, so instances come only from bind, which has already checked every view argument for
   * null.
   */
  private ActivityCamera2LandscapeBinding(@NonNull ConstraintLayout rootView,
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
   * Passes a null parent, so the root's layout_ attributes get no LayoutParams from a container
   * and the returned tree is attached to nothing.
   */
  @NonNull
  public static ActivityCamera2LandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCamera2LandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout's own root rather than the parent; a
    // non-null parent still decides which LayoutParams the root gets. Attaching is done by hand
    // below, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.activity_camera2_landscape, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException after the
    // tree has already been inflated.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCamera2LandscapeBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after an early exit from the block it holds the first ID that was
    // not found. For example, if the record button is absent, id equals R.id.camera_record_button
    // and the five checks before it have passed.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type fails with a ClassCastException
      // instead of the missing-view error below.
      ConstraintLayout camera2ConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.camera_datetime_button;
      // findViewById searches rootView and all its descendants, so a view with this ID anywhere in
      // the tree satisfies the check, not only a direct child.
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

      // Reached only when all ten lookups returned a view; the second cast of rootView yields the
      // same object as camera2ConstraintLayout.
      return new ActivityCamera2LandscapeBinding((ConstraintLayout) rootView, camera2ConstraintLayout,
          cameraDatetimeButton, cameraExitFullscreenButton, cameraFragmentContainer,
          cameraLocationButton, cameraProgressSpinner, cameraRecordButton, cameraRecordTime,
          cameraResetButton, cameraSnapshotButton, cameraSwitchButton);
    }
    // Turns the numeric ID into its full resource name in package:type/entry form, so the
    // exception message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
