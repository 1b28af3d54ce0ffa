/*
 * Wraps a layout whose root is itself a single CheckedTextView, so the binding's root and its one
 * child field are the same view object.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class DeleteDialogMultichoiceBinding implements ViewBinding {
    @NonNull
    private final CheckedTextView rootView;

    /**
     * Refers to the same object that getRoot returns.
     */
    @NonNull
    public final CheckedTextView choiceText;

    private DeleteDialogMultichoiceBinding(@NonNull CheckedTextView rootView,
            @NonNull CheckedTextView choiceText) {
        this.rootView = rootView;
        this.choiceText = choiceText;
    }

    @Override
    @NonNull
    public CheckedTextView getRoot() {
        return rootView;
    }

    @NonNull
    public static DeleteDialogMultichoiceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeleteDialogMultichoiceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.delete_dialog_multichoice, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeleteDialogMultichoiceBinding bind(@NonNull View rootView) {
        // With no children to look up, a null root is the only failure that can be checked, and it
        // is reported under the parameter's name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No lookup is done; a root that is not a CheckedTextView throws ClassCastException here.
        CheckedTextView choiceText = (CheckedTextView) rootView;

        return new DeleteDialogMultichoiceBinding((CheckedTextView) rootView, choiceText);
    }
}
