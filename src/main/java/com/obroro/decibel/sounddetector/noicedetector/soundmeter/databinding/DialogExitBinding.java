/*
 * Wraps the exit dialog layout, exposing its ConstraintLayout root, a Button and a message
 * TextView as typed fields. Both inflate overloads end in bind, which checks the button first and
 * then the message. A binding is created only when both exist; otherwise bind throws a
 * NullPointerException naming the first missing one.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class DialogExitBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button quitLinkButton;

    @NonNull
    public final TextView quitMessage;

    private DialogExitBinding(@NonNull ConstraintLayout rootView, @NonNull Button quitLinkButton,
            @NonNull TextView quitMessage) {
        this.rootView = rootView;
        this.quitLinkButton = quitLinkButton;
        this.quitMessage = quitMessage;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogExitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogExitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false to the inflater returns the layout root and not the parent, which keeps
        // bind's cast and lookups on the right view.
        View root = inflater.inflate(R.layout.dialog_exit, parent, false);
        // A true attachToParent with a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogExitBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Because the button is checked first, a layout missing both children reports the
            // button.
            id = R.id.quit_link_button;
            Button quitLinkButton = rootView.findViewById(id);
            if (quitLinkButton == null) {
                break missingId;
            }

            id = R.id.quit_message;
            TextView quitMessage = rootView.findViewById(id);
            if (quitMessage == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout; any other type throws ClassCastException.
            return new DialogExitBinding((ConstraintLayout) rootView, quitLinkButton, quitMessage);
        }
        // id holds the child whose lookup returned null, and its resource name goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
