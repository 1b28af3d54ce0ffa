/*
 * Builds one information page, chosen by a string resource id passed in the fragment arguments,
 * from one of three layouts. These are an HTML text page, a release notes page whose checkbox is
 * saved through PreferencesUtil, and a page of buttons that open store listings. onAttach stores
 * the host activity as the listener before any view exists, and the overlay button on the about
 * page reaches the host through it.
 */
package com.pribezo.splcam.ui.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pribezo.splcam.PreferencesUtil;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * The information fragment, contains information which is explained in text formatted with HTML, and
 * (on the "about app" page only) a button which toggles the overlay.
 *
 * Requires the id of one of the string resources to be specified via {@link #newInstance(int)}.
 *
 * Can call the method {@link InfoFragmentInteractionListener#infoFragmentOverlayButtonPressed()} of
 * the {@link InfoFragmentInteractionListener}, implemented by the hosting activity, if the "overlay"
 * button is pressed.
 */
public class InfoFragment extends Fragment {

    /**
     * Key for the string resource id in the arguments bundle, read back in onCreate, so the choice
     * survives the system recreating the fragment.
     */
    private static final String ARG_TEXT_RESOURCE_ID = "arg_section_number";

    /**
     * Stays 0 when no arguments were set; 0 matches none of the ids tested in onCreateView, so
     * such a fragment shows the other apps page.
     */
    private int mTextResourceId;

    /**
     * Assigned in onAttach, which throws if the host does not implement the interface, so it is
     * not null once the fragment is attached.
     */
    private InfoFragmentInteractionListener mListener;

    /**
     * Returns a new instance of this fragment for the given string resource id.
     */
    public static InfoFragment newInstance(int textResourceId) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT_RESOURCE_ID, textResourceId);
        // Passed in the arguments and not through a constructor, because the system recreates
        // fragments with the no-argument constructor and restores only the arguments bundle.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTextResourceId = getArguments().getInt(ARG_TEXT_RESOURCE_ID);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root;
        // Three ids share the plain HTML layout; only the about app text keeps the overlay button,
        // and the other two hide it.
        if (mTextResourceId == R.string.about_splcam_html
                || mTextResourceId == R.string.about_noise_html_b
                || mTextResourceId == R.string.eula) {
            root = inflater.inflate(R.layout.fragment_info, container, false);
            final TextView textView = root.findViewById(R.id.info_fragment_text_view);
            // The two-argument Html.fromHtml exists from API 24 (N); older versions fall back to
            // the one-argument form.
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(getString(mTextResourceId), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(getString(mTextResourceId)));
            Button overlayButton = root.findViewById(
                    R.id.info_fragment_show_overlay_button);
            if (mTextResourceId == R.string.about_splcam_html) {
                overlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOverlayButtonClick(v);
                    }
                });
            } else {
                // GONE and not INVISIBLE, so the hidden button takes no space below the text.
                overlayButton.setVisibility(View.GONE);
            }
        } else if (mTextResourceId == R.string.release_notes) {
            root = inflater.inflate(R.layout.fragment_info_release_notes, container, false);
            final TextView textView = root.findViewById(R.id.info_fragment_text_view);
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(getString(mTextResourceId), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(getString(mTextResourceId)));

            // Set up the release notes checkbox functionality.
            final CheckBox checkBox = root.findViewById(
                    R.id.info_fragment_release_notes_check_box);
            // getContext is null when the fragment is not attached; then the checkbox keeps its
            // layout default and changes are not saved.
            final Context context = getContext();
            if (context != null) {
                final SharedPreferences sp = context.getSharedPreferences(
                        "APP_PREFERENCES", Context.MODE_PRIVATE);
                final boolean isChecked = PreferencesUtil.getHideReleaseNotesPreference(context, sp);
                // The stored value is set before the listener is attached, so this call does not
                // write back to preferences.
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                PreferencesUtil.setHideReleaseNotesPreference(
                                        context, sp, isChecked);
                            }
                        });
            }
        } else {
            // Any id not matched above ends up here, including about_other_apps_free, which
            // SectionsPagerAdapter passes for the fourth tab; the id itself goes unused here, and
            // each text view gets its own fixed string.
            root = inflater.inflate(R.layout.fragment_info_other_apps, container, false);
            ((TextView) root.findViewById(R.id.info_fragment_text_view_free))
                    .setText(R.string.about_other_apps_free);
            ((TextView) root.findViewById(R.id.info_fragment_text_view_plus))
                    .setText(R.string.about_other_apps_plus);
            ((TextView) root.findViewById(R.id.info_fragment_text_view_pro_ads))
                    .setText(R.string.about_other_apps_pro_ads);
            ((TextView) root.findViewById(R.id.info_fragment_text_view_pro))
                    .setText(R.string.about_other_apps_pro);
            ((TextView) root.findViewById(R.id.info_fragment_text_view_speec))
                    .setText(R.string.about_other_apps_speec);
            // One listener serves all five buttons, and onOtherAppClick tells them apart by view
            // id.
            final View.OnClickListener onClickListener =
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onOtherAppClick(v);
                        }
                    };
            root.findViewById(R.id.info_fragment_button_free).setOnClickListener(onClickListener);
            root.findViewById(R.id.info_fragment_button_plus).setOnClickListener(onClickListener);
            root.findViewById(R.id.info_fragment_button_pro_ads).setOnClickListener(onClickListener);
            root.findViewById(R.id.info_fragment_button_pro).setOnClickListener(onClickListener);
            root.findViewById(R.id.info_fragment_button_speec).setOnClickListener(onClickListener);
        }

        return root;
    }

    public void onOverlayButtonClick(View v) {
        mListener.infoFragmentOverlayButtonPressed();
    }

    public void onOtherAppClick(View v) {
        int id = v.getId();
        // Maps each button id to a market URI for one package; any id other than the first four,
        // the speec button included, gets the last package.
        Uri packageUri = id == R.id.info_fragment_button_free
                ? Uri.parse("market://details?id=com.pribezo.app")
                : id == R.id.info_fragment_button_plus
                ? Uri.parse("market://details?id=com.pribezo.app.plus")
                : id == R.id.info_fragment_button_pro_ads
                ? Uri.parse("market://details?id=com.pribezo.app.adv")
                : id == R.id.info_fragment_button_pro
                ? Uri.parse("market://details?id=com.pribezo.app.pro")
                : Uri.parse("market://details?id=com.speecapp.app");
        // The market scheme needs an installed store app; when nothing handles it,
        // ActivityNotFoundException is caught and the same package opens as a Play Store web page,
        // with the same id mapping.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, packageUri));
        } catch (ActivityNotFoundException anfe) {
            Uri httpUri = id == R.id.info_fragment_button_free
                    ? Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.pribezo.app")
                    : id == R.id.info_fragment_button_plus
                    ? Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.pribezo.app.plus")
                    : id == R.id.info_fragment_button_pro_ads
                    ? Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.pribezo.app.adv")
                    : id == R.id.info_fragment_button_pro
                    ? Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.pribezo.app.pro")
                    : Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.speecapp.app");
            startActivity(new Intent(Intent.ACTION_VIEW, httpUri));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InfoFragmentInteractionListener) {
            mListener = (InfoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    "Context must be instance of InfoFragmentInteractionListener");
        }
    }


    /**
     * The interface which should be implemented by the activity which hosts the information fragment.
     */
    public interface InfoFragmentInteractionListener {
        /**
         * Called on the host when the overlay button on the about app page is clicked.
         */
        void infoFragmentOverlayButtonPressed();
    }
}
