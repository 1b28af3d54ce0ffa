/*
 * Binds fragment_details, a ConstraintLayout root with ten views that mix platform widgets with
 * the custom SavedHistoryView, CustomMediaControls and CustomVideoView. The inflate overloads
 * build the tree and delegate to bind. bind resolves all ten in a fixed order and constructs the
 * binding only when every one is present. Otherwise it throws naming the first missing ID, so
 * callers can use every field without null checks.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.pribezo.app.CustomMediaControls;
import com.pribezo.app.CustomVideoView;
import com.pribezo.app.SavedHistoryView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class FragmentDetailsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Typed as a plain View, like detailVideoOverlay, so a widget of any class with this ID
     * satisfies the lookup.
     */
    @NonNull
    public final View detailDividerOne;
    @NonNull
    public final ImageButton detailFullscreenButton;
    /**
     * The custom view types here and below must match the layout exactly or be subclasses, or bind
     * throws ClassCastException.
     */
    @NonNull
    public final SavedHistoryView detailHistoryview;
    @NonNull
    public final ImageView detailPlayIcon;
    @NonNull
    public final CustomMediaControls detailPlayerControls;
    @NonNull
    public final ImageView detailThumbnail;
    @NonNull
    public final View detailVideoOverlay;
    @NonNull
    public final FrameLayout detailVideoWrapper;
    @NonNull
    public final CustomVideoView detailVideoview;
    @NonNull
    public final FrameLayout detailVisualizationFrame;
    /**
     * Private, so only bind can create instances. The argument order must match the call in bind,
     * especially for the two View and two FrameLayout parameters, which a swap would not expose at
     * compile time.
     */
    private FragmentDetailsBinding(@NonNull ConstraintLayout rootView,
            @NonNull View detailDividerOne, @NonNull ImageButton detailFullscreenButton,
            @NonNull SavedHistoryView detailHistoryview, @NonNull ImageView detailPlayIcon,
            @NonNull CustomMediaControls detailPlayerControls, @NonNull ImageView detailThumbnail,
            @NonNull View detailVideoOverlay, @NonNull FrameLayout detailVideoWrapper,
            @NonNull CustomVideoView detailVideoview,
            @NonNull FrameLayout detailVisualizationFrame) {
        this.rootView = rootView;
        this.detailDividerOne = detailDividerOne;
        this.detailFullscreenButton = detailFullscreenButton;
        this.detailHistoryview = detailHistoryview;
        this.detailPlayIcon = detailPlayIcon;
        this.detailPlayerControls = detailPlayerControls;
        this.detailThumbnail = detailThumbnail;
        this.detailVideoOverlay = detailVideoOverlay;
        this.detailVideoWrapper = detailVideoWrapper;
        this.detailVideoview = detailVideoview;
        this.detailVisualizationFrame = detailVisualizationFrame;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches the root itself. It is attached here only when attachToParent is
     * true, which requires a non-null parent.
     */
    @NonNull
    public static FragmentDetailsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDetailsBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // The lookups run in the field order, from detail_divider_one to
        // detail_visualization_frame. For example, if detail_thumbnail and detail_videoview are
        // both absent, the break at the thumbnail fires first, id still holds
        // R.id.detail_thumbnail, and the later lookups never run.
        missingId: {
            id = R.id.detail_divider_one;
            // Because the target is a plain View, this lookup can fail only by returning null,
            // never through a class mismatch.
            View detailDividerOne = rootView.findViewById(id);
            if (detailDividerOne == null) {
                break missingId;
            }

            id = R.id.detail_fullscreen_button;
            ImageButton detailFullscreenButton = rootView.findViewById(id);
            if (detailFullscreenButton == null) {
                break missingId;
            }

            id = R.id.detail_historyview;
            SavedHistoryView detailHistoryview = rootView.findViewById(id);
            if (detailHistoryview == null) {
                break missingId;
            }

            id = R.id.detail_play_icon;
            ImageView detailPlayIcon = rootView.findViewById(id);
            if (detailPlayIcon == null) {
                break missingId;
            }

            id = R.id.detail_player_controls;
            // A view with this ID that is not a CustomMediaControls throws ClassCastException here
            // instead of being reported as missing.
            CustomMediaControls detailPlayerControls = rootView.findViewById(id);
            if (detailPlayerControls == null) {
                break missingId;
            }

            id = R.id.detail_thumbnail;
            ImageView detailThumbnail = rootView.findViewById(id);
            if (detailThumbnail == null) {
                break missingId;
            }

            id = R.id.detail_video_overlay;
            View detailVideoOverlay = rootView.findViewById(id);
            if (detailVideoOverlay == null) {
                break missingId;
            }

            id = R.id.detail_video_wrapper;
            FrameLayout detailVideoWrapper = rootView.findViewById(id);
            if (detailVideoWrapper == null) {
                break missingId;
            }

            id = R.id.detail_videoview;
            CustomVideoView detailVideoview = rootView.findViewById(id);
            if (detailVideoview == null) {
                break missingId;
            }

            id = R.id.detail_visualization_frame;
            FrameLayout detailVisualizationFrame = rootView.findViewById(id);
            if (detailVisualizationFrame == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeed. The root must be a ConstraintLayout for
            // the cast to pass.
            return new FragmentDetailsBinding((ConstraintLayout) rootView, detailDividerOne,
                    detailFullscreenButton, detailHistoryview, detailPlayIcon, detailPlayerControls,
                    detailThumbnail, detailVideoOverlay, detailVideoWrapper, detailVideoview,
                    detailVisualizationFrame);
        }
        // id names the lookup that returned null, and getResourceName turns it into a readable
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
