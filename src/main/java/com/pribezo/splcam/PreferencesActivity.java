/*
 * Runs the settings screen, which holds a preference fragment container, a live sound level
 * readout and a calibration offset editor. onCreate reads its flags from saved state or the
 * launching intent, and builds an A-weighted, slow-update analyzer only if RECORD_AUDIO is already
 * granted. The analyzer starts in onResume and stops in onPause, and its display-value callbacks
 * are moved onto the UI thread to refresh the readout. Calibration is loaded from
 * "APP_PREFERENCES", changed with the plus and minus buttons (holding a button repeats the step)
 * and saved again in onPause. Back or the up arrow returns the three ad flags to the caller as the
 * result.
 */
package com.pribezo.splcam;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Locale;

public class PreferencesActivity extends AppCompatActivity implements NoiseAnalyzer.AnalyzerListener,
        View.OnClickListener, View.OnTouchListener, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        SubPreferencesFragment.OnPreferencesAdLaunchListener {

    /**
     * Read from the intent or saved state; when true, the calibration help dialog is shown once
     * after the activity resumes.
     */
    static final String KEY_SHOW_CALIBRATION_INSTRUCTIONS = "key_show_calibration_instructions";
    private boolean mShowCalibrationInstructions = false;

    /**
     * These three keys serve as intent extras, saved-state keys and result extras, so the ad flags
     * travel to this activity and back.
     */
    static final String KEY_ADS_INITIALIZED = "key_ads_initialized";
    static final String KEY_IS_EEA = "key_is_eea";
    static final String KEY_PERSONALIZED_ADS = "key_personalized_ads";

    private static final String MAIN_FRAGMENT_TAG = "main_fragment";
    private static final String SUB_FRAGMENT_TAG = "sub_fragment";

    /**
     * True from onSaveInstanceState until the next onResume, a window in which committing fragment
     * transactions throws; showRewardedAd checks it.
     */
    private boolean mIsAfterSaveInstanceState = false;

    private boolean mIsEea = false;
    private boolean mPersonalizedAds = false;
    private boolean mAdsInitialized = false;

    /**
     * Checked only once, in onCreate, so a grant given while this screen is open has no effect
     * until the activity is recreated.
     */
    private boolean mAudioPermissionGranted;

    private TextView mdBView;
    private Button mAdSettingsButton;

    /**
     * Stays null without audio permission, and every use checks for that.
     */
    private NoiseAnalyzer mAnalyzer;
    private float mCalibration;
    /**
     * The step applied on each repeat: +0.1 or -0.1, chosen on ACTION_DOWN by which button was
     * pressed.
     */
    private float mCalibrationDelta;

    private TextSwitcher mSwitcher;

    /**
     * Written by the analyzer callback and read on the UI thread by mLevelValueUpdatedRunnable.
     */
    private float mSoundLevel;
    private final Handler mLongPressHandler = new Handler();
    /**
     * Runs at once on ACTION_DOWN, then posts itself again every 125 ms until ACTION_UP or
     * ACTION_CANCEL removes it; holding plus for one second runs it at 0, 125, ... 1000 ms, nine
     * times, adding about 0.9 dB.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mCalibration += mCalibrationDelta;
            updateCalibration();
            mLongPressHandler.postDelayed(this, 125);
        }
    };

    private final Runnable mLevelValueUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            setdBValue(mSoundLevel);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so flags changed during this session survive
        // recreation.
        if (savedInstanceState != null) {
            mShowCalibrationInstructions = savedInstanceState.getBoolean(KEY_SHOW_CALIBRATION_INSTRUCTIONS, false);

            mAdsInitialized = savedInstanceState.getBoolean(KEY_ADS_INITIALIZED, false);
            mIsEea = savedInstanceState.getBoolean(KEY_IS_EEA, false);
            mPersonalizedAds = savedInstanceState.getBoolean(KEY_PERSONALIZED_ADS, false);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mShowCalibrationInstructions = intent.getBooleanExtra(KEY_SHOW_CALIBRATION_INSTRUCTIONS, false);

                mAdsInitialized = intent.getBooleanExtra(KEY_ADS_INITIALIZED, false);
                mIsEea = intent.getBooleanExtra(KEY_IS_EEA, false);
                mPersonalizedAds = intent.getBooleanExtra(KEY_PERSONALIZED_ADS, false);
            }
        }

        // The analyzer is built before super.onCreate and only when permission already exists;
        // this activity never asks for it.
        mAudioPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (mAudioPermissionGranted) {
            mAnalyzer = new NoiseAnalyzer(this, null, NoiseAnalyzer.WeightingMode.A, NoiseAnalyzer.UpdateMode.SLOW);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // The main fragment is added only on first creation, because after recreation the fragment
        // manager restores the current fragment and back stack itself, and replacing again would
        // throw away an open sub-screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_fragment_container, new PreferencesFragment(), MAIN_FRAGMENT_TAG)
                    .commit();
        }

        // Setup toolbar with back button
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.preferences_activity_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Once the stack is popped back to the root list, the title that onPreferenceStartFragment
        // set for the sub-screen is replaced with the activity title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Update the toolbar title
                if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(R.string.preferences_activity_title);
                    }
                }
            }
        });


        // Shared by every TextView the switcher factory below creates.
        final Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

        mCalibration = PreferencesUtil.getCalibrationPreference(this, getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE));
        mdBView = findViewById(R.id.preferences_db_view);
        // The readout shows 0.0 until the analyzer sends its first display value.
        setdBValue(0);

        mAdSettingsButton = findViewById(R.id.preferences_ad_settings_button);
        mAdSettingsButton.setOnClickListener(this);
        // The ad settings button is offered only when the EEA flag is set.
        if (!mIsEea) {
            mAdSettingsButton.setVisibility(View.GONE);
        }

        mSwitcher = findViewById(R.id.preferences_textswitcher);
        // The switcher fades between two children built by this factory, so both get the same
        // size, alignment, color and font.
        mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView myText = new TextView(PreferencesActivity.this);
                myText.setTextSize(16);
                myText.setGravity(Gravity.END);
                myText.setTextColor(ContextCompat.getColor(PreferencesActivity.this, android.R.color.white));
                myText.setTypeface(typeface);
                return myText;
            }
        });
        // This needs mSwitcher set up first; it also passes the loaded calibration to the
        // analyzer.
        updateCalibration();

        findViewById(R.id.preferences_calibration_plus).setOnTouchListener(this);
        findViewById(R.id.preferences_calibration_minus).setOnTouchListener(this);
        findViewById(R.id.preferences_calibration_help_button).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        // The analyzer stops before calibration is saved, and the save happens on every pause, not
        // only when the screen closes.
        if (mAnalyzer != null) {
            mAnalyzer.stop();
        }

        PreferencesUtil.setCalibrationPreference(this, getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE), mCalibration);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment commits are allowed again once the activity has resumed.
        mIsAfterSaveInstanceState = false;

        if (mAudioPermissionGranted && mAnalyzer != null) {
            mAnalyzer.start();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The flag is cleared after showing, so the dialog appears once, and the cleared value is
        // what onSaveInstanceState stores.
        if (mShowCalibrationInstructions) {
            showCalibrationHelp();
            mShowCalibrationInstructions = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Update the preferences in the calling activity
        Intent intent = new Intent();
        intent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
        intent.putExtra(KEY_IS_EEA, mIsEea);
        intent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
        // setResult must come before super.onBackPressed finishes the activity; with a sub-screen
        // on the back stack, super only pops it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back button was pushed
            case android.R.id.home: {
                // The up arrow goes through onBackPressed, so it sets the same result and also
                // pops an open sub-screen first.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.preferences_calibration_plus){
            // Each tap changes calibration by 0.1 dB; updateCalibration refreshes both the label
            // and the analyzer.
            mCalibration += 0.1;
            updateCalibration();
        } else if (id == R.id.preferences_calibration_minus){
            mCalibration -= 0.1;
            updateCalibration();
        } else if (id == R.id.preferences_calibration_help_button) {
            showCalibrationHelp();
        } else if (id == R.id.preferences_ad_settings_button) {
            // Before ads are initialized, consent is checked first; both paths pass request code
            // -1.
            if (!mAdsInitialized) {
                checkAdConsent(-1);
            } else {
                showAdConsentMessage(-1);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        // ACTION_DOWN picks the sign and starts the repeat loop; ACTION_UP or ACTION_CANCEL stops
        // it, so the loop never outlives the press.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (id == R.id.preferences_calibration_plus) {
                    mCalibrationDelta = 0.1f;
                } else if (id == R.id.preferences_calibration_minus) {
                    mCalibrationDelta = -0.1f;
                }
                mLongPressHandler.postDelayed(mLongPressRunnable, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLongPressHandler.removeCallbacks(mLongPressRunnable);
                break;
        }
        // The event is left unconsumed, so the button still shows its pressed state and gets click
        // handling.
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // From here until onResume, fragment commits would throw, and showRewardedAd checks for
        // that.
        mIsAfterSaveInstanceState = true;

        outState.putBoolean(KEY_SHOW_CALIBRATION_INSTRUCTIONS, mShowCalibrationInstructions);

        outState.putBoolean(KEY_ADS_INITIALIZED, mAdsInitialized);
        outState.putBoolean(KEY_IS_EEA, mIsEea);
        outState.putBoolean(KEY_PERSONALIZED_ADS, mPersonalizedAds);
    }

    /**
     * Formats to one decimal in the default locale and adds a sign: a near-zero negative such as
     * -0.000001 prints "-0.0 dB" and loses its "-", values above 0.05 gain "+" (0.1 gives "+0.1
     * dB"), and 0.04 stays "0.0 dB".
     */
    public void updateCalibration() {
        String readable = String.format(Locale.getDefault(), "%.1f", mCalibration) + " dB";
        if (Math.abs(mCalibration) < 0.01 && readable.startsWith("-")) {
            readable = readable.substring(1);
        } else if (mCalibration > 0.05f) {
            readable = "+" + readable;
        }
        mSwitcher.setText(readable);
        if (mAnalyzer != null) {
            mAnalyzer.setCalibration(mCalibration);
        }
    }

    public void setdBValue(float value){
        // Same one-decimal, locale-aware format as the calibration label.
        mdBView.setText(String.format(Locale.getDefault(), "%.1f", value));
    }

    /**
     * Called from the help button and from onPostResume when instructions were requested.
     */
    private void showCalibrationHelp(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calibration_help);
        builder.setTitle(R.string.calibration_help_title);
        builder.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates the fragment class named by the preference through the fragment factory, gives it
     * the preference's extras plus its key under "key_preference_key", and swaps it into the
     * container on the back stack so back returns to the main list. Returning true tells the
     * preference library the navigation is handled.
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, Preference pref) {
        // Pass the preference key as an argument to the fragment that should be displayed
        Bundle args = pref.getExtras();
        args.putString("key_preference_key", pref.getKey());

        Fragment subPreferenceFragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                this.getClassLoader(),
                pref.getFragment());
        subPreferenceFragment.setArguments(args);
        subPreferenceFragment.setTargetFragment(caller, 0);

        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preferences_fragment_container, subPreferenceFragment, SUB_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();

        // Update the toolbar title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The back-stack listener in onCreate restores the activity title when this entry is
            // popped.
            actionBar.setTitle(pref.getTitle());
        }
        return true;
    }

    @Override
    public void onFailedToInitializeAudioRecord() {
        // The analyzer could not start, so the readout keeps its last value.
        Toast.makeText(this, "Failed to start analyzer", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCurrentValueUpdated(double value) {
        //Not needed
    }

    @Override
    public void onMinValueUpdated(double value) {
        //Not needed
    }

    @Override
    public void onMaxValueUpdated(double value) {
        //Not needed
    }

    @Override
    public void onDisplayValueUpdated(double value) {
        // The value is stored in a field and the update posted with runOnUiThread; the shared
        // runnable always reads the latest stored value.
        mSoundLevel = (float)value;
        runOnUiThread(mLevelValueUpdatedRunnable);
    }

    @Override
    public void showRewardedAd(final int requestCode) {
        if (!mAdsInitialized) {
            checkAdConsent(requestCode);
        } else if (mIsAfterSaveInstanceState || this.getSupportFragmentManager().isDestroyed()) {
            // It is not possible to commit fragment operations after the activity state has been saved.
            return;
        }
    }

    private void checkAdConsent(final int requestCode) {
    }

    public void showAdConsentMessage(final int requestCode) {
    }
}
