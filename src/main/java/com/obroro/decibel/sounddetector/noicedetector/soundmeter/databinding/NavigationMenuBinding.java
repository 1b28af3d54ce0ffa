/*
 * Binds the navigation drawer layout, a LinearLayout with a title and a list view, to typed
 * fields. bind looks up only those two children by id. The navigationDrawer field is the root
 * itself, so it and getRoot refer to one object.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#navigation_menu} layout file. */
public final class NavigationMenuBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ListView drawerListview;

  public final TextView drawerTitle;

  /**
   * Same object as rootView, set in bind by casting the root rather than by a lookup.
   */
  public final LinearLayout navigationDrawer;

  private NavigationMenuBinding(LinearLayout rootView, ListView drawerListview, TextView drawerTitle,
      LinearLayout navigationDrawer) {
    this.rootView = rootView;
    this.drawerListview = drawerListview;
    this.drawerTitle = drawerTitle;
    this.navigationDrawer = navigationDrawer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled after inflation so that bind always receives the inflated root itself;
    // if the inflater attached, it would return the parent instead.
    View root = inflater.inflate(R.layout.navigation_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.drawer_listview;
      ListView drawerListview = rootView.findViewById(id);
      if (drawerListview == null) {
        break missingId;
      }

      id = R.id.drawer_title;
      TextView drawerTitle = rootView.findViewById(id);
      if (drawerTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout. It comes after both
      // lookups, so a missing child is reported first.
      LinearLayout navigationDrawer = (LinearLayout) rootView;

      return new NavigationMenuBinding((LinearLayout) rootView, drawerListview, drawerTitle,
          navigationDrawer);
    }
    // id holds drawer_listview or drawer_title, whichever lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
