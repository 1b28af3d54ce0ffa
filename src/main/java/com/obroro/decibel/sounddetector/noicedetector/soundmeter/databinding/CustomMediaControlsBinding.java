/*
 * Wraps the media controls layout, exposing its ConstraintLayout root together with a play
 * ImageButton, a SeekBar and two TextViews as typed fields. Both inflate overloads inflate the
 * layout without attaching it through the inflater, optionally add it to the parent, then hand the
 * root to bind. bind resolves the four children in a fixed order and stops at the first one
 * missing, reporting its resource name in a NullPointerException. A binding is therefore built
 * only when every child exists.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class CustomMediaControlsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView mediaControlsFilesizeview;

    @NonNull
    public final ImageButton mediaControlsPlayButton;

    @NonNull
    public final SeekBar mediaControlsSeekbar;

    @NonNull
    public final TextView mediaControlsTimeview;

    private CustomMediaControlsBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView mediaControlsFilesizeview, @NonNull ImageButton mediaControlsPlayButton,
            @NonNull SeekBar mediaControlsSeekbar, @NonNull TextView mediaControlsTimeview) {
        this.rootView = rootView;
        this.mediaControlsFilesizeview = mediaControlsFilesizeview;
        this.mediaControlsPlayButton = mediaControlsPlayButton;
        this.mediaControlsSeekbar = mediaControlsSeekbar;
        this.mediaControlsTimeview = mediaControlsTimeview;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomMediaControlsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomMediaControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With the attach flag false, inflate returns the inflated root itself; passing true there
        // would return the parent, and bind would then search and cast the wrong view.
        View root = inflater.inflate(R.layout.custom_media_controls, parent, false);
        // A true flag with a null parent fails here, so callers that attach must supply a
        // container.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomMediaControlsBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block acts as a shared failure exit: each null check breaks out to the
        // single error path below instead of repeating it four times.
        missingId: {
            id = R.id.media_controls_filesizeview;
            // The lookup searches the whole subtree under rootView, so the child does not need to
            // be a direct child of the root.
            TextView mediaControlsFilesizeview = rootView.findViewById(id);
            if (mediaControlsFilesizeview == null) {
                break missingId;
            }

            id = R.id.media_controls_play_button;
            ImageButton mediaControlsPlayButton = rootView.findViewById(id);
            if (mediaControlsPlayButton == null) {
                break missingId;
            }

            id = R.id.media_controls_seekbar;
            SeekBar mediaControlsSeekbar = rootView.findViewById(id);
            if (mediaControlsSeekbar == null) {
                break missingId;
            }

            id = R.id.media_controls_timeview;
            TextView mediaControlsTimeview = rootView.findViewById(id);
            if (mediaControlsTimeview == null) {
                break missingId;
            }

            // The four children are passed in the same order the constructor declares them; the
            // root cast throws ClassCastException if the root is not a ConstraintLayout.
            return new CustomMediaControlsBinding((ConstraintLayout) rootView, mediaControlsFilesizeview,
                    mediaControlsPlayButton, mediaControlsSeekbar, mediaControlsTimeview);
        }
        // id still holds the value set just before the failed lookup, so the message names that
        // child.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
