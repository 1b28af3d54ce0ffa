/*
 * Wraps the inflated dialog_pribezo layout so callers get typed references to its ten text views
 * instead of looking each one up themselves. Callers use one of the inflate overloads, which build
 * the view tree and then delegate to bind, or they call bind directly on a tree they already hold.
 * bind checks every required view before the constructor runs, so a returned binding never has a
 * field left unset. A missing view instead raises an exception that names the first absent ID.
 * getRoot hands back the ScrollView for the caller to place in a dialog or container.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Binding for R.layout.dialog_pribezo: a ScrollView root with ten required TextViews. Each
 * field is set once in the constructor and is never null.
 */
public final class DialogPribezoBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it typed as ScrollView rather
     * than as a plain View.
     */
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView extraText;
    @NonNull
    public final TextView firstArchiveIconText;
    @NonNull
    public final TextView firstAudioIconText;
    @NonNull
    public final TextView firstButtonTitle;
    @NonNull
    public final TextView firstFullscreenIconText;
    @NonNull
    public final TextView firstRecordIconText;
    @NonNull
    public final TextView firstResetIconText;
    @NonNull
    public final TextView firstSwitchCameraIconText;
    @NonNull
    public final TextView firstVideoIconText;
    @NonNull
    public final TextView infoText;
    /**
     * Private, so instances come only from bind after every view has been found. The argument
     * order must match the order bind passes them, because all ten children share the TextView
     * type and a swap would still compile.
     */
    private DialogPribezoBinding(@NonNull ScrollView rootView,
            @NonNull TextView extraText, @NonNull TextView firstArchiveIconText,
            @NonNull TextView firstAudioIconText, @NonNull TextView firstButtonTitle,
            @NonNull TextView firstFullscreenIconText, @NonNull TextView firstRecordIconText,
            @NonNull TextView firstResetIconText, @NonNull TextView firstSwitchCameraIconText,
            @NonNull TextView firstVideoIconText, @NonNull TextView infoText) {
        this.rootView = rootView;
        this.extraText = extraText;
        this.firstArchiveIconText = firstArchiveIconText;
        this.firstAudioIconText = firstAudioIconText;
        this.firstButtonTitle = firstButtonTitle;
        this.firstFullscreenIconText = firstFullscreenIconText;
        this.firstRecordIconText = firstRecordIconText;
        this.firstResetIconText = firstResetIconText;
        this.firstSwitchCameraIconText = firstSwitchCameraIconText;
        this.firstVideoIconText = firstVideoIconText;
        this.infoText = infoText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout parameters declared on the layout's root element are not
     * resolved against any container. It is equivalent to inflate(inflater, null, false).
     */
    @NonNull
    public static DialogPribezoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only so that layout parameters can be resolved, and attach
     * is always passed as false. The root is then added by hand when attachToParent is true, and
     * in that case parent must be non-null or addView throws NullPointerException. The binding is
     * always built from the inflated root, never from parent.
     */
    @NonNull
    public static DialogPribezoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_pribezo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any existing tree whose root is a ScrollView. findViewById searches the root and all
     * its descendants, so the ten views may sit at any depth.
     */
    @NonNull
    public static DialogPribezoBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // id always holds the ID of the lookup being attempted, so a break out of this labelled
        // block leaves it naming exactly the view that was not found. For example, if extra_text
        // is found but first_archive_icon_text is not, the second break fires with id still set to
        // R.id.first_archive_icon_text, and the later lookups are skipped.
        missingId: {
            id = R.id.extra_text;
            // findViewById returns its result through an unchecked generic cast. A view that has
            // this ID but is not a TextView therefore throws ClassCastException here instead of
            // being reported as missing.
            TextView extraText = rootView.findViewById(id);
            if (extraText == null) {
                break missingId;
            }

            id = R.id.first_archive_icon_text;
            TextView firstArchiveIconText = rootView.findViewById(id);
            if (firstArchiveIconText == null) {
                break missingId;
            }

            id = R.id.first_audio_icon_text;
            TextView firstAudioIconText = rootView.findViewById(id);
            if (firstAudioIconText == null) {
                break missingId;
            }

            id = R.id.first_button_title;
            TextView firstButtonTitle = rootView.findViewById(id);
            if (firstButtonTitle == null) {
                break missingId;
            }

            id = R.id.first_fullscreen_icon_text;
            TextView firstFullscreenIconText = rootView.findViewById(id);
            if (firstFullscreenIconText == null) {
                break missingId;
            }

            id = R.id.first_record_icon_text;
            TextView firstRecordIconText = rootView.findViewById(id);
            if (firstRecordIconText == null) {
                break missingId;
            }

            id = R.id.first_reset_icon_text;
            TextView firstResetIconText = rootView.findViewById(id);
            if (firstResetIconText == null) {
                break missingId;
            }

            id = R.id.first_switch_camera_icon_text;
            TextView firstSwitchCameraIconText = rootView.findViewById(id);
            if (firstSwitchCameraIconText == null) {
                break missingId;
            }

            id = R.id.first_video_icon_text;
            TextView firstVideoIconText = rootView.findViewById(id);
            if (firstVideoIconText == null) {
                break missingId;
            }

            id = R.id.info_text;
            TextView infoText = rootView.findViewById(id);
            if (infoText == null) {
                break missingId;
            }

            // Reached only when all ten lookups returned a view. The cast still throws
            // ClassCastException if the root is not a ScrollView.
            return new DialogPribezoBinding((ScrollView) rootView, extraText,
                    firstArchiveIconText, firstAudioIconText, firstButtonTitle,
                    firstFullscreenIconText, firstRecordIconText, firstResetIconText,
                    firstSwitchCameraIconText, firstVideoIconText, infoText);
        }
        // The label and this local share the name missingId, but Java keeps labels and variables
        // in separate namespaces. getResourceName turns the numeric ID into its full resource name
        // so that the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
