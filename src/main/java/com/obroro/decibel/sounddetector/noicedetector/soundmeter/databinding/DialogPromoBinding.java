/*
 * Binds the dialog_promo layout, a ScrollView root holding two button-and-message pairs. The
 * inflate overloads build the tree and hand it to bind. bind looks up the four views in a fixed
 * order and either returns a fully populated binding or throws an exception naming the first ID it
 * could not find.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Instances are immutable, and each public field references a view inside the tree returned by
 * getRoot.
 */
public final class DialogPromoBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final Button promoPlusButton;
    @NonNull
    public final TextView promoPlusMessage;
    @NonNull
    public final Button promoProButton;
    @NonNull
    public final TextView promoProMessage;
    private DialogPromoBinding(@NonNull ScrollView rootView,
            @NonNull Button promoPlusButton, @NonNull TextView promoPlusMessage,
            @NonNull Button promoProButton, @NonNull TextView promoProMessage) {
        this.rootView = rootView;
        this.promoPlusButton = promoPlusButton;
        this.promoPlusMessage = promoPlusMessage;
        this.promoProButton = promoProButton;
        this.promoProMessage = promoProMessage;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPromoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater gets the parent but never attaches to it. When attachToParent is true, the root
     * is added here and parent must not be null.
     */
    @NonNull
    public static DialogPromoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_promo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPromoBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // The lookup order is plus button, plus message, pro button, pro message. If several views
        // are absent, only the earliest one in this order is reported.
        missingId: {
            id = R.id.promo_plus_button;
            // Both buttons are typed as Button. A view with this ID that is only a TextView throws
            // ClassCastException here rather than counting as missing.
            Button promoPlusButton = rootView.findViewById(id);
            if (promoPlusButton == null) {
                break missingId;
            }

            id = R.id.promo_plus_message;
            TextView promoPlusMessage = rootView.findViewById(id);
            if (promoPlusMessage == null) {
                break missingId;
            }

            id = R.id.promo_pro_button;
            Button promoProButton = rootView.findViewById(id);
            if (promoProButton == null) {
                break missingId;
            }

            id = R.id.promo_pro_message;
            TextView promoProMessage = rootView.findViewById(id);
            if (promoProMessage == null) {
                break missingId;
            }

            // Reached only after all four views are found. The cast requires the root to be a
            // ScrollView.
            return new DialogPromoBinding((ScrollView) rootView, promoPlusButton, promoPlusMessage,
                    promoProButton, promoProMessage);
        }
        // id still holds the failed lookup's ID. The message carries its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
