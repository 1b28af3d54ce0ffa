/*
 * Wraps the first-run dialog layout, exposing a ScrollView root and fifteen children as typed
 * fields: seven ImageView and TextView pairs plus a welcome TextView. Callers inflate the layout
 * through either inflate overload or bind an existing tree, and both paths end in bind. bind looks
 * up each child in a fixed order, icon before its text, pair by pair, and stops at the first
 * absent one. The stopping child is reported by resource name in a NullPointerException. Only a
 * fully resolved tree produces a binding, so all fifteen fields are non-null once the binding
 * exists.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Each icon field has a matching text field under the same prefix, and the welcome text is the one
 * child without a partner icon.
 */
public final class DialogFirstBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageView firstArchiveIcon;

    @NonNull
    public final TextView firstArchiveIconText;

    @NonNull
    public final ImageView firstAudioIcon;

    @NonNull
    public final TextView firstAudioIconText;

    @NonNull
    public final ImageView firstFullscreenIcon;

    @NonNull
    public final TextView firstFullscreenIconText;

    @NonNull
    public final ImageView firstRecordIcon;

    @NonNull
    public final TextView firstRecordIconText;

    @NonNull
    public final ImageView firstResetIcon;

    @NonNull
    public final TextView firstResetIconText;

    @NonNull
    public final ImageView firstSwitchCameraIcon;

    @NonNull
    public final TextView firstSwitchCameraIconText;

    @NonNull
    public final ImageView firstVideoIcon;

    @NonNull
    public final TextView firstVideoIconText;

    /**
     * This child is looked up last, so it is reported missing only when all fourteen icon and text
     * views were found.
     */
    @NonNull
    public final TextView firstWelcomeText;

    /**
     * The parameters alternate ImageView and TextView, so swapping two same-typed arguments would
     * still compile but bind the wrong views; the call in bind must keep this exact order.
     */
    private DialogFirstBinding(@NonNull ScrollView rootView, @NonNull ImageView firstArchiveIcon,
            @NonNull TextView firstArchiveIconText, @NonNull ImageView firstAudioIcon,
            @NonNull TextView firstAudioIconText, @NonNull ImageView firstFullscreenIcon,
            @NonNull TextView firstFullscreenIconText, @NonNull ImageView firstRecordIcon,
            @NonNull TextView firstRecordIconText, @NonNull ImageView firstResetIcon,
            @NonNull TextView firstResetIconText, @NonNull ImageView firstSwitchCameraIcon,
            @NonNull TextView firstSwitchCameraIconText, @NonNull ImageView firstVideoIcon,
            @NonNull TextView firstVideoIconText, @NonNull TextView firstWelcomeText) {
        this.rootView = rootView;
        this.firstArchiveIcon = firstArchiveIcon;
        this.firstArchiveIconText = firstArchiveIconText;
        this.firstAudioIcon = firstAudioIcon;
        this.firstAudioIconText = firstAudioIconText;
        this.firstFullscreenIcon = firstFullscreenIcon;
        this.firstFullscreenIconText = firstFullscreenIconText;
        this.firstRecordIcon = firstRecordIcon;
        this.firstRecordIconText = firstRecordIconText;
        this.firstResetIcon = firstResetIcon;
        this.firstResetIconText = firstResetIconText;
        this.firstSwitchCameraIcon = firstSwitchCameraIcon;
        this.firstSwitchCameraIconText = firstSwitchCameraIconText;
        this.firstVideoIcon = firstVideoIcon;
        this.firstVideoIconText = firstVideoIconText;
        this.firstWelcomeText = firstWelcomeText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogFirstBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no container, so the root gets no parent layout parameters and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogFirstBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches here, so the returned view is the ScrollView root that bind
        // casts; attaching happens below only on request.
        View root = inflater.inflate(R.layout.dialog_first, parent, false);
        // Requesting attachment with a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogFirstBinding bind(@NonNull View rootView) {
        // Reused for every lookup; after a break it holds the id of the first child that was not
        // found.
        int id;
        missingId: {
            // Lookups run in pair order, so with several children missing the message names the
            // earliest one in this sequence: for example, if both the archive text and the video
            // icon are absent, the archive text is reported.
            id = R.id.first_archive_icon;
            ImageView firstArchiveIcon = rootView.findViewById(id);
            if (firstArchiveIcon == null) {
                break missingId;
            }

            // findViewById casts on assignment, so a view with this id but a different class
            // throws ClassCastException instead of breaking to the missing-id path.
            id = R.id.first_archive_icon_text;
            TextView firstArchiveIconText = rootView.findViewById(id);
            if (firstArchiveIconText == null) {
                break missingId;
            }

            id = R.id.first_audio_icon;
            ImageView firstAudioIcon = rootView.findViewById(id);
            if (firstAudioIcon == null) {
                break missingId;
            }

            id = R.id.first_audio_icon_text;
            TextView firstAudioIconText = rootView.findViewById(id);
            if (firstAudioIconText == null) {
                break missingId;
            }

            id = R.id.first_fullscreen_icon;
            ImageView firstFullscreenIcon = rootView.findViewById(id);
            if (firstFullscreenIcon == null) {
                break missingId;
            }

            id = R.id.first_fullscreen_icon_text;
            TextView firstFullscreenIconText = rootView.findViewById(id);
            if (firstFullscreenIconText == null) {
                break missingId;
            }

            id = R.id.first_record_icon;
            ImageView firstRecordIcon = rootView.findViewById(id);
            if (firstRecordIcon == null) {
                break missingId;
            }

            id = R.id.first_record_icon_text;
            TextView firstRecordIconText = rootView.findViewById(id);
            if (firstRecordIconText == null) {
                break missingId;
            }

            id = R.id.first_reset_icon;
            ImageView firstResetIcon = rootView.findViewById(id);
            if (firstResetIcon == null) {
                break missingId;
            }

            id = R.id.first_reset_icon_text;
            TextView firstResetIconText = rootView.findViewById(id);
            if (firstResetIconText == null) {
                break missingId;
            }

            id = R.id.first_switch_camera_icon;
            ImageView firstSwitchCameraIcon = rootView.findViewById(id);
            if (firstSwitchCameraIcon == null) {
                break missingId;
            }

            id = R.id.first_switch_camera_icon_text;
            TextView firstSwitchCameraIconText = rootView.findViewById(id);
            if (firstSwitchCameraIconText == null) {
                break missingId;
            }

            id = R.id.first_video_icon;
            ImageView firstVideoIcon = rootView.findViewById(id);
            if (firstVideoIcon == null) {
                break missingId;
            }

            id = R.id.first_video_icon_text;
            TextView firstVideoIconText = rootView.findViewById(id);
            if (firstVideoIconText == null) {
                break missingId;
            }

            id = R.id.first_welcome_text;
            TextView firstWelcomeText = rootView.findViewById(id);
            if (firstWelcomeText == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups returned non-null; the root must be a
            // ScrollView, otherwise this cast throws ClassCastException.
            return new DialogFirstBinding((ScrollView) rootView, firstArchiveIcon, firstArchiveIconText, firstAudioIcon,
                    firstAudioIconText, firstFullscreenIcon, firstFullscreenIconText, firstRecordIcon,
                    firstRecordIconText, firstResetIcon, firstResetIconText, firstSwitchCameraIcon,
                    firstSwitchCameraIconText, firstVideoIcon, firstVideoIconText, firstWelcomeText);
        }
        // Reached only through a break; the resource name makes the message point at the child's
        // layout id instead of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
