/*
 * Binds fragment_camera2, a FrameLayout root holding a TextureView and a TextView label. The
 * inflate overloads create the tree and delegate to bind. bind resolves the texture view first and
 * the label second, then constructs the binding, or throws naming whichever ID was not found
 * first.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class FragmentCamera2Binding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    /**
     * Typed as TextureView, so a different view class under this ID throws ClassCastException
     * during bind.
     */
    @NonNull
    public final TextureView cameraTextureView;
    @NonNull
    public final TextView cameraWaitLabel;
    private FragmentCamera2Binding(@NonNull FrameLayout rootView,
            @NonNull TextureView cameraTextureView, @NonNull TextView cameraWaitLabel) {
        this.rootView = rootView;
        this.cameraTextureView = cameraTextureView;
        this.cameraWaitLabel = cameraWaitLabel;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCamera2Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, because the root is then added to
     * it directly.
     */
    @NonNull
    public static FragmentCamera2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_camera2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCamera2Binding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // id tracks the current lookup. If both views are missing, camera_texture_view is the one
        // reported, because the first break skips the second lookup.
        missingId: {
            id = R.id.camera_texture_view;
            TextureView cameraTextureView = rootView.findViewById(id);
            if (cameraTextureView == null) {
                break missingId;
            }

            id = R.id.camera_wait_label;
            TextView cameraWaitLabel = rootView.findViewById(id);
            if (cameraWaitLabel == null) {
                break missingId;
            }

            // Runs only after both children are found. The root must be a FrameLayout for the cast
            // to succeed.
            return new FragmentCamera2Binding((FrameLayout) rootView, cameraTextureView,
                    cameraWaitLabel);
        }
        // Builds the exception text from the full resource name of the ID that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
