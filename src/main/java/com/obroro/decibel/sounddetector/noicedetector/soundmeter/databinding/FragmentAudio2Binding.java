/*
 * Binds fragment_audio2, a RelativeLayout root holding a single HistoryView. The inflate overloads
 * create the tree and pass its root to bind. bind locates the HistoryView anywhere beneath the
 * root and either returns a binding holding both, or throws naming the HistoryView's ID.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pribezo.app.HistoryView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class FragmentAudio2Binding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    /**
     * Typed as HistoryView, so the view carrying this ID must be that class or a subclass.
     */
    @NonNull
    public final HistoryView audioFragmentHistoryView;
    private FragmentAudio2Binding(@NonNull RelativeLayout rootView,
            @NonNull HistoryView audioFragmentHistoryView) {
        this.rootView = rootView;
        this.audioFragmentHistoryView = audioFragmentHistoryView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAudio2Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only supplies layout parameters unless attachToParent is true, in which case it must
     * be non-null and receives the root.
     */
    @NonNull
    public static FragmentAudio2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_audio2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAudio2Binding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // With one required view, any failure here reports audio_fragment_history_view.
        missingId: {
            id = R.id.audio_fragment_history_view;
            // A view with this ID but of another class throws ClassCastException at this
            // assignment.
            HistoryView audioFragmentHistoryView = rootView.findViewById(id);
            if (audioFragmentHistoryView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a RelativeLayout, even when
            // the HistoryView was found.
            return new FragmentAudio2Binding((RelativeLayout) rootView, audioFragmentHistoryView);
        }
        // getResourceName gives the readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
