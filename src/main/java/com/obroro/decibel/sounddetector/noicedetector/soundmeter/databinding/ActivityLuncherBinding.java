/*
 * Gives typed access to the views of the activity_luncher layout. The inflate overloads create the
 * tree and pass it to bind, which looks up the two child views by id and takes the root itself as
 * welcomemainLayout. The binding is built only when both lookups succeed; a missing view ends in a
 * NullPointerException naming its id.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityLuncherBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView checkbtn;

  @NonNull
  public final ImageView welcomeBackgroundImage;

  @NonNull
  public final RelativeLayout welcomemainLayout;

  /**
   * Private so only bind constructs it, after every view has been found; rootView and
   * welcomemainLayout receive the same object.
   */
  private ActivityLuncherBinding(@NonNull RelativeLayout rootView, @NonNull TextView checkbtn,
      @NonNull ImageView welcomeBackgroundImage, @NonNull RelativeLayout welcomemainLayout) {
    this.rootView = rootView;
    this.checkbtn = checkbtn;
    this.welcomeBackgroundImage = welcomeBackgroundImage;
    this.welcomemainLayout = welcomemainLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLuncherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLuncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns this layout's root. Attaching is done by hand
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_luncher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLuncherBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block, skipping the return and leaving id on the view that
    // failed.
    missingId: {
      id = R.id.checkbtn;
      TextView checkbtn = rootView.findViewById(id);
      if (checkbtn == null) {
        break missingId;
      }

      id = R.id.welcome_background_image;
      ImageView welcomeBackgroundImage = rootView.findViewById(id);
      if (welcomeBackgroundImage == null) {
        break missingId;
      }

      // The root doubles as the main layout, so there is no lookup and no null check; a root of
      // another type makes the cast throw ClassCastException.
      RelativeLayout welcomemainLayout = (RelativeLayout) rootView;

      return new ActivityLuncherBinding((RelativeLayout) rootView, checkbtn, welcomeBackgroundImage,
          welcomemainLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
