/*
 * Binds the dlg_dislike_custom layout, a LinearLayout root holding a TTDislikeListView and a
 * prompt TextView. Either inflate overload builds the tree and then calls bind. bind confirms that
 * both children exist before it constructs the binding, and otherwise it throws naming the first
 * missing ID.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bytedance.sdk.openadsdk.dislike.TTDislikeListView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class DlgDislikeCustomBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    /**
     * Typed as the imported TTDislikeListView, so the layout must use that class or a subclass for
     * this ID, or the lookup in bind throws ClassCastException.
     */
    @NonNull
    public final TTDislikeListView lvDislikeCustom;
    @NonNull
    public final TextView tvPersonalizePrompt;
    private DlgDislikeCustomBinding(@NonNull LinearLayout rootView,
            @NonNull TTDislikeListView lvDislikeCustom, @NonNull TextView tvPersonalizePrompt) {
        this.rootView = rootView;
        this.lvDislikeCustom = lvDislikeCustom;
        this.tvPersonalizePrompt = tvPersonalizePrompt;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DlgDislikeCustomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is used only to resolve layout parameters. It must be non-null when attachToParent is
     * true, because the root is then added to it directly.
     */
    @NonNull
    public static DlgDislikeCustomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dlg_dislike_custom, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DlgDislikeCustomBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // The list is looked up before the prompt. If both are absent, the error names
        // lv_dislike_custom.
        missingId: {
            id = R.id.lv_dislike_custom;
            TTDislikeListView lvDislikeCustom = rootView.findViewById(id);
            if (lvDislikeCustom == null) {
                break missingId;
            }

            id = R.id.tv_personalize_prompt;
            TextView tvPersonalizePrompt = rootView.findViewById(id);
            if (tvPersonalizePrompt == null) {
                break missingId;
            }

            // Runs only after both lookups succeed. It throws ClassCastException if the root is
            // not a LinearLayout.
            return new DlgDislikeCustomBinding((LinearLayout) rootView, lvDislikeCustom,
                    tvPersonalizePrompt);
        }
        // id is the ID of whichever lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
