/*
 * Shows one preference sub-screen, chosen by the string under KEY_PREFERENCE_KEY in the fragment
 * arguments and backed by the APP_PREFERENCES file. On the camera screen the keep-screen-on switch
 * stays locked until it is unlocked. While locked, clicks force it off and ask the hosting
 * activity, which must implement OnPreferencesAdLaunchListener, to show a rewarded ad. After the
 * reward, the host calls unlockKeepScreenOn, which stores the unlock, turns the switch on and
 * drops the lock listener. Time-length preferences open a custom dialog instead of the default
 * one.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class SubPreferencesFragment extends PreferenceFragmentCompat {

    public interface OnPreferencesAdLaunchListener {
        /**
         * unlockId is a string resource id naming what the reward unlocks.
         */
        void showRewardedAd(final int unlockId);
    }

    static final String KEY_PREFERENCE_KEY = "key_preference_key";

    /**
     * Read from storage when the camera screen is built and set to true by unlockKeepScreenOn. It
     * stays false on the measurement screen.
     */
    private boolean mKeepScreenOnUnlocked = false;
    private OnPreferencesAdLaunchListener mListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before inflating, so the inflated preferences read and write the
        // APP_PREFERENCES file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("APP_PREFERENCES");
        Bundle args = getArguments();
        if (args != null) {
            // With no key, or a key that matches neither item, no screen is inflated.
            String prefKey = getArguments().getString(KEY_PREFERENCE_KEY);
            if (prefKey != null) {
                if (prefKey.equals(getString(R.string.prefs_measurement_preferences_item))) {
                    setPreferencesFromResource(R.xml.preferences_measurement, rootKey);
                } else if (prefKey.equals(getString(R.string.prefs_camera_preferences_item))) {
                    setPreferencesFromResource(R.xml.preferences_camera, rootKey);
                    mKeepScreenOnUnlocked = PreferencesUtil.getKeepScreenOnUnlocked(
                            getContext(),
                            getPreferenceManager().getSharedPreferences()
                    );
                    // When already unlocked, the switch keeps its normal toggle behaviour and
                    // summary.
                    if (!mKeepScreenOnUnlocked) {
                        Preference keepOnPref = getPreferenceScreen().findPreference(
                                getString(R.string.prefs_keep_screen_on));
                        if (keepOnPref != null) {
                            keepOnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference pref) {
                                    return onKeepScreenOnClicked(pref);
                                }
                            });
                            keepOnPref.setSummary(R.string.settings_locked_preference_summary);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true to mark the click as handled. With no host attached it returns false, and the
     * switch is left as the click set it.
     */
    public boolean onKeepScreenOnClicked(Preference pref) {
        // prevent toggle if not unlocked
        if (!mKeepScreenOnUnlocked && mListener != null) {
            // Forces the switch off, so a click never leaves it on while it is locked.
            if (pref instanceof SwitchPreferenceCompat) {
                 ((SwitchPreferenceCompat)pref).setChecked(false);
            }
            mListener.showRewardedAd(R.string.rewards_keep_screen_on);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here guarantees mListener is set for as long as the fragment is attached.
        if (context instanceof OnPreferencesAdLaunchListener) {
            mListener = (OnPreferencesAdLaunchListener)context;
        } else {
            throw new RuntimeException(context + " must implement " + OnPreferencesAdLaunchListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment neither holds on to the activity nor calls into it.
        mListener = null;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof TimeLengthPreference) {
            TimeLengthPreferenceDialogFragmentCompat fragment =
                    new TimeLengthPreferenceDialogFragmentCompat();
            Bundle bundle = new Bundle();
            // The base dialog class finds its preference through the "key" argument and the target
            // fragment, so both are set before showing.
            bundle.putString("key", preference.getKey());
            fragment.setArguments(bundle);
            fragment.setTargetFragment(this, 0);
            fragment.show(
                    getParentFragmentManager(),
                    "TimeLengthPreferenceDialogFragment"
            );
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    public void unlockKeepScreenOn() {
        PreferencesUtil.setKeepScreenOnUnlocked(getContext(), getPreferenceManager().getSharedPreferences());
        mKeepScreenOnUnlocked = true;
        // Only the camera screen has this switch. On the measurement screen the lookup returns
        // null and only the stored flag changes.
        SwitchPreferenceCompat keepOnPref = getPreferenceScreen().findPreference(getString(R.string.prefs_keep_screen_on));
        if (keepOnPref != null) {
            keepOnPref.setChecked(true);
            // Removing the lock listener lets later clicks toggle the switch normally.
            keepOnPref.setOnPreferenceClickListener(null);
            keepOnPref.setSummary(R.string.settings_keep_screen_on_summary);
        }
    }
}
