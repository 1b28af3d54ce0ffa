/*
 * Binds the video-player layout, whose RelativeLayout root holds a VideoView, a
 * CustomMediaControls view, an overlay, a play button and a fullscreen exit button. Each inflate
 * overload inflates the layout and hands the root to bind. bind resolves the five children by id
 * and fails on the first one that is absent. Instances only hold these references, which are fixed
 * once built.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pribezo.app.CustomMediaControls;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/** A view binding for the {@link R.layout#fragment_video_player} layout file. */
public final class FragmentVideoPlayerBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final CustomMediaControls videoControls;

  public final ImageButton videoFullscreenExitButton;

  /**
   * Typed as a plain View, so bind accepts a view of any class under video_overlay.
   */
  public final View videoOverlay;

  @NonNull
  public final ImageView videoPlayButton;

  public final VideoView videoPlayer;

  private FragmentVideoPlayerBinding(RelativeLayout rootView, CustomMediaControls videoControls,
      ImageButton videoFullscreenExitButton, View videoOverlay, ImageView videoPlayButton,
      VideoView videoPlayer) {
    this.rootView = rootView;
    this.videoControls = videoControls;
    this.videoFullscreenExitButton = videoFullscreenExitButton;
    this.videoOverlay = videoOverlay;
    this.videoPlayButton = videoPlayButton;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; the root is attached by addView below,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.video_controls;
      // findViewById returns the declared type, so a view with this id that is not a
      // CustomMediaControls throws ClassCastException rather than breaking out of the block.
      CustomMediaControls videoControls = rootView.findViewById(id);
      if (videoControls == null) {
        break missingId;
      }

      id = R.id.video_fullscreen_exit_button;
      ImageButton videoFullscreenExitButton = rootView.findViewById(id);
      if (videoFullscreenExitButton == null) {
        break missingId;
      }

      id = R.id.video_overlay;
      View videoOverlay = rootView.findViewById(id);
      if (videoOverlay == null) {
        break missingId;
      }

      id = R.id.video_play_button;
      ImageView videoPlayButton = rootView.findViewById(id);
      if (videoPlayButton == null) {
        break missingId;
      }

      id = R.id.video_player;
      VideoView videoPlayer = rootView.findViewById(id);
      if (videoPlayer == null) {
        break missingId;
      }

      return new FragmentVideoPlayerBinding((RelativeLayout) rootView, videoControls,
          videoFullscreenExitButton, videoOverlay, videoPlayButton, videoPlayer);
    }
    // Only reached through a break. getResourceName turns the stored id into its full resource
    // name for the message, and it would itself throw Resources.NotFoundException if the id were
    // unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
