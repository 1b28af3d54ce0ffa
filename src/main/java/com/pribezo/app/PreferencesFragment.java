/*
 * A preference screen stored in "APP_PREFERENCES" that locks the recording length setting behind a
 * reward. Until the unlock flag is stored, opening the time-length preference asks the host to
 * show a rewarded ad instead of a dialog; the host then calls unlockLimitedLengthRecording, which
 * stores the flag and refreshes the summary. Auto-save is enabled only while the stored recording
 * length is positive, and this is kept in sync by a change listener active between onResume and
 * onPause. Background measurement stays disabled unless its own unlock flag is set. The host must
 * implement OnPreferencesAdLaunchListener or attaching throws.
 */
package com.pribezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class PreferencesFragment extends PreferenceFragmentCompat implements
         SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached copy of the stored unlock flag, read at creation and set by
     * unlockLimitedLengthRecording.
     */
    private boolean mLimitedRecordingTimeUnlocked = false;

    public interface OnPreferencesAdLaunchListener {
        public void showRewardedAd(int type);
    }

    private OnPreferencesAdLaunchListener mListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The SharedPreferences for this fragment are stored with a different name
        // than the default, which is generated like this:
        //   PreferenceManager.getDefaultSharedPreferencesName(context);

        getPreferenceManager().setSharedPreferencesName("APP_PREFERENCES");
        // The name must be set before the XML is inflated so that the preferences read and write
        // that file.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        mLimitedRecordingTimeUnlocked =
            prefs.getBoolean(getString(R.string.rewards_limited_length_recording), false);
        if (!mLimitedRecordingTimeUnlocked) {
            Preference pref = getPreferenceScreen().findPreference(getString(R.string.prefs_recording_length));
            if (pref != null)
                pref.setSummary(R.string.settings_recording_length_locked_summary);
        }

        // Background measurement is only enabled once it has been unlocked.
        boolean unlockBackgroundMeasurement =
            prefs.getBoolean(getString(R.string.rewards_background_measurement_unlocked), false);

        // A missing value reads as -5 and disables auto-save, like 0; a length of 30 enables it.
        int rewardValue = prefs.getInt(getString(R.string.prefs_recording_length), -5);
        Preference autoSavePref = getPreferenceScreen().findPreference(getString(R.string.prefs_auto_save));
        if (autoSavePref != null)
            autoSavePref.setEnabled(rewardValue > 0);

        Preference bgPref = getPreferenceScreen().findPreference(getString(R.string.prefs_background_measurement_enabled));
        if (bgPref != null) {
            bgPref.setEnabled(unlockBackgroundMeasurement);
            if (!unlockBackgroundMeasurement) {
                bgPref.setSummary(R.string.settings_background_measurement_locked_summary);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adds a line between rows; the list view exists only once the view has been created.
        getListView().addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach if the host cannot launch rewarded ads, rather than later on a tap.
        if (context instanceof OnPreferencesAdLaunchListener)
            mListener = (OnPreferencesAdLaunchListener)context;
        else
            throw new RuntimeException(context.toString() +
                                       " must implement OnPreferencesAdLaunchListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // The recording length dialog opens only once it has been unlocked;
    // until then a rewarded ad is offered instead.
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only the time-length preference is gated; other preferences open their usual dialogs.
        if (!(preference instanceof TimeLengthPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        if (mLimitedRecordingTimeUnlocked) {
            TimeLengthPreferenceDialogFragmentCompat fragment =
                new TimeLengthPreferenceDialogFragmentCompat();
            Bundle b = new Bundle(1);
            // The dialog fragment finds its preference through this "key" argument and the target
            // fragment.
            b.putString("key", preference.getKey());
            fragment.setArguments(b);
            fragment.setTargetFragment(this, 0);
            fragment.show(this.getFragmentManager(), "TimeLengthPreferenceDialogFragment");
        } else {
            // The listener is null after detach, so a tap then does nothing.
            if (mListener != null)
                mListener.showRewardedAd(R.string.rewards_limited_length_recording);
        }
    }

    @Override
    public void onPause() {
        // Paired with onResume so the listener is registered only while the fragment is in the
        // foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only a change to the recording length updates auto-save; the same -5 default and
        // positive check as at creation apply.
        if (key.equals(getString(R.string.prefs_recording_length))) {
            int rewardValue = prefs.getInt(getString(R.string.prefs_recording_length), -5);
            Preference autoSavePref = getPreferenceScreen().findPreference(getString(R.string.prefs_auto_save));
            if (autoSavePref != null)
                autoSavePref.setEnabled(rewardValue > 0);
        }
    }

    /**
     * Stores the flag first so it survives recreation, then updates the cache so the next tap
     * opens the dialog, then refreshes the summary that replaces the locked text.
     */
    public void unlockLimitedLengthRecording() {
        getPreferenceManager().getSharedPreferences().edit()
            .putBoolean(getString(R.string.rewards_limited_length_recording), true)
            .apply();

        mLimitedRecordingTimeUnlocked = true;
        TimeLengthPreference pref = (TimeLengthPreference)getPreferenceScreen().findPreference(
            getString(R.string.prefs_recording_length));
        if (pref != null)
            pref.updateSummary();
    }
}
