/*
 * Binds drawer_divider_item, a layout with no child IDs to resolve, so the binding carries only
 * its root. bind accepts a root of any View type without a cast.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class DrawerDividerItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    private DrawerDividerItemBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DrawerDividerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null.
     */
    @NonNull
    public static DrawerDividerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.drawer_divider_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DrawerDividerItemBinding bind(@NonNull View rootView) {
        // This explicit check fails at bind time with the message rootView. Otherwise the
        // constructor would store null, and getRoot would later return it despite its NonNull
        // annotation.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new DrawerDividerItemBinding(rootView);
    }
}
