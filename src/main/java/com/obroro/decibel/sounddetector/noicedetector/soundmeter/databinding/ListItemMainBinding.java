/*
 * Binds one list row layout to typed fields: a ConstraintLayout with an icon and text views for
 * date, average, length and location, plus their labels. A caller inflates it, optionally giving a
 * parent, and bind resolves all eight children by id. bind throws if any child is absent. The
 * binding keeps nothing besides the root and those references.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#list_item_main} layout file. */
public final class ListItemMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; all eight child fields are views found under it by findViewById.
   */
  private final ConstraintLayout rootView;

  public final TextView listItemDate;

  public final TextView listItemMainAverage;

  public final TextView listItemMainAverageLabel;

  public final TextView listItemMainDateLabel;

  public final ImageView listItemMainIcon;

  public final TextView listItemMainLength;

  public final TextView listItemMainLengthLabel;

  public final TextView listItemMainLocation;

  /**
   * Seven of the eight child parameters are TextView, so the argument order in bind is the only
   * thing tying each field to its id.
   */
  private ListItemMainBinding(ConstraintLayout rootView, TextView listItemDate,
      TextView listItemMainAverage, TextView listItemMainAverageLabel,
      TextView listItemMainDateLabel, ImageView listItemMainIcon, TextView listItemMainLength,
      TextView listItemMainLengthLabel, TextView listItemMainLocation) {
    this.rootView = rootView;
    this.listItemDate = listItemDate;
    this.listItemMainAverage = listItemMainAverage;
    this.listItemMainAverageLabel = listItemMainAverageLabel;
    this.listItemMainDateLabel = listItemMainDateLabel;
    this.listItemMainIcon = listItemMainIcon;
    this.listItemMainLength = listItemMainLength;
    this.listItemMainLengthLabel = listItemMainLengthLabel;
    this.listItemMainLocation = listItemMainLocation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching false lets the inflater apply the root's layout attributes
    // relative to parent without adding the row. With attachToParent true the row is added just
    // below instead, and parent must then be non-null.
    View root = inflater.inflate(R.layout.list_item_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      // The lookups run in alphabetical order of id, so the reported id is the first missing one
      // in that order, not necessarily in the layout's order.
      id = R.id.list_item_date;
      TextView listItemDate = rootView.findViewById(id);
      if (listItemDate == null) {
        break missingId;
      }

      id = R.id.list_item_main_average;
      TextView listItemMainAverage = rootView.findViewById(id);
      if (listItemMainAverage == null) {
        break missingId;
      }

      id = R.id.list_item_main_average_label;
      TextView listItemMainAverageLabel = rootView.findViewById(id);
      if (listItemMainAverageLabel == null) {
        break missingId;
      }

      id = R.id.list_item_main_date_label;
      TextView listItemMainDateLabel = rootView.findViewById(id);
      if (listItemMainDateLabel == null) {
        break missingId;
      }

      id = R.id.list_item_main_icon;
      ImageView listItemMainIcon = rootView.findViewById(id);
      if (listItemMainIcon == null) {
        break missingId;
      }

      id = R.id.list_item_main_length;
      TextView listItemMainLength = rootView.findViewById(id);
      if (listItemMainLength == null) {
        break missingId;
      }

      id = R.id.list_item_main_length_label;
      TextView listItemMainLengthLabel = rootView.findViewById(id);
      if (listItemMainLengthLabel == null) {
        break missingId;
      }

      id = R.id.list_item_main_location;
      TextView listItemMainLocation = rootView.findViewById(id);
      if (listItemMainLocation == null) {
        break missingId;
      }

      // Every field is non-null here, because any failed lookup above would have broken out. The
      // root cast throws ClassCastException for a root that is not a ConstraintLayout.
      return new ListItemMainBinding((ConstraintLayout) rootView, listItemDate,
          listItemMainAverage, listItemMainAverageLabel, listItemMainDateLabel, listItemMainIcon,
          listItemMainLength, listItemMainLengthLabel, listItemMainLocation);
    }
    // Example: if the row has the icon but no list_item_main_length view, the first five checks
    // pass, the sixth breaks out, and the message names list_item_main_length.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
