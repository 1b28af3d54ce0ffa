/*
 * Binds the activity_main3b layout to final typed fields: a DrawerLayout root holding a toolbar, a
 * fragment container, ten ImageButtons, a progress spinner and text views. inflate creates the
 * tree, and bind resolves each child by id in a fixed order. bind stops at the first id that
 * yields null and reports it by resource name in a NullPointerException. The private constructor
 * runs only when every lookup succeeds, so a built binding never holds a null field. The root view
 * and drawerLayout are one object, cast rather than looked up.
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
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityMain3bBinding implements ViewBinding {
  /**
   * Value of getRoot; bind sets it and drawerLayout from the same root view.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Typed as FrameLayout, so the view with id adView in this layout must be a FrameLayout or a
   * subclass. Otherwise the assignment from findViewById in bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout adView;

  @NonNull
  public final View detailDividerOne;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageButton main3ArchiveButton;

  @NonNull
  public final ConstraintLayout main3ConstraintLayout;

  @NonNull
  public final FrameLayout main3FragmentContainer;

  @NonNull
  public final ImageButton main3FullscreenButton;

  @NonNull
  public final ImageButton main3LocationButton;

  @NonNull
  public final View main3MainButtonBackground;

  @NonNull
  public final ImageButton main3MeasureResetButton;

  @NonNull
  public final TextView main3NoModeWarning;

  @NonNull
  public final ProgressBar main3ProgressSpinner;

  @NonNull
  public final ImageButton main3RecordButton;

  @NonNull
  public final TextView main3RecordTimeView;

  @NonNull
  public final ImageButton main3SnapshotButton;

  @NonNull
  public final ImageButton main3StopRecordButton;

  @NonNull
  public final ImageButton main3SwitchCameraButton;

  @NonNull
  public final ImageButton main3SwitchModeButton;

  @NonNull
  public final ImageButton main3TimeButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters match the fields one for one and in the same order, so bind's call must keep that
   * order when a view is added to or removed from the layout.
   */
  private ActivityMain3bBinding(@NonNull DrawerLayout rootView, @NonNull FrameLayout adView,
      @NonNull View detailDividerOne, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageButton main3ArchiveButton, @NonNull ConstraintLayout main3ConstraintLayout,
      @NonNull FrameLayout main3FragmentContainer, @NonNull ImageButton main3FullscreenButton,
      @NonNull ImageButton main3LocationButton, @NonNull View main3MainButtonBackground,
      @NonNull ImageButton main3MeasureResetButton, @NonNull TextView main3NoModeWarning,
      @NonNull ProgressBar main3ProgressSpinner, @NonNull ImageButton main3RecordButton,
      @NonNull TextView main3RecordTimeView, @NonNull ImageButton main3SnapshotButton,
      @NonNull ImageButton main3StopRecordButton, @NonNull ImageButton main3SwitchCameraButton,
      @NonNull ImageButton main3SwitchModeButton, @NonNull ImageButton main3TimeButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adView = adView;
    this.detailDividerOne = detailDividerOne;
    this.drawerLayout = drawerLayout;
    this.main3ArchiveButton = main3ArchiveButton;
    this.main3ConstraintLayout = main3ConstraintLayout;
    this.main3FragmentContainer = main3FragmentContainer;
    this.main3FullscreenButton = main3FullscreenButton;
    this.main3LocationButton = main3LocationButton;
    this.main3MainButtonBackground = main3MainButtonBackground;
    this.main3MeasureResetButton = main3MeasureResetButton;
    this.main3NoModeWarning = main3NoModeWarning;
    this.main3ProgressSpinner = main3ProgressSpinner;
    this.main3RecordButton = main3RecordButton;
    this.main3RecordTimeView = main3RecordTimeView;
    this.main3SnapshotButton = main3SnapshotButton;
    this.main3StopRecordButton = main3StopRecordButton;
    this.main3SwitchCameraButton = main3SwitchCameraButton;
    this.main3SwitchModeButton = main3SwitchModeButton;
    this.main3TimeButton = main3TimeButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMain3bBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach, so the caller must add getRoot() to the window or a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMain3bBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is always this layout's root. parent, when
    // given, only shapes layout params; attaching happens on the next lines and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_main3b, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMain3bBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and landing on the
    // throw below with id still set to the missing view.
    missingId: {
      id = R.id.adView;
      FrameLayout adView = rootView.findViewById(id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.detail_divider_one;
      View detailDividerOne = rootView.findViewById(id);
      if (detailDividerOne == null) {
        break missingId;
      }

      // The drawer is the root itself, so it needs no lookup or null check, and the cast throws
      // ClassCastException for any other root type. It sits between lookups but leaves id
      // untouched, so it never changes which id an error names.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.main3_archive_button;
      ImageButton main3ArchiveButton = rootView.findViewById(id);
      if (main3ArchiveButton == null) {
        break missingId;
      }

      id = R.id.main3_constraint_layout;
      ConstraintLayout main3ConstraintLayout = rootView.findViewById(id);
      if (main3ConstraintLayout == null) {
        break missingId;
      }

      id = R.id.main3_fragment_container;
      FrameLayout main3FragmentContainer = rootView.findViewById(id);
      if (main3FragmentContainer == null) {
        break missingId;
      }

      id = R.id.main3_fullscreen_button;
      ImageButton main3FullscreenButton = rootView.findViewById(id);
      if (main3FullscreenButton == null) {
        break missingId;
      }

      id = R.id.main3_location_button;
      ImageButton main3LocationButton = rootView.findViewById(id);
      if (main3LocationButton == null) {
        break missingId;
      }

      id = R.id.main3_main_button_background;
      View main3MainButtonBackground = rootView.findViewById(id);
      if (main3MainButtonBackground == null) {
        break missingId;
      }

      id = R.id.main3_measure_reset_button;
      ImageButton main3MeasureResetButton = rootView.findViewById(id);
      if (main3MeasureResetButton == null) {
        break missingId;
      }

      id = R.id.main3_no_mode_warning;
      TextView main3NoModeWarning = rootView.findViewById(id);
      if (main3NoModeWarning == null) {
        break missingId;
      }

      // Like every typed lookup here, this relies on the id being declared on a view of the
      // matching class, since findViewById casts its result to the variable's type.
      id = R.id.main3_progress_spinner;
      ProgressBar main3ProgressSpinner = rootView.findViewById(id);
      if (main3ProgressSpinner == null) {
        break missingId;
      }

      id = R.id.main3_record_button;
      ImageButton main3RecordButton = rootView.findViewById(id);
      if (main3RecordButton == null) {
        break missingId;
      }

      id = R.id.main3_record_time_view;
      TextView main3RecordTimeView = rootView.findViewById(id);
      if (main3RecordTimeView == null) {
        break missingId;
      }

      id = R.id.main3_snapshot_button;
      ImageButton main3SnapshotButton = rootView.findViewById(id);
      if (main3SnapshotButton == null) {
        break missingId;
      }

      id = R.id.main3_stop_record_button;
      ImageButton main3StopRecordButton = rootView.findViewById(id);
      if (main3StopRecordButton == null) {
        break missingId;
      }

      id = R.id.main3_switch_camera_button;
      ImageButton main3SwitchCameraButton = rootView.findViewById(id);
      if (main3SwitchCameraButton == null) {
        break missingId;
      }

      id = R.id.main3_switch_mode_button;
      ImageButton main3SwitchModeButton = rootView.findViewById(id);
      if (main3SwitchModeButton == null) {
        break missingId;
      }

      id = R.id.main3_time_button;
      ImageButton main3TimeButton = rootView.findViewById(id);
      if (main3TimeButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null. Their order decides which id the
      // error names: with main3_record_button and toolbar both absent, the message names
      // main3_record_button.
      return new ActivityMain3bBinding((DrawerLayout) rootView, adView, detailDividerOne,
          drawerLayout, main3ArchiveButton, main3ConstraintLayout, main3FragmentContainer,
          main3FullscreenButton, main3LocationButton, main3MainButtonBackground,
          main3MeasureResetButton, main3NoModeWarning, main3ProgressSpinner, main3RecordButton,
          main3RecordTimeView, main3SnapshotButton, main3StopRecordButton, main3SwitchCameraButton,
          main3SwitchModeButton, main3TimeButton, toolbar);
    }
    // Converts the failing id to its full resource name through the root's Resources, then appends
    // it to the fixed message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
