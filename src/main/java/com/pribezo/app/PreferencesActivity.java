/*
 * Hosts the settings screen: a preference fragment, a live level readout with calibration offset
 * buttons, an ad consent form and a rewarded-ad flow. Flags come from the saved state or the
 * launch intent, and back or up returns the ad flags as the result. While resumed, and only if
 * audio recording is permitted, it starts and binds MeasureService with the stored calibration. It
 * shows the averaged levels the service sends by local broadcast. Offset changes are shown, sent
 * to the bound service and saved in onPause, and rewards reported by the dialog unlock features in
 * the main fragment.
 */
package com.pribezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.reward.RewardItem;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

// Top level activity for the preferences / settings menu.

public class PreferencesActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener,
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        RewardedAdDialogFragment.RewardedAdListener, PreferencesFragment.OnPreferencesAdLaunchListener {

    /**
     * Tags let onRewardReceived find the main list again, and mark the sub screens that
     * onPreferenceStartFragment pushes.
     */
    private final static String MAIN_FRAGMENT_TAG = "main_fragment";
    private final static String SUB_FRAGMENT_TAG = "sub_fragment";

    /**
     * Each KEY_ string is used as an intent extra and as a saved-state key, and the two ad keys
     * are also used as result extras.
     */
    public static final String KEY_ADS_INITIALIZED =
            "com.pribezo.app.ads_initialized";
    /**
     * Updated by onRewardReceived, passed to each new rewarded-ad dialog and returned to the
     * caller on back.
     */
    private boolean mAdsInitialized = false;

    public static final String KEY_SHOW_AD_BUTTON =
            "com.pribezo.app.show_ad_button";
    public static final String KEY_WAS_MEASURING =
            "com.pribezo.app.was_measuring";
    public static final String KEY_PERSONALIZED_ADS =
            "com.pribezo.app.personalized_ads";
    public static final String KEY_SHOW_CALIBRATION_HELP =
            "com.pribezo.app.show_calibration_help";

    /**
     * True only from a connection made while resumed until onPause or a disconnect; every call on
     * mMeasureService is guarded by it.
     */
    private boolean mBound = false;
    /**
     * Read and saved under KEY_SHOW_AD_BUTTON and defaults to true; when false, onCreate hides the
     * ad button and its divider.
     */
    private boolean mIsEea = true;
    private boolean mAudioPermissionGranted;
    /**
     * Offset shown with the decibel string format, changed in steps of 0.1 and saved under
     * saved_calibration.
     */
    private float mCalibration;
    /**
     * Set on touch down to +0.1 or -0.1 and added on each repeat tick.
     */
    private float mCalibrationDelta;
    private TextSwitcher mSwitcher;
    private TextView mdBView;
    private Handler mLongPressHandler = new Handler();
    /**
     * Repeats while a calibration button is held: it is posted with no delay on touch down and
     * then reposts itself every 125 ms until touch up or cancel removes it. Holding plus for one
     * second runs at 0, 125 ... 1000 ms, nine steps, adding about 0.9.
     */
    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mCalibration += mCalibrationDelta;
            updateCalibration();
            mLongPressHandler.postDelayed(this, 125);
        }
    };
    private MeasureService mMeasureService;
    private ServiceConnection mMeasureConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only for the binder that MeasureService returns from its bind.
            mMeasureService = ((MeasureService.MeasureBinder)service).getService();
            // A connection that arrives after onPause() is stopped and released as onPause() would
            // have done; the next onResume() binds again.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                mMeasureService.stopAnalyzer();
                unbindService(this);
                return;
            }
            // Set only after the state check, so a late connection never marks the activity as
            // bound.
            mBound = true;

            // Reset min/max and use slow updates while calibrating.
            mMeasureService.resetMinMaxTimer();
            mMeasureService.setUpdateMode(MeasureService.UpdateMode.SLOW);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost, not after unbindService, so
            // onPause clears the flag itself.
            mBound = false;
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so it lives as long as the activity.
     */
    private MeasureResultReceiver mMeasureResultReceiver = new MeasureResultReceiver();

    /**
     * Kept in a field so the load callback can show the same form it built.
     */
    private ConsentForm mConsentForm;

    private boolean mPersonalizedAds = false;
    private boolean mShowCalibrationHelp = false;
    private boolean mWasMeasuring = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent, so a recreated activity keeps values
        // changed during its life, such as mAdsInitialized after a reward or the help flag cleared
        // after showing.
        if (savedInstanceState != null) {
            mIsEea = savedInstanceState.getBoolean(KEY_SHOW_AD_BUTTON, true);
            mWasMeasuring = savedInstanceState.getBoolean(KEY_WAS_MEASURING, false);
            mPersonalizedAds = savedInstanceState.getBoolean(KEY_PERSONALIZED_ADS, false);
            mShowCalibrationHelp = savedInstanceState.getBoolean(KEY_SHOW_CALIBRATION_HELP, false);
            mAdsInitialized = savedInstanceState.getBoolean(KEY_ADS_INITIALIZED, false);
        } else {
            Intent intent = getIntent();
            mIsEea = intent.getBooleanExtra(KEY_SHOW_AD_BUTTON, true);
            mWasMeasuring = intent.getBooleanExtra(KEY_WAS_MEASURING, false);
            mAdsInitialized = intent.getBooleanExtra(KEY_ADS_INITIALIZED, false);
            mPersonalizedAds = intent.getBooleanExtra(KEY_PERSONALIZED_ADS, false);
            mShowCalibrationHelp = intent.getBooleanExtra(KEY_SHOW_CALIBRATION_HELP, false);
        }

        // Checked once at creation; without the permission onResume never starts the service and
        // the readout stays at 0.0.
        mAudioPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences2);

        // Only on first creation; after recreation the fragment manager restores the main fragment
        // and any sub screen on its back stack.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.preferences_fragment_container, new PreferencesFragment(), MAIN_FRAGMENT_TAG)
                    .commit();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nav_menu_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // onPreferenceStartFragment sets a sub screen's title, so popping back to an empty stack
        // puts back the settings title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(R.string.nav_menu_settings);
                        }
                    }
                }
            });

        String language = Locale.getDefault().getLanguage();

        // Korean, Japanese and Chinese use the system font instead of the body font.
        final Typeface finalFont;
        Typeface font = ResourcesCompat.getFont(this, R.font.body_font);
        // startsWith covers language codes such as "zh" and longer forms that begin with them.
        if (language.startsWith("ko") || language.startsWith("ja") || language.startsWith("zh"))
            finalFont = Typeface.DEFAULT;
        else
            finalFont = font;

        // The same file the preference fragment uses, so the offset sits beside the other
        // settings.
        SharedPreferences prefs =
                getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        mCalibration = prefs.getFloat(getString(R.string.saved_calibration), 0f);

        mdBView = findViewById(R.id.preferences_db_view);
        // Shows 0.0 until the first broadcast arrives.
        setdBValue(0f);

        mSwitcher = findViewById(R.id.preferences_textswitcher);
        // The factory builds the two text views that the switcher swaps between on each setText.
        mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView myView = new TextView(PreferencesActivity.this);
                    myView.setTextSize(16);
                    myView.setGravity(Gravity.CENTER);
                    myView.setTextColor(ContextCompat.getColor(PreferencesActivity.this, android.R.color.white));
                    myView.setTypeface(finalFont);
                    myView.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                    return myView;
                }
            });

        if (!mIsEea) {
            findViewById(R.id.preferences_ad_button).setVisibility(View.GONE);
            findViewById(R.id.preferences_divider).setVisibility(View.GONE);
        } else {
            findViewById(R.id.preferences_ad_button).setOnClickListener(this);
        }

        mCalibration = prefs.getFloat(getString(R.string.saved_calibration), 0f);
        updateCalibration();
        // Touch listeners, not click listeners, so that holding a button repeats the step.
        findViewById(R.id.preferences_calibration_plus).setOnTouchListener(this);
        findViewById(R.id.preferences_calibration_minus).setOnTouchListener(this);
        findViewById(R.id.preferences_calibration_help_button).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pribezo.app.measureservice.BROADCAST_CURRENT_AVERAGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMeasureResultReceiver, filter);
    }

    @Override
    public void onPause() {
        // Analysis is stopped and the service unbound whenever the screen leaves the foreground,
        // and the flag is cleared so later offset changes are not sent to it.
        if (mBound) {
            mMeasureService.stopAnalyzer();
            unbindService(mMeasureConnection);
            mBound = false;
        }

        SharedPreferences prefs =
                getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // Saved here so onResume hands the latest offset to the service when it starts again.
        prefs.edit().putFloat(getString(R.string.saved_calibration), mCalibration).apply();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAudioPermissionGranted) {
            Intent measureServiceIntent = new Intent(PreferencesActivity.this, MeasureService.class);

            // Pass the calibration stored in onPause().
            SharedPreferences prefs =
                    getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            // The service reads its starting offset and whether to start analysis from these
            // extras.
            measureServiceIntent.putExtra("com.pribezo.app.measureservice.CALIBRATION",
                    prefs.getFloat(getString(R.string.saved_calibration), 0f));
            measureServiceIntent.putExtra("com.pribezo.app.measureservice.START_ANALYZER", true);
            // Started as well as bound: a started service is not destroyed when onPause unbinds
            // it.
            ContextCompat.startForegroundService(PreferencesActivity.this, measureServiceIntent);
            bindService(measureServiceIntent, mMeasureConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Shown once: clearing the flag makes onSaveInstanceState store false, so recreating the
        // activity does not show it again.
        if (mShowCalibrationHelp) {
            showCalibrationHelp();
            mShowCalibrationHelp = false;
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMeasureResultReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The caller gets the ad flags, which may have changed through a reward or the consent
        // form.
        Intent intent = new Intent();
        intent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
        intent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so the same result is set.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each branch adds or subtracts one 0.1 step and refreshes the display and service.
        if (id == R.id.preferences_calibration_plus) {
            mCalibration += 0.1;
            updateCalibration();
        } else if (id == R.id.preferences_calibration_minus) {
            mCalibration -= 0.1;
            updateCalibration();
        } else if (id == R.id.preferences_calibration_help_button) {
            showCalibrationHelp();
        } else if (id == R.id.preferences_ad_button) {
            showAdConsentMessage();
        }
    }

    /**
     * Down picks the step sign from the button and starts the repeat runnable with zero delay, so
     * the first step lands at once. Up and cancel stop it. Returning false leaves the view's
     * normal touch handling in place.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                    if (id == R.id.preferences_calibration_plus)
                        mCalibrationDelta = 0.1f;
                    else if (id == R.id.preferences_calibration_minus)
                        mCalibrationDelta = -0.1f;
                    mLongPressHandler.postDelayed(mLongPressRunnable, 0);
                    break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                    mLongPressHandler.removeCallbacks(mLongPressRunnable);
                    break;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_SHOW_AD_BUTTON, mIsEea);
        state.putBoolean(KEY_WAS_MEASURING, mWasMeasuring);
        state.putBoolean(KEY_PERSONALIZED_ADS, mPersonalizedAds);
        state.putBoolean(KEY_SHOW_CALIBRATION_HELP, mShowCalibrationHelp);
        state.putBoolean(KEY_ADS_INITIALIZED, mAdsInitialized);
    }

    /**
     * Floats drift when 0.1 is added over and over, so any value under 0.01 in size counts as zero
     * and is shown as unsigned 0.0. Otherwise the sign and the one-decimal size are passed on
     * their own: -1.2 gives "-" and "1.2". When not bound, the service gets the value through the
     * saved preference on the next onResume.
     */
    private void updateCalibration() {
        // Values that round to zero are shown without a sign.
        String valueString;
        if (Math.abs(mCalibration) < 0.01)
            valueString = getString(R.string.decibel_value, String.format(Locale.getDefault(), "%.1f", 0.0));
        else
            valueString = getString(R.string.decibel_value_sign,
                                    mCalibration < 0.0 ? "-" : "+",
                                    String.format(Locale.getDefault(), "%.1f", Math.abs(mCalibration)));
        mSwitcher.setText(valueString);

        if (mBound)
            mMeasureService.setCalibration(mCalibration);
    }

    /**
     * One decimal in the device locale, so the decimal separator follows the locale.
     */
    public void setdBValue(float dB) {
        mdBView.setText(String.format(Locale.getDefault(), "%.1f", dB));
    }

    // Shows the averaged level broadcast by the measure service.
    private class MeasureResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without the data extra shows 0.0.
            double dB = intent.getDoubleExtra("com.pribezo.app.measureservice.INTENT_DATA", 0.0);

            if (action != null) {
                switch (action) {
                case "com.pribezo.app.measureservice.BROADCAST_CURRENT_AVERAGED":
                    setdBValue((float) dB);
                    break;
                }
            }
        }
    }

    /**
     * Builds a one-button help dialog and restyles it after show(), since its title and message
     * views exist only once the dialog is shown.
     */
    private void showCalibrationHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calibration_help);
        builder.setTitle(R.string.calibration_help_title);
        builder.setPositiveButton(R.string.first_run_negative,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            Typeface titleFont = ResourcesCompat.getFont(this, R.font.title_font);
            Typeface bodyFont = ResourcesCompat.getFont(this, R.font.body_font);
            ((TextView)window.findViewById(android.R.id.message)).setLineSpacing(0.0f, 1.2f);
            ((TextView)window.findViewById(android.R.id.message)).setTypeface(bodyFont);
            ((TextView)window.findViewById(R.id.alertTitle)).setTypeface(titleFont);
        }
    }

    /**
     * Builds a consent form with personalized, non-personalized and ad-free choices and loads it
     * in the background. The form is shown only once loading succeeds, and a load error is just
     * logged.
     */
    private void showAdConsentMessage() {
        String privacyPolicy = "http://app-site.example/privacy-policy";
        URL privacyUrl = null;
        try {
            // On a malformed address the error is logged and privacyUrl stays null.
            privacyUrl = new URL(privacyPolicy);
        } catch (MalformedURLException e) {
            Log.e("NoiseMeter", e.getMessage());
        }

        mConsentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        super.onConsentFormLoaded();
                        mConsentForm.show();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        super.onConsentFormError(errorDescription);
                        Log.e("NoiseMeter", errorDescription);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        super.onConsentFormOpened();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                        // Choosing ad-free turns personalization off and sends the user to the
                        // store page of the package name with ".plus" added.
                        if (userPrefersAdFree) {
                            mPersonalizedAds = false;

                            // The user wants no ads: open the store page of the paid version.
                            try {
                                // The market scheme opens the store app; if nothing handles it,
                                // the web address of the same page is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                         Uri.parse("market://details?id=" + getPackageName() + ".plus")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                         Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName() + ".plus")));
                            }
                        } else {
                            // Personalized only when the user chose that status; any other status
                            // turns personalization off.
                            mPersonalizedAds = (consentStatus == ConsentStatus.PERSONALIZED);
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        mConsentForm.load();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Open preference sub screens in their own fragments.
        final Bundle args = pref.getExtras();
        // Creates the class named by the preference's fragment attribute and passes the preference
        // extras as its arguments. Adding it to the back stack lets back return to the main list,
        // where the back stack listener restores the title.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
            getClassLoader(),
            pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.preferences_fragment_container, fragment, SUB_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return true;
        actionBar.setTitle(pref.getTitle());
        return true;
    }

    @Override
    public void showRewardedAd(int type) {
        RewardedAdDialogFragment adDiag = RewardedAdDialogFragment.newInstance(
            mAdsInitialized,
            R.string.rewards_limited_length_recording,
            mPersonalizedAds);
        adDiag.show(getSupportFragmentManager(), "RewardedAdDialogFragment");
    }

    @Override
    public void onRewardReceived(int type, RewardItem rewardItem, boolean adsInitialized) {
        // Saved before the type check, so it is kept for any reward type.
        mAdsInitialized = adsInitialized;
        if (type == R.string.rewards_limited_length_recording) {
            // The main list is found by its tag; if it is absent, the unlock is skipped.
            PreferencesFragment preferencesFragment = (PreferencesFragment)getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            if (preferencesFragment != null)
                preferencesFragment.unlockLimitedLengthRecording();
        }
    }
}
