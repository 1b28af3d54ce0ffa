/*
 * Runs the main screen of a sound-level camera app, which measures A-weighted noise from the
 * microphone and shows it over live video. A NoiseAnalyzer reports levels through the listener
 * methods here, which relay them to a Camera2Fragment, and a main-thread Handler polls the Leq
 * once per second. onCreate loads preferences and may load a banner ad, then sets up video, the
 * analyzer and location. On first run it shows the privacy agreement and the welcome flow;
 * otherwise it installs the camera fragment. Each resume re-checks permissions and starts the
 * analyzer only when both audio and camera are granted. Location fixes and geocoded addresses
 * become the location text shown on the camera and sent to DataActivity with each finished
 * measurement.
 */
package com.pribezo.splcam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.pribezo.splcam.csjad.DislikeDialog;
import com.pribezo.splcam.csjad.TTAdManagerHolder;
import com.pribezo.splcam.csjad.TToast;
import com.pribezo.splcam.privacy.AgreementDialog;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the single listener for the analyzer's level callbacks, the camera fragment's buttons
 * and status, the welcome flow and the release-notes dialog, so all traffic between those parts
 * passes through the fields below.
 */
public class MainActivity extends AppCompatActivity implements
        NoiseAnalyzer.AnalyzerListener,
        Camera2Fragment.CameraFragmentStatusListener,
        WelcomeFragment.onWelcomeFragmentInteractionListener,
        ReleaseNotesDialogFragment.ReleaseNotesDialogFragmentListener {

    static final boolean DEBUG_SHOW_ADS = true;

    /**
     * Name of the private SharedPreferences file behind every preference read and write in this
     * activity; it is public, so other classes can open the same file.
     */
    public static final String PREFS_FILE = "APP_PREFERENCES";

    private static final String CAMERA_FRAGMENT_TAG = "camera_fragment";
    /**
     * The zoom and torch unlock callbacks act only while no fragment with this tag is attached.
     */
    public static final String REWARDED_AD_FRAGMENT_TAG = "rewarded_ad_fragment";

    static final int REQUEST_VIDEO_PERMISSION = 222;
    static final int REQUEST_LOCATION_PERMISSION = 444;
    /**
     * requestMultiplePermissions passes this code, and onRequestPermissionsResult handles it
     * permission by permission rather than by index 0.
     */
    private static final int REQUEST_MULTI = 666;


    /**
     * The ad fields below are set only when SpUtil.getAd returns 1 in onCreate, so the ad methods
     * further down assume that branch has run.
     */
    private TTAdNative mTTAdNative;
    private FrameLayout mExpressContainer;
    /**
     * Holds the most recently loaded banner; onClickShowBanner renders it, and the rendered view
     * is placed into mExpressContainer.
     */
    private TTNativeExpressAd mTTAd;
    private Context mContext;
    private TTAdDislike mTTAdDislike;


    /**
     * A new temp file is created for each recording in the cache directory; the analyzer writes to
     * it, and its URI is passed on to DataActivity.
     */
    private File mTempAudioFile;
    private NoiseAnalyzer mAnalyzer;
    private Camera2Fragment mCameraFragment;
    /**
     * Attached to every MeasurementData; it becomes null again when onLocationResult receives a
     * null fix.
     */
    private Location mLastLocation;
    /**
     * Two forms of the current address: this one goes to DataActivity, while
     * mLastLocationStringCamera is what the camera fragment overlays.
     */
    private String mLastLocationString;
    private String mLastLocationStringCamera;
    private Camera2Renderer.VideoResolution mVideoResolution;
    private Camera2Renderer.VideoQuality mVideoQuality;
    /**
     * Recreated by each setupLocationService call and bound to mMainHandler, so address results
     * arrive on the main thread.
     */
    private AddressResultReceiver mAddressResultReceiver;
    /**
     * Created lazily by getLocation and stopped, destroyed and cleared in onDestroy.
     */
    public AMapLocationClient mLocationClient = null;
    /**
     * Forwards an address only on error code 0; other fixes are dropped. The parts are joined with
     * no separators. The fragment field is read once into a local before the null check. The fix
     * itself goes on to onLocationResult, for the measurements and the address service.
     */
    public AMapLocationListener mapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {

                    Log.e("================", "更新地理位置！");

                    String text = "详细位置: " + aMapLocation.getProvince() + aMapLocation.getCity() + aMapLocation.getDistrict() + aMapLocation.getStreetNum();


                    Log.e("================", "text:" + text);

                    Camera2Fragment cameraFragment = mCameraFragment;

                    if(cameraFragment!=null){
                        cameraFragment.updateLocation(text);
                    }
                    // The address service's reply later replaces, through AddressResultReceiver,
                    // the camera text set just above.
                    onLocationResult(aMapLocation);


                }
            }
        }
    };

    /**
     * Replaced by a new option object on every getLocation call.
     */
    public AMapLocationClientOption mLocationOption = null;



    /**
     * Only checks; it requests nothing. Returns true when every permission in locationPermissions is
     * granted.
     */
    public boolean checkLocationPermissions() {
        // Missing permissions are collected rather than returned early; only whether the list is
        // empty matters, so with the single entry in locationPermissions the result equals one
        // checkSelfPermission call.
        List<String> applyPermissionList = new ArrayList<String>();
        for (String per : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                applyPermissionList.add(per);
            }
        }
        if (!applyPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only fine location is listed, so a coarse-only grant makes checkLocationPermissions return
     * false.
     */
    String []locationPermissions={
            Manifest.permission.ACCESS_FINE_LOCATION,
    };


    // Run state
    private boolean mAudioPermissionGranted = false;
    private boolean mVideoPermissionGranted = false;
    /**
     * Set by activity-result and permission callbacks and consumed in onPostResume, so the
     * fragment transaction in startVideoMode runs after the activity has resumed instead of inside
     * the callback.
     */
    private boolean mStartVideoMode = false;
    /**
     * When true, onPostResume's startVideoMode also starts the analyzer; when false it only
     * installs the fragment.
     */
    private boolean mStartAnalyzer = false;

    private boolean mLocationPermissionGranted = false;

    /**
     * While true, the welcome flow owns the screen and onPause leaves the analyzer and fragment
     * alone.
     */
    private boolean mFirstRun = false;

    // Ads
    private boolean mAdsInitialized = false;
    /**
     * These ad flags are passed to PreferencesActivity and DataActivity as extras and updated from
     * the results they return.
     */
    private boolean mPersonalizedAds = false;
    private boolean mIsEea = false;
    private boolean mCheckAdConsentPostResume = false;

    /**
     * Set by checkUpdateStatus and consumed once in onPostResume.
     */
    private boolean mShowUpdateDialog = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so every posted Runnable here can touch views.
     */
    private final Handler mMainHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the saved preferences
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults are written before anything below reads the preferences.
        PreferencesUtil.checkAndSetDefaultPreferences(this, sp);

        // Setup main view
        setContentView(R.layout.activity_fullscreen);

        // mCameraFragment is still null here, so every cached mp4, m4a, png and json file is
        // deleted, with no recording kept.
        clearCacheDir();


        // Ads load only when the stored flag equals 1; the banner is requested at 300 by 75.
        if(SpUtil.getAd(this)==1){
            TTAdManagerHolder.init(this);
            mContext = this;
            mExpressContainer = findViewById(R.id.main_banner_container);

            mTTAdNative = TTAdManagerHolder.get().createAdNative(mContext);

            // loadExpressAd uses mExpressContainer and mTTAdNative, so both must be assigned
            // first, as the lines above do.
            loadExpressAd("YOUR_BANNER_CODE_ID",300, 75);
        }
        // The remote ad flag is fetched off the main thread; getAd reads it on the next start.
        new Thread(() -> SpUtil.getAdFlag(getApplicationContext())).start();

        // Setup components
        setupVideo(sp);
        // The analyzer must exist before startVideoMode, which reads mAnalyzer.isMeasuring() when
        // building the fragment.
        setupAnalyzer(sp);
        setupLocationService();
        PreferencesUtil.getTimeLocationModePreference(this, sp);

        // Location is started here only when fine location is already granted; otherwise it waits
        // for a later grant.
        if (checkLocationPermissions()) {//检查权限
            mLocationPermissionGranted = true;
            getLocation();
        }

        mFirstRun = PreferencesUtil.getFirstRunPreference(this, sp);
        if (mFirstRun) {
            // The privacy agreement comes first; agreeing opens the welcome flow.
            new AgreementDialog(this).setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                    // The welcome fragment replaces the container and no camera fragment is
                    // created, so mCameraFragment stays null until welcomeFragmentSetupFinished or
                    // the first-calibration result.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, WelcomeFragment.newInstance())
                            .commit();
                }

                @Override
                public void onUnOKClick() {
                }
            }).show();
        } else {
            // Only a returning user can get the release-notes dialog; the first run skips this
            // check.
            checkUpdateStatus(sp);
            // Init fragment
            startVideoMode(false); // actual start later
        }

    }

    // Lifecycle Overrides
    //

    @Override
    public void onPause() {
        // During the first run the analyzer is left as is; setupAnalyzer stops it when it is
        // replaced at the end of the welcome flow.
        if (!mFirstRun) {
            mAnalyzer.stop();
            if (mCameraFragment != null) {
                mCameraFragment.measuringStatusChanged(false);
            }
        }
        // Clears the keep-screen-on flag that cameraFragmentStartRecording may have set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the per-second Leq chain; onResume posts it again if measuring restarts.
        mMainHandler.removeCallbacks(mLeqRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        setFullscreenUi();

        // Pushes the resolution and quality that setupVideo may have reloaded after returning from
        // PreferencesActivity, since activity results are delivered before onResume.
        if (mCameraFragment != null) {
            mCameraFragment.setResolutionAndQuality(mVideoResolution, mVideoQuality);
        }

        // Grants are read again on each resume because the user can change them in system settings
        // while the activity is paused.
        mVideoPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        mAudioPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        mLocationPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Location starts only when both location and camera are granted.
        if(mLocationPermissionGranted&&mVideoPermissionGranted){
            getLocation();
        }



        // The analyzer starts only with both audio and camera; Leq polling begins 1000 ms later,
        // and only when a camera fragment exists to show it.
        if (mAudioPermissionGranted && mVideoPermissionGranted) {
            if (mAnalyzer.start()) {
                if (mCameraFragment != null) {
                    mCameraFragment.measuringStatusChanged(true);
                    mMainHandler.postDelayed(mLeqRunnable, 1000);
                }
            }
        } else {

            // Without either grant the controls are disabled and the warning toast appears again
            // on every resume.
            if (mCameraFragment != null) {
                mCameraFragment.setControlsEnabled(false);
            }
            Toast.makeText(this, R.string.permission_warning, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // mStartVideoMode comes from the first-calibration result or a camera grant under
        // REQUEST_MULTI; it is cleared right after use, so the fragment is rebuilt once.
        if (mStartVideoMode) {

            // If the analyzer is already running, restart the Leq updates right away.
            boolean isMeasuring = mAnalyzer != null && mAnalyzer.isMeasuring();
            if (!mStartAnalyzer && isMeasuring) {
                // Removing pending runs first keeps one polling chain, and post runs it at once
                // instead of waiting 1000 ms.
                mMainHandler.removeCallbacks(mLeqRunnable);
                mMainHandler.post(mLeqRunnable);
            }
            startVideoMode(mStartAnalyzer);
            mStartVideoMode = false;
        }
        // The release notes wait while a consent check is pending: with both flags true this pass
        // only handles the banner and clears its flag, and the dialog opens on the next
        // onPostResume.
        if (!mCheckAdConsentPostResume && mShowUpdateDialog) {
            mShowUpdateDialog = false;
            showUpdateInfoDialog();
        }
        if (mCheckAdConsentPostResume) {
            setupBottomBanner(true);
            mCheckAdConsentPostResume = false;
        }
    }

    @Override
    public void onDestroy() {
        // Later analyzer or location callbacks see null and skip the fragment. Pending posts, such
        // as startVideoMode's delayed status change, are dropped, and the location client ends.
        mCameraFragment = null;
        // Passing null to removeCallbacksAndMessages removes every pending Runnable and message on
        // this handler.
        mMainHandler.removeCallbacksAndMessages(null);
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    //运行时权限和Activity
    private void requestMultiplePermissions(String[] requiredPermissions) {
        // The rationale is only logged; the request below is issued in every case.
        for (String permission : requiredPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Log.d("SPLCam", "show permission explainer");
            }
        }

        // Results come back in onRequestPermissionsResult under REQUEST_MULTI.
        ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_MULTI);
    }

    /**
     * Result launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity is started; on return from the archive, cached temp media is
     * cleared.
     */
    private final ActivityResultLauncher<Intent> mArchiveResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> clearCacheDir());

    private final ActivityResultLauncher<Intent> mPreferencesResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                // Update mode and calibration are applied to the existing analyzer rather than by
                // building a new one as setupAnalyzer does.
                mAnalyzer.setUpdateMode(PreferencesUtil.getDecibelUpdateModePreference(
                        MainActivity.this, sp));
                mAnalyzer.setCalibration(PreferencesUtil.getCalibrationPreference(
                        MainActivity.this, sp));
                // Reloads resolution, quality and camera grant; onResume then passes the first two
                // to the fragment.
                setupVideo(sp);
                Intent data = result.getData();
                if (data != null) {
                    if (data.hasExtra("key_ads_initialized")) {
                        boolean adsInitialized = data.getBooleanExtra("key_ads_initialized", false);
                        if (!mAdsInitialized && adsInitialized) {
                        }
                        // The returned flag is adopted even when it turns ads off.
                        mAdsInitialized = adsInitialized;
                    }
                    if (data.hasExtra("key_personalized_ads")) {
                        boolean personalizedAds = data.getBooleanExtra("key_personalized_ads", false);
                        if (personalizedAds != mPersonalizedAds) {
                            mPersonalizedAds = personalizedAds;
                        }
                    }
                }
            });

    private final ActivityResultLauncher<Intent> mFirstCalibrationResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                // Rebuilds everything with the calibration just saved; setupAnalyzer stops the
                // analyzer the welcome flow may have started.
                setupVideo(sp);
                setupAnalyzer(sp);
                setupLocationService();
                // Both flags make onPostResume install the camera fragment and start measuring
                // once the activity has resumed.
                mStartVideoMode = true;
                mStartAnalyzer = true;

                mFirstRun = false;
                // Persisting false makes the next launch skip the agreement and welcome flow.
                PreferencesUtil.setFirstRunPreference(MainActivity.this, sp, false);

                Intent data = result.getData();
                if (data != null) {
                    if (data.hasExtra("key_ads_initialized")) {
                        mAdsInitialized = data.getBooleanExtra("key_ads_initialized", false);
                    }
                    if (data.hasExtra("key_is_eea")) {
                        mIsEea = data.getBooleanExtra("key_is_eea", false);
                    }
                    if (data.hasExtra("key_personalized_ads")) {
                        mPersonalizedAds = data.getBooleanExtra("key_personalized_ads", false);
                    }
                }
                // The banner setup is deferred to onPostResume, which also holds back the
                // release-notes dialog for one more resume.
                mCheckAdConsentPostResume = true;

                // The flags here were just refreshed by setupVideo and setupLocationService.
                if (mLocationPermissionGranted && mVideoPermissionGranted) {
                    getLocation();

                }
            });

    /**
     * Compares the stored version code with 20: a stored 19 with release notes not hidden sets
     * mShowUpdateDialog, while hidden notes call updateVersionCode instead; a stored 20 or more
     * does nothing.
     */
    private void checkUpdateStatus(SharedPreferences sp) {
        int expectedVersionCode = 20;
        int prefVersionCode = PreferencesUtil.getVersionCode(this, sp);
        if (expectedVersionCode > prefVersionCode) {
            if (PreferencesUtil.getHideReleaseNotesPreference(this, sp)) {
                PreferencesUtil.updateVersionCode(this, sp);
            } else {
                mShowUpdateDialog = true;
            }
        }
    }

    /**
     * Its dismissal reaches onReleaseNotesDialogDismissed, which restores the fullscreen flags.
     */
    private void showUpdateInfoDialog() {
        ReleaseNotesDialogFragment dialogFragment = new ReleaseNotesDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "release_notes_dialog_fragment");
    }

    /**
     * Along with the video settings, this refreshes the camera grant that onResume, startVideoMode
     * callers and getLocation checks rely on.
     */
    private void setupVideo(SharedPreferences sp) {
        mVideoResolution = PreferencesUtil.getVideoResolutionPreference(this, sp);
        mVideoQuality = PreferencesUtil.getVideoQualityPreference(this, sp);
        mVideoPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    }

    /**
     * The audio grant is refreshed here, and cameraStarted and startVideoMode rely on it.
     */
    private void setupAnalyzer(SharedPreferences sp) {
        mAudioPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // An analyzer that onResume started during the welcome flow is stopped before it is
        // replaced, so it does not keep the microphone.
        if (mAnalyzer != null) mAnalyzer.stop();
        // Weighting is fixed to A; update mode and calibration come from preferences, the same two
        // values the settings result applies again later.
        mAnalyzer = new NoiseAnalyzer(this, null,
                NoiseAnalyzer.WeightingMode.A,
                PreferencesUtil.getDecibelUpdateModePreference(this, sp));
        mAnalyzer.setCalibration(PreferencesUtil.getCalibrationPreference(this, sp));
    }

    private void setupBottomBanner(boolean triggerPostResume) {
        checkAdConsent(triggerPostResume);
    }

    /**
     * Refreshes the location grant and makes a new receiver; later address requests carry only the
     * newest one.
     */
    private void setupLocationService() {
        mLocationPermissionGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        mAddressResultReceiver = new AddressResultReceiver(mMainHandler);
    }

    private void startVideoMode(boolean start) {
        // Each call builds a new fragment and replaces whatever is in the container; the third
        // argument tells it whether the analyzer is already measuring.
        mCameraFragment = Camera2Fragment.newInstance(mVideoResolution, mVideoQuality,
                mAnalyzer != null && mAnalyzer.isMeasuring());
        mCameraFragment.setStatusListener(this); // Activity listens for fragment callback
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mCameraFragment, CAMERA_FRAGMENT_TAG)
                .commit();
        // Measuring starts only when asked and when audio is granted; a failed start leaves the
        // fragment showing not measuring.
        if (mAudioPermissionGranted && start) {
            if (mAnalyzer != null && mAnalyzer.start()) {
                // The status change waits 1000 ms and Leq polling a further 1000 ms, so the first
                // Leq appears about 2 s after the call; mCameraFragment is read when the Runnable
                // runs, not when it is posted.
                mMainHandler.postDelayed(() -> {
                    mCameraFragment.measuringStatusChanged(true);
                    mMainHandler.postDelayed(mLeqRunnable, 1000);
                }, 1000);
            }
        }
    }

    // Wrapper for getting the current Leq
    private final Runnable mLeqRunnable = new Runnable() {
        // Reads the Leq and reschedules itself every 1000 ms while an analyzer exists; the chain
        // ends only through removeCallbacks in onPause and onPostResume or the clear in onDestroy.
        @Override
        public void run() {
            if (mAnalyzer != null) {
                float leq = mAnalyzer.getLEq();
                if (mCameraFragment != null) {
                    mCameraFragment.setLAeq(leq);
                }
                mMainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called with location-SDK fixes from mapLocationListener; the fix is kept for measurements,
     * and a null fix turns both address strings into the no-location text.
     */
    public void onLocationResult(Location location) {
        if (location != null) {
            mLastLocation = location;

            // Determine if have Geocoder
            if (!Geocoder.isPresent()) {
                // Locale.US keeps a dot as the decimal separator, and %.4f rounds to four places,
                // for example 39.90421 becomes 39.9042.
                String lat = String.format(Locale.US, "%.4f", location.getLatitude());
                String lng = String.format(Locale.US, "%.4f", location.getLongitude());
                // In this branch the strings change but the camera fragment is not updated here.
                mLastLocationString = getString(R.string.no_address, lat, lng);
                mLastLocationStringCamera = getString(R.string.no_address_camera, lat, lng);
            } else {
                // With a Geocoder, the address is resolved by FetchAddressIntentService and comes
                // back through AddressResultReceiver.
                startAddressIntentService();
            }
        } else {
            mLastLocation = null;
            mLastLocationString = getString(R.string.no_location_service);
            mLastLocationStringCamera = mLastLocationString;
            if (mCameraFragment != null) {
                mCameraFragment.updateLocation(mLastLocationStringCamera);
            }
        }
    }

    /**
     * Sends the receiver and mLastLocation as extras under fixed keys; the service replies through
     * onReceiveResult.
     */
    private void startAddressIntentService() {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.pribezo.noisecam.RECEIVER", mAddressResultReceiver);
        intent.putExtra("com.pribezo.noisecam.LOCATION_DATA_EXTRA", mLastLocation);
        startService(intent);
    }

    /**
     * A ResultReceiver is Parcelable, so it can travel in the Intent, and with a Handler its
     * results are posted to that handler's thread; being an inner class, it writes this activity's
     * fields.
     */
    public class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) { super(handler); }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // resultCode is not checked, and Bundle.getString returns null for a missing key,
            // which then reaches the fragment.
            mLastLocationString =
                    resultData.getString("com.pribezo.noisecam.RESULT_ADDRESS_STRING");
            mLastLocationStringCamera =
                    resultData.getString("com.pribezo.noisecam.RESULT_CAMERA_ADDRESS_STRING");
            if (mCameraFragment != null) {
                mCameraFragment.updateLocation(mLastLocationStringCamera);
            }
        }
    }

    private void createAudioTempFile() {
        try {
            // createTempFile inserts generated characters between the prefix and the suffix,
            // giving a unique nmtempaudio…m4a name in the cache directory.
            mTempAudioFile = File.createTempFile("nmtempaudio", ".m4a", getCacheDir());
        } catch (IOException e) {
            // On failure mTempAudioFile keeps its previous value, or null if none was created.
            Log.e("SPLCam", "createAudioTempFile failed", e);
        }
    }

    private void clearCacheDir() {
        File cacheDir = getCacheDir();

        if (cacheDir != null) {
            File[] cacheFiles;
            // The filter keeps the video the fragment may still be writing; the same cleanup runs
            // at startup and after the archive returns.
            String currentTempVideo = mCameraFragment != null ?
                    mCameraFragment.getTempVideoFilename() : null;
            if (currentTempVideo != null) {
                // && binds tighter than ||, so the name check protects only the current mp4; m4a,
                // png and json files are deleted whatever their names, and suffixes are matched
                // without the dot.
                cacheFiles = cacheDir.listFiles((dir, name) ->
                        (name.endsWith("mp4") && !name.equals(currentTempVideo)
                        || name.endsWith("m4a") || name.endsWith("png") || name.endsWith("json")));
            } else {
                cacheFiles = cacheDir.listFiles((dir, name) ->
                        name.endsWith("mp4") || name.endsWith("m4a") || name.endsWith("png")
                                || name.endsWith("json"));
            }
            if (cacheFiles != null) {
                for (File cacheFile : cacheFiles) {
                    // delete results are ignored, so a file that cannot be removed stays until the
                    // next cleanup.
                    cacheFile.delete();
                }
            }
        }
    }


    // Permission callbacks
    //

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the single-permission codes the flags end up false whatever the grant; onResume
        // reads the real grants again when the activity resumes after the dialog.
        if (requestCode == 111) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                }
            }
            mAudioPermissionGranted = false;
        } else if (requestCode == REQUEST_VIDEO_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                }
            }
            mVideoPermissionGranted = false;
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                }
            }
            mLocationPermissionGranted = false;
        } else if (requestCode == REQUEST_MULTI) {

            // Results are matched by permission name. A camera grant schedules the fragment for
            // onPostResume without starting the analyzer, an audio denial leaves the audio flag as
            // it was, and location takes the result either way.
            for (int i = 0; i < permissions.length; i++) {

                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mAudioPermissionGranted = true;
                    }
                } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mVideoPermissionGranted = true;
                        mStartVideoMode = true;
                        mStartAnalyzer = false;
                    } else {
                        mVideoPermissionGranted = false;
                    }
                } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mLocationPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

            }
        }
    }


    @Override
    public void snapshotStatusChanged(boolean blink) {
    }

    /**
     * Applied on each resume and after dialogs, unlocks and the welcome setup; if the container is
     * missing, the UI flags stay as they were.
     */
    public void setFullscreenUi() {
        FrameLayout fl = findViewById(R.id.fragment_container);
        if (fl != null) {
            fl.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }



    // Archive view
    public void openArchive() {
        // The archive's return triggers clearCacheDir through mArchiveResultLauncher.
        Intent intent = new Intent(MainActivity.this, DataActivity.class);
        intent.putExtra("key_display_mode", DataActivity.DisplayMode.ARCHIVE);
        intent.putExtra("key_personalized_ads", mPersonalizedAds);
        mArchiveResultLauncher.launch(intent);
    }


    // Camera fragment status callbacks
    //

    @Override
    public void onFailedToInitializeAudioRecord() {
        // The analyzer callbacks below each check the fragment, because they can arrive during the
        // welcome flow or after onDestroy has cleared it.
        Toast.makeText(this, R.string.failed_to_start_measurement, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCurrentValueUpdated(double value) {
        if (mCameraFragment != null) {
            mCameraFragment.setCurrentLevel(value);
        }
    }

    @Override
    public void onDisplayValueUpdated(double value) {
        if (mCameraFragment != null) {
            mCameraFragment.setDisplayLevel(value);
        }
    }

    @Override
    public void onMaxValueUpdated(double value) {
        if (mCameraFragment != null) {
            mCameraFragment.setMax(value);
        }
    }

    @Override
    public void onMinValueUpdated(double value) {
        if (mCameraFragment != null) {
            mCameraFragment.setMin(value);
        }
    }

    @Override
    public void cameraStarted() {
        // When the camera comes up after a fragment rebuild, the running analyzer's min and max
        // are pushed again; without audio the controls stay disabled.
        if (mAudioPermissionGranted) {
            if (mAnalyzer.isMeasuring() && mAnalyzer.isMinMaxEnabled()) {
                mCameraFragment.setMinMaxEnabled();
                mCameraFragment.setMax(mAnalyzer.getMaxNoiseLevel());
                mCameraFragment.setMin(mAnalyzer.getMinNoiseLevel());
            }
        } else {
            mCameraFragment.setControlsEnabled(false);
        }
    }

    @Override
    public void cameraFragmentPlayPause() {
        // This toggle only stops: when not measuring, nothing happens here.
        if (mAnalyzer.isMeasuring()) {
            mAnalyzer.stop();
            mCameraFragment.measuringStatusChanged(false);

            // Create the measurement
            float leq = mAnalyzer.getLEq();
            float max = (float) mAnalyzer.getMaxNoiseLevel();
            float min = (float) mAnalyzer.getMinNoiseLevel();
            Date start = mAnalyzer.getMeasurementStartDate();
            Date end = new Date();
            // Stamped with the end time; the duration is end minus start, for example 10:00:00 to
            // 10:01:30 gives 90000 ms. The measurement has no media, portrait orientation, id -1
            // and the last fix.
            MeasurementData md = new MeasurementData(-1L, "New measurement",
                    NoiseAnalyzer.WeightingMode.A, end, leq, max, min,
                    end.getTime() - start.getTime(), Camera2Fragment.Orientation.PORTRAIT,
                    null, null, null, mLastLocation);

            // Open data view
            Intent intent = new Intent(MainActivity.this, DataActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("key_data", md);
            intent.putExtra("key_data_bundle", b);
            intent.putExtra("key_personalized_ads", mPersonalizedAds);
            intent.putExtra("key_display_mode", DataActivity.DisplayMode.NEW_DATA_ONLY);
            // The geocoded address travels separately from the Location inside MeasurementData.
            intent.putExtra("key_location_string", mLastLocationString);
            startActivity(intent);
        }
    }

    @Override
    public void cameraFragmentStartRecording() {
        // The temp file must exist before the analyzer gets its URI; if preparation fails the
        // fragment is told and no screen flag is set.
        createAudioTempFile();
        mAnalyzer.setTempFile(Uri.fromFile(mTempAudioFile));
        if (!mAnalyzer.prepareForRecording()) {
            mCameraFragment.recordingStartFailed();
        } else {
            SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (PreferencesUtil.getKeepScreenOnPreference(this, sp)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // The fragment's video recording starts before the analyzer's audio recording.
            mCameraFragment.startRecording();
            mAnalyzer.startRecording();
        }
    }

    @Override
    public void cameraFragmentStopRecording() {
        // The fragment returns the temp video file that clearCacheDir spares while it is current.
        File tempVideoFile = mCameraFragment.stopRecording();
        mAnalyzer.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Construct measurement data
        Camera2Fragment.Orientation orientation = mCameraFragment.getOrientation();
        float leq = mAnalyzer.getLEq();
        float max = (float) mAnalyzer.getMaxNoiseLevel();
        float min = (float) mAnalyzer.getMinNoiseLevel();
        Uri videoUri = Uri.fromFile(tempVideoFile);
        Uri audioUri = Uri.fromFile(mTempAudioFile);
        Date start = mAnalyzer.getRecordingDate();
        // Without a recording date, start falls back to now, so the duration comes out near 0 ms.
        if (start == null)
            start = new Date();
        // Unlike play/pause, the measurement is dated by the recording start and has no name.
        MeasurementData md = new MeasurementData(-1L, null,
                NoiseAnalyzer.WeightingMode.A, start, leq, max, min,
                new Date().getTime() - start.getTime(), orientation, null, null, null,
                mLastLocation);

        // Pass new measurement to data activity for saving
        Intent intent = new Intent(MainActivity.this, DataActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("key_data", md);
        intent.putExtra("key_data_bundle", b);
        intent.putExtra("key_temp_video_uri", videoUri);
        intent.putExtra("key_temp_audio_uri", audioUri);
        intent.putExtra("key_personalized_ads", mPersonalizedAds);
        // NEW mode sends both temp media URIs for DataActivity to save.
        intent.putExtra("key_display_mode", DataActivity.DisplayMode.NEW);
        startActivity(intent);

    }

    @Override
    public void cameraFragmentSettingsButtonPressed() {
        Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
        intent.putExtra("key_ads_initialized", mAdsInitialized);
        intent.putExtra("key_is_eea", mIsEea);
        intent.putExtra("key_personalized_ads", mPersonalizedAds);
        // The result is handled by mPreferencesResultLauncher, which reapplies analyzer and video
        // settings.
        mPreferencesResultLauncher.launch(intent);
    }

    @Override
    public void cameraFragmentReset() {
        // Besides clearing the analyzer values, a reset asks for a fresh location fix when
        // permitted.
        mAnalyzer.resetValues();
        if (mLocationPermissionGranted) {
            getLocation();
        }
    }

    @Override
    public void cameraFragmentArchive() {
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Each archive visit decreases the interstitial countdown before the archive opens.
        PreferencesUtil.decreaseArchiveInterstitialAdCountdown(this, sp);
        openArchive();
    }

    @Override
    public void cameraFragmentUpdateFreqChanged(NoiseAnalyzer.UpdateMode updateMode) {
        mAnalyzer.setUpdateMode(updateMode);
    }

    @Override
    public void cameraFragmentShowZoomUnlock() {
        // The unlock is persisted and applied to the fragment only when no rewarded-ad fragment is
        // attached; otherwise the call does nothing.
        if (getSupportFragmentManager().findFragmentByTag(REWARDED_AD_FRAGMENT_TAG) == null) {
            SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            PreferencesUtil.setZoomingUnlocked(this, sp);
            mCameraFragment.unlockZooming();

            setFullscreenUi();
        }
    }

    @Override
    public void cameraFragmentShowTorchUnlock() {
        // Same rule as the zoom unlock, applied to the torch.
        if (getSupportFragmentManager().findFragmentByTag(REWARDED_AD_FRAGMENT_TAG) == null) {
            SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            PreferencesUtil.setTorchUnlocked(this, sp);
            mCameraFragment.unlockTorch();

            setFullscreenUi();
        }
    }

    // First run setup callbacks
    //

    @Override
    public void welcomeFragmentStartCalibration() {
        // The calibration instructions open in PreferencesActivity, and the return goes to
        // mFirstCalibrationResultLauncher.
        Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
        intent.putExtra("key_show_calibration_instructions", true);
        intent.putExtra("key_ads_initialized", mAdsInitialized);
        intent.putExtra("key_is_eea", mIsEea);
        intent.putExtra("key_personalized_ads", mPersonalizedAds);
        mFirstCalibrationResultLauncher.launch(intent);
    }

    @Override
    public void welcomeFragmentSetupFinished() {
        setFullscreenUi();
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The same setup as the calibration result, but the camera fragment starts directly here,
        // and only with a camera grant.
        setupVideo(sp);
        setupAnalyzer(sp);
        setupLocationService();

        if (mVideoPermissionGranted) {
            startVideoMode(true);
        }
        mFirstRun = false;
        // Persisted so the next launch skips the welcome flow.
        PreferencesUtil.setFirstRunPreference(this, sp, false);

        setupBottomBanner(true);
        if (mLocationPermissionGranted) {
            getLocation();
        }
    }

    @Override
    public void onReleaseNotesDialogDismissed() {
        setFullscreenUi();
    }


    private void checkAdConsent(final boolean triggerPostResume) {
    }

    private void getAddress() {
    }

    /**
     * The first call creates the client; later calls restart it. Privacy consent is recorded
     * before the client is constructed.
     */
    private void getLocation() {

            // Privacy consent is recorded before any client exists, and a failed construction is
            // only printed.
            Log.e("===============","获取地理位置！！！！！！！！！！！！");
            AMapLocationClient.updatePrivacyShow(getApplicationContext(),true,true);
            AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);

            try {
                if (mLocationClient == null) mLocationClient = new AMapLocationClient(getApplicationContext());
            } catch (Exception e){
                e.printStackTrace();
            }
            // The listener and a fresh option object are set on every call, so the last options
            // win.
            mLocationClient.setLocationListener(mapLocationListener);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位场景，目前支持三种场景（签到、出行、运动，默认无场景）
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            if (null != mLocationClient) {
                mLocationClient.setLocationOption(mLocationOption);
                // Stopping before starting makes each call begin a new locating run with the
                // options just set.
                mLocationClient.stopLocation();
                mLocationClient.startLocation();
            }




    }

    //显示广告
    public void onClickShowBanner() {
        // Rendering is asynchronous; onRenderSuccess places the view into mExpressContainer.
        if (mTTAd != null) {
            mTTAd.render();
        } else {
            TToast.show(mContext, "请先加载广告..");
        }
    }
    /**
     * 加载Banner未知大小模板广告
     */
    private void loadExpressAd(String codeID,int width,int height) {
        // Clears any previous banner before requesting one ad at the given size.
        mExpressContainer.removeAllViews();

        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeID)
                .setAdCount(1)
                .setExpressViewAcceptedSize(width, height)
                .build();
        //step5:请求广告，调用Banner广告请求接口，加载到广告后，会回调loadbannerAd
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load error leaves the container empty.
                TToast.show(mContext, "load error : " + code + ", " + message);
                mExpressContainer.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty or null list is ignored, keeping the previous mTTAd.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                mTTAd = ads.get(0);
                // 30*1000 sets a 30000 ms slide interval.
                mTTAd.setSlideIntervalTime(30*1000);
                bindAdListener(mTTAd);
                // Marks the load time so the render callbacks can log elapsed milliseconds.
                startTime = System.currentTimeMillis();
                TToast.show(mContext, "load success!");
                // Rendering starts right after a successful load.
                onClickShowBanner();

            }
        });
    }

    private long startTime = 0;
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                TToast.show(mContext, "广告被点击");

            }

            @Override
            public void onAdShow(View view, int type) {
                TToast.show(mContext, "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - startTime));
                TToast.show(mContext, msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - startTime));
                //返回view的宽高 单位 dp
                TToast.show(mContext, "渲染成功");
                // The rendered view replaces whatever the container held.
                mExpressContainer.removeAllViews();
                mExpressContainer.addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // Only download-type ads get the download listener.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                TToast.show(mContext, "点击开始下载", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // The in-progress toast shows once per activity, since mHasShowDownloadActive is
                // never reset.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    TToast.show(mContext, "下载中，点击暂停", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                TToast.show(mContext, "下载暂停，点击继续", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                TToast.show(mContext, "下载失败，点击重新下载", Toast.LENGTH_LONG);
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                TToast.show(mContext, "安装完成，点击图片打开", Toast.LENGTH_LONG);
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                TToast.show(mContext, "点击安装", Toast.LENGTH_LONG);
            }
        });
    }

    private boolean mHasShowDownloadActive = false;

    /**
     * 设置广告的不喜欢, 注意：强烈建议设置该逻辑，如果不设置dislike处理逻辑，则模板广告中的 dislike区域不响应dislike事件。
     * @param ad
     * @param customStyle 是否自定义样式，true:样式自定义
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // The custom dialog needs non-empty filter words; without them the method returns with no
        // dislike handling bound.
        if (customStyle) {
            //使用自定义样式
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null
                    || dislikeInfo.getFilterWords().isEmpty()) {
                return;
            }
            final DislikeDialog dislikeDialog = new DislikeDialog(mContext, dislikeInfo);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //屏蔽广告
                    TToast.show(mContext, "点击 " + filterWord.getName());
                    //用户选择不喜欢原因后，移除广告展示
                    mExpressContainer.removeAllViews();
                }
            });
            dislikeDialog.setOnPersonalizationPromptClick(new DislikeDialog.OnPersonalizationPromptClick() {
                @Override
                public void onClick(PersonalizationPrompt personalizationPrompt) {
                    TToast.show(mContext, "点击了为什么看到此广告");
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback((Activity) mContext, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                TToast.show(mContext, "点击 " + value);
                //用户选择不喜欢原因后，移除广告展示
                mExpressContainer.removeAllViews();
                if (enforce) {
                    TToast.show(mContext, "模版Banner 穿山甲sdk强制将view关闭了");
                }
            }

            @Override
            public void onCancel() {
                TToast.show(mContext, "点击取消 ");
            }

            @Override
            public void onShow() {

            }
        });
    }
}
