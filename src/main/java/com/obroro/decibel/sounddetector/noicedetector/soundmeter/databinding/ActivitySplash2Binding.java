/*
 * Wraps the splash layout so that callers reach its root LinearLayout and four child views through
 * typed final fields instead of repeated lookups. Callers either inflate the layout with one of
 * the two inflate methods or pass an existing view tree to bind. Both routes end in bind, which
 * resolves each child once and builds the immutable binding. If any required child is absent, bind
 * fails at once with a NullPointerException that names that child's resource, so a constructed
 * binding holds no null field.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Instances come only from bind, because the constructor is private, and that is what guarantees
 * the non-null fields.
 */
public final class ActivitySplash2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout splashContainer;

    @NonNull
    public final FrameLayout splashContainerHalfSize;

    @NonNull
    public final ImageView splashHalfSizeImage;

    @NonNull
    public final LinearLayout splashHalfSizeLayout;

    private ActivitySplash2Binding(@NonNull LinearLayout rootView, @NonNull FrameLayout splashContainer,
            @NonNull FrameLayout splashContainerHalfSize, @NonNull ImageView splashHalfSizeImage,
            @NonNull LinearLayout splashHalfSizeLayout) {
        this.rootView = rootView;
        this.splashContainer = splashContainer;
        this.splashContainerHalfSize = splashContainerHalfSize;
        this.splashHalfSizeImage = splashHalfSizeImage;
        this.splashHalfSizeLayout = splashHalfSizeLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the inflated root gets no layout parameters from a container and is
        // attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The attach flag passed to LayoutInflater is always false, so the call returns the
        // layout's own root and not the parent, which is the view bind expects.
        View root = inflater.inflate(R.layout.activity_splash2, parent, false);
        // Attaching requires a non-null parent, even though the parameter is marked nullable.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplash2Binding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so that, after a break, it still holds the
        // resource id of the first child that was not found.
        int id;
        missingId: {
            id = R.id.splash_container;
            FrameLayout splashContainer = rootView.findViewById(id);
            if (splashContainer == null) {
                break missingId;
            }

            id = R.id.splash_container_half_size;
            FrameLayout splashContainerHalfSize = rootView.findViewById(id);
            if (splashContainerHalfSize == null) {
                break missingId;
            }

            id = R.id.splash_half_size_image;
            ImageView splashHalfSizeImage = rootView.findViewById(id);
            if (splashHalfSizeImage == null) {
                break missingId;
            }

            id = R.id.splash_half_size_layout;
            LinearLayout splashHalfSizeLayout = rootView.findViewById(id);
            if (splashHalfSizeLayout == null) {
                break missingId;
            }

            // The cast assumes the tree's root is a LinearLayout; any other root type throws
            // ClassCastException instead of producing a binding.
            return new ActivitySplash2Binding((LinearLayout) rootView, splashContainer, splashContainerHalfSize,
                    splashHalfSizeImage, splashHalfSizeLayout);
        }
        // getResourceName gives the full package:type/entry name, so the message carries a
        // readable identifier rather than a raw integer id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
