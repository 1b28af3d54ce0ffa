/*
 * Wraps the EULA dialog layout: a ScrollView root holding one required AppCompatTextView, which
 * bind resolves whether the layout was inflated here or supplied by the caller.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class DialogEulaBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final AppCompatTextView eulaText;

    private DialogEulaBinding(@NonNull ScrollView rootView, @NonNull AppCompatTextView eulaText) {
        this.rootView = rootView;
        this.eulaText = eulaText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogEulaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogEulaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The attach flag is false so that the returned view is this layout's root; attaching, if
        // requested, follows by hand.
        View root = inflater.inflate(R.layout.dialog_eula, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogEulaBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This is the only required child; a null lookup result breaks to the error path with
            // this id.
            id = R.id.eula_text;
            AppCompatTextView eulaText = rootView.findViewById(id);
            if (eulaText == null) {
                break missingId;
            }

            // The root must be a ScrollView, or this cast throws ClassCastException.
            return new DialogEulaBinding((ScrollView) rootView, eulaText);
        }
        // The message names the missing child through its resource name rather than its integer
        // id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
