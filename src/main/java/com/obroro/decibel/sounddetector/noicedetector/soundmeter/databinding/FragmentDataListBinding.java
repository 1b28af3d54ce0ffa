/*
 * Binds fragment_data_list, a ConstraintLayout root holding one ListView. The inflate overloads
 * create the tree and hand it to bind. bind finds the ListView by the platform list ID and either
 * returns a binding or throws naming that ID.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class FragmentDataListBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Found through the platform ID android.R.id.list, not through an ID declared in the app's R.
     */
    @NonNull
    public final ListView list;
    private FragmentDataListBinding(@NonNull ConstraintLayout rootView, @NonNull ListView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDataListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, a non-null parent is required to receive the root.
     */
    @NonNull
    public static FragmentDataListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_data_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDataListBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        missingId: {
            // The layout must give its ListView this platform ID. A view that carries an
            // app-declared ID with the same name is not found.
            id = android.R.id.list;
            ListView list = rootView.findViewById(id);
            if (list == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a ConstraintLayout.
            return new FragmentDataListBinding((ConstraintLayout) rootView, list);
        }
        // getResourceName resolves platform IDs as well, so the message names the list ID under
        // the android package.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
