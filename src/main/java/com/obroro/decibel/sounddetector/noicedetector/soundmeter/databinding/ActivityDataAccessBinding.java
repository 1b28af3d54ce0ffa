/*
 * Holds typed references to the views of the activity_data_access layout, so callers reach them
 * without repeating id lookups. The inflate overloads build the view tree and hand it to bind.
 * bind finds each required child by id, casts the root to DrawerLayout and passes everything to
 * the private constructor. A binding is therefore only created once every view is found, and all
 * fields are final, so one instance stays tied to one inflated tree.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.ads.AdView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityDataAccessBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as drawerLayout, since bind fills both from the one
   * root view.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AdView adView;

  @NonNull
  public final ConstraintLayout dataAccessRoot;

  @NonNull
  public final TextView dataAccessSaveLabel;

  @NonNull
  public final View dataAccessSaveOverlay;

  @NonNull
  public final ProgressBar dataAccessSaveProgressBar;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private so that bind is the only way in, which means no argument reaching it is null.
   */
  private ActivityDataAccessBinding(@NonNull DrawerLayout rootView, @NonNull AdView adView,
      @NonNull ConstraintLayout dataAccessRoot, @NonNull TextView dataAccessSaveLabel,
      @NonNull View dataAccessSaveOverlay, @NonNull ProgressBar dataAccessSaveProgressBar,
      @NonNull DrawerLayout drawerLayout, @NonNull FrameLayout fragmentContainer,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adView = adView;
    this.dataAccessRoot = dataAccessRoot;
    this.dataAccessSaveLabel = dataAccessSaveLabel;
    this.dataAccessSaveOverlay = dataAccessSaveOverlay;
    this.dataAccessSaveProgressBar = dataAccessSaveProgressBar;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDataAccessBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the caller must attach getRoot() itself, for example
    // through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDataAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the returned view is this layout's root rather
    // than the parent. parent only supplies layout params here, and the add is done by hand below,
    // so attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_data_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDataAccessBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labeled block and skips the return, so control
    // reaches the throw below with id still holding the missing view.
    missingId: {
      id = R.id.adView;
      AdView adView = rootView.findViewById(id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.data_access_root;
      ConstraintLayout dataAccessRoot = rootView.findViewById(id);
      if (dataAccessRoot == null) {
        break missingId;
      }

      id = R.id.data_access_save_label;
      TextView dataAccessSaveLabel = rootView.findViewById(id);
      if (dataAccessSaveLabel == null) {
        break missingId;
      }

      id = R.id.data_access_save_overlay;
      View dataAccessSaveOverlay = rootView.findViewById(id);
      if (dataAccessSaveOverlay == null) {
        break missingId;
      }

      id = R.id.data_access_save_progress_bar;
      ProgressBar dataAccessSaveProgressBar = rootView.findViewById(id);
      if (dataAccessSaveProgressBar == null) {
        break missingId;
      }

      // No lookup here, because the root itself is the drawer; the cast throws ClassCastException
      // if the layout root is any other type.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Lookups run in field order, so when several views are absent the error names the first
      // one. For example, with both data_access_root and toolbar gone, only data_access_root is
      // reported.
      return new ActivityDataAccessBinding((DrawerLayout) rootView, adView, dataAccessRoot,
          dataAccessSaveLabel, dataAccessSaveOverlay, dataAccessSaveProgressBar, drawerLayout,
          fragmentContainer, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
