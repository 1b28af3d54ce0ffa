/*
 * Wraps the video player layout, exposing its RelativeLayout root plus a VideoView, an overlay, a
 * play button, a fullscreen-exit button and a CustomMediaControls widget as typed fields. Both
 * inflate overloads lead into bind, which looks up the five children in a fixed order and
 * constructs the binding only when all of them are present. The first absent child stops the
 * lookups and is reported by its resource name in a NullPointerException. As a result, the fields
 * are never null once construction succeeds.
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

public final class ActivityVideoPlayerBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CustomMediaControls videoControls;

    @NonNull
    public final ImageButton videoFullscreenExitButton;

    /**
     * Typed only as View, so callers get no widget-specific methods through this field.
     */
    @NonNull
    public final View videoOverlay;

    @NonNull
    public final ImageView videoPlayButton;

    @NonNull
    public final VideoView videoPlayer;

    private ActivityVideoPlayerBinding(@NonNull RelativeLayout rootView, @NonNull CustomMediaControls videoControls,
            @NonNull ImageButton videoFullscreenExitButton, @NonNull View videoOverlay,
            @NonNull ImageView videoPlayButton, @NonNull VideoView videoPlayer) {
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
    public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a container, leaving the root detached and without parent-derived
        // layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only to supply layout parameters; attaching is done by hand below,
        // so the inflater returns the layout root and not the parent.
        View root = inflater.inflate(R.layout.activity_video_player, parent, false);
        // Calling with attachToParent true and a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
        // Holds the id currently being checked, so that after a break it identifies which child
        // was missing.
        int id;
        missingId: {
            id = R.id.video_controls;
            // findViewById casts its result to the declared type on assignment, so a view with
            // this id but a different class throws ClassCastException rather than reaching the
            // missing-id path.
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

            // The argument order must match the constructor; the root is cast to RelativeLayout
            // and throws ClassCastException for any other root type.
            return new ActivityVideoPlayerBinding((RelativeLayout) rootView, videoControls, videoFullscreenExitButton,
                    videoOverlay, videoPlayButton, videoPlayer);
        }
        // Only reached through a break, when id names the first child that lookup returned null
        // for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
