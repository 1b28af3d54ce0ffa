/*
 * Builds the main preference list from the XML resource against the "APP_PREFERENCES" file, and
 * gives the camera and measurement entries summaries built from current stored values through
 * PreferencesUtil. It listens for preference changes only between onResume and onPause.
 * TimeLengthPreference entries open a custom dialog fragment, and all others use the library's
 * default dialog.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The file name must be set before inflating, so the preferences read and write the same
        // file the activity uses for calibration.
        getPreferenceManager().setSharedPreferencesName("APP_PREFERENCES");
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Preference cameraPreferences = findPreference(getString(R.string.prefs_camera_preferences_item));
        if(cameraPreferences != null) {
            // The provider is asked whenever the summary is shown, so the text reflects the
            // current stored resolution and quality rather than a fixed string.
            cameraPreferences.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    Context context = getContext();
                    SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
                    return getString(R.string.settings_camera_summary,
                            PreferencesUtil.getVideoResolutionPreference(context, sharedPrefs).getDescription(context),
                            PreferencesUtil.getVideoQualityPreference(context, sharedPrefs).getDescription(context)
                    );
                }
            });
        }

        // Same approach with three values filled into the summary format: update mode, smoothing
        // and graph time range.
        Preference measurementPreferences = findPreference(getString(R.string.prefs_measurement_preferences_item));
        if(measurementPreferences != null) {
            measurementPreferences.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    Context context = getContext();
                    SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
                    return getString(R.string.settings_measurement_summary,
                            PreferencesUtil.getDecibelUpdateModePreference(context, sharedPrefs).getDescription(context),
                            PreferencesUtil.getSmoothingPreference(context, sharedPrefs).getDescription(context),
                            PreferencesUtil.getDecibelGraphTimeRange(context, sharedPrefs).getDescription(context)
                    );
                }
            });
        }
    }

    /**
     * Unregistering here pairs with registering in onResume, so no change callbacks arrive while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        // Unregister listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register listener
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when shared preferences change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Handle the changed preferences
        if (key.equals(getString(R.string.prefs_measurement_time))) {
            int minutes = sharedPreferences.getInt(key, -5);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The custom preference needs its own dialog: the key goes in the "key" argument and this
        // fragment is set as target, so the dialog can find the preference it edits.
        if (preference instanceof TimeLengthPreference) {
            TimeLengthPreferenceDialogFragmentCompat dialogFragment = new TimeLengthPreferenceDialogFragmentCompat();
            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "TimeLengthPreferenceDialogFragment");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
