/*
 * Wraps the web page layout, giving typed access to its QMUIWindowInsetLayout root, a ProgressBar,
 * a QMUITopBarLayout and a QMUIWebViewContainer. Callers inflate the layout or bind an existing
 * tree, and both routes run bind. bind requires all three children, checking them in the order
 * progress bar, top bar, web view container. Otherwise it throws a NullPointerException that names
 * the first child it could not find.
 */
package com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewContainer;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class ActivityWebBinding implements ViewBinding {
    @NonNull
    private final QMUIWindowInsetLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final QMUITopBarLayout topbar;

    @NonNull
    public final QMUIWebViewContainer webviewContainer;

    private ActivityWebBinding(@NonNull QMUIWindowInsetLayout rootView, @NonNull ProgressBar progressBar,
            @NonNull QMUITopBarLayout topbar, @NonNull QMUIWebViewContainer webviewContainer) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.topbar = topbar;
        this.webviewContainer = webviewContainer;
    }

    @Override
    @NonNull
    public QMUIWindowInsetLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with the attach flag false keeps the returned view as the layout root, which
        // bind needs; the optional attach happens next.
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWebBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id first, so a break at any check leaves id pointing at exactly that
        // child.
        missingId: {
            id = R.id.progress_bar;
            ProgressBar progressBar = rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.topbar;
            QMUITopBarLayout topbar = rootView.findViewById(id);
            if (topbar == null) {
                break missingId;
            }

            id = R.id.webview_container;
            QMUIWebViewContainer webviewContainer = rootView.findViewById(id);
            if (webviewContainer == null) {
                break missingId;
            }

            // The root must be a QMUIWindowInsetLayout; otherwise this cast throws
            // ClassCastException after all three lookups have succeeded.
            return new ActivityWebBinding((QMUIWindowInsetLayout) rootView, progressBar, topbar, webviewContainer);
        }
        // The resource name turns the integer id into a readable name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
