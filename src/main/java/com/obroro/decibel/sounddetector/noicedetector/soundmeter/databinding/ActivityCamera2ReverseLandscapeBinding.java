/*
 * Binds the views of the activity_camera2_reverse_landscape layout to typed fields. inflate builds
 * the tree and passes its root to bind. bind finds each required child by ID and builds the
 * binding only if none is absent. Unlike the landscape bindings, no field refers to the root apart
 * from the private rootView, and the root's ConstraintLayout type is checked only at the last
 * step.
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

public final class ActivityCamera2ReverseLandscapeBinding implements ViewBinding {
  /**
   * The root passed to bind; it is available only through getRoot, since this class has no public
   * field for it.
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
   * Private, so the only caller is bind, and every view reaching it has already been checked for
   * null.
   */
  private ActivityCamera2ReverseLandscapeBinding(@NonNull ConstraintLayout rootView,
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
   * Inflates with no parent and does not attach, so the caller decides where the returned root
   * goes.
   */
  @NonNull
  public static ActivityCamera2ReverseLandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCamera2ReverseLandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false so the returned view is the layout root; the parent, if any, only determines the
    // LayoutParams the root receives.
    View root = inflater.inflate(R.layout.activity_camera2_reverse_landscape, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException, after inflation
    // has already run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCamera2ReverseLandscapeBinding bind(@NonNull View rootView) {
    // Rewritten before each lookup; on an early exit from the block it still names the missing
    // view. For example, if the fragment container is missing, id stays
    // R.id.camera_fragment_container after two checks succeeded.
    int id;
    missingId: {
      // No cast precedes the lookups here, so a root of the wrong type still passes through all
      // ten checks before failing.
      id = R.id.camera_datetime_button;
      // Searches the whole subtree under rootView, including rootView itself, for the first view
      // with this ID.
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

      // The root is cast only here; a root that is not a ConstraintLayout passes the missing-view
      // checks and then throws a ClassCastException.
      return new ActivityCamera2ReverseLandscapeBinding((ConstraintLayout) rootView,
          cameraDatetimeButton, cameraExitFullscreenButton, cameraFragmentContainer,
          cameraLocationButton, cameraProgressSpinner, cameraRecordButton, cameraRecordTime,
          cameraResetButton, cameraSnapshotButton, cameraSwitchButton);
    }
    // Looks up the resource name for the failing ID so the thrown message shows package:type/entry
    // instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
