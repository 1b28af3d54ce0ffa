/*
 * Binds the save-entry layout, a LinearLayout holding two buttons and one text field, to typed
 * final fields. The inflate overloads inflate the layout and pass its root to bind. bind looks up
 * each child by id in a fixed order and either returns a complete binding or throws, naming the
 * first missing id.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#fragment_save_entry} layout file. */
public final class FragmentSaveEntryBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button newLocationCancel;

  public final EditText newLocationEntry;

  public final Button newLocationSave;

  private FragmentSaveEntryBinding(LinearLayout rootView, Button newLocationCancel,
      EditText newLocationEntry, Button newLocationSave) {
    this.rootView = rootView;
    this.newLocationCancel = newLocationCancel;
    this.newLocationEntry = newLocationEntry;
    this.newLocationSave = newLocationSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSaveEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the layout
    // attributes on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSaveEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_save_entry, parent, false);
    // parent is marked @Nullable but is dereferenced here, so callers passing true must supply a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSaveEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.new_location_cancel;
      Button newLocationCancel = rootView.findViewById(id);
      if (newLocationCancel == null) {
        break missingId;
      }

      id = R.id.new_location_entry;
      EditText newLocationEntry = rootView.findViewById(id);
      if (newLocationEntry == null) {
        break missingId;
      }

      id = R.id.new_location_save;
      Button newLocationSave = rootView.findViewById(id);
      if (newLocationSave == null) {
        break missingId;
      }

      // All three children were found, so none of the public fields can be null. The cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new FragmentSaveEntryBinding((LinearLayout) rootView, newLocationCancel,
          newLocationEntry, newLocationSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
