/*
 * Shows the saved noise-measurement archive as a list and one entry as a details view, and turns a
 * new recording passed in by the launching intent into a saved archive entry. The mode (MODE_NEW,
 * MODE_SAVED or MODE_DISPLAY) and the data type come from the intent or the saved state, and they
 * decide which fragment goes into the container and what the drawer, menu and Back do. Saving
 * assigns the next ID, copies the temp media file to a public media folder when write permission
 * is held or to app storage otherwise, then appends the entry to mNoiseData and rewrites the whole
 * list through NoiseDataJson. Files of 40 MiB or more are copied on a HandlerThread behind a
 * progress overlay, and the result is posted back to the UI thread. Fragments report selection,
 * saving, renaming and deletion through the listener interfaces, and all of them share mNoiseData
 * and mDataIndex as the current entry.
 */
package com.pribezo.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the callback target for the list, details, delete-confirmation and rewarded-ad
 * fragments. It also overrides the drawer actions inherited from MenuActivity so that leaving an
 * unsaved recording asks for confirmation first.
 */
public class DataAccessActivity extends MenuActivity implements DataListFragment.OnLocationSelectedListener,
        DetailsFragment.OnDetailsFragmentInteractionListener, ConfirmDeleteFragment.OnConfirmDeleteListener,
        RewardedAdDialogFragment.RewardedAdListener {

    /**
     * These keys serve as intent extras and as saved-state keys. onCreate reads them from the
     * saved Bundle when one exists and from the intent otherwise, and onSaveInstanceState writes
     * them back under the same names.
     */
    public static final String KEY_DATA_TYPE = "KEY_DATA_TYPE";
    public static final String KEY_DATA_INDEX = "KEY_DATA_INDEX";
    public static final String KEY_DISPLAY_MODE = "KEY_DISPLAY_MODE";
    public static final String KEY_ADS_INITIALIZED = "KEY_ADS_INITIALIZED";
    public static final String KEY_PERSONALIZED_ADS = "KEY_PERSONALIZED_ADS";
    public static final String KEY_IS_EEA = "KEY_IS_EEA";
    public static final String KEY_AUTO_SAVE = "KEY_AUTO_SAVE";
    public static final String KEY_FROM_FULLSCREEN_VIDEO = "KEY_FROM_FULLSCREEN_VIDEO";

    /**
     * The data type picks the storage layout. Audio is saved as .m4a under the Music directory and
     * also carries a measurements file. Video is saved as .mp4 under the Movies directory.
     */
    public static final String DATA_TYPE_AUDIO = "data_type_audio";
    public static final String DATA_TYPE_VIDEO = "data_type_video";

    /**
     * MODE_NEW is an unsaved recording shown in details. MODE_SAVED is a recording that has just
     * been saved and is still shown in details. MODE_DISPLAY is browsing the archive, in the list
     * or in the details of a picked entry.
     */
    public static final String MODE_NEW = "mode_new";
    public static final String MODE_SAVED = "mode_saved";
    public static final String MODE_DISPLAY = "mode_display";

    /**
     * Fragments are added under these tags so that later code can find the current list or details
     * fragment with findFragmentByTag.
     */
    public static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT";
    public static final String DETAILS_FRAGMENT_TAG = "DETAILS_FRAGMENT";

    /**
     * TIME_PATTERN has no spaces or colons, so it is used inside saved file names.
     * TIME_PATTERN_AUTO_SAVE is only used to build a readable entry title during auto-save.
     */
    public static final String TIME_PATTERN = "yyyy-MM-dd_HH-mm-ss";
    public static final String TIME_PATTERN_AUTO_SAVE = "yyyy.MM.dd HH:mm:ss";

    /**
     * mNoiseData is the archive list loaded once in onCreate. Every save, rename and delete
     * changes it in memory and then rewrites it in full with NoiseDataJson.write. mNewData holds
     * the recording being saved and is only set in MODE_NEW.
     */
    private ArrayList<NoiseData> mNoiseData;
    private NoiseData mNewData;

    /**
     * Both URIs come from the intent in MODE_NEW only. The measurements URI is read for audio
     * recordings alone, so it stays null for video.
     */
    private Uri mTempFileUri;
    private Uri mMeasurementsTempFileUri;

    /**
     * These overlay views are made visible only during a background copy. They are faded out again
     * when that copy finishes or fails.
     */
    private View mSaveOverlay;
    private ProgressBar mSaveProgressBar;
    private TextView mSaveProgressLabel;

    private boolean mAdsInitialized;
    private AdView mBottomBanner;

    /**
     * mDataIndex is the position in mNoiseData of the entry shown in details. onLocationSelected
     * and savingFinished set it. onResume, showDetails, showShare, onTitleChange and
     * onConfirmDelete read it, so it has to be valid before any of them runs in a saved or
     * displayed mode.
     */
    private String mMode;
    private String mDataType;
    private int mDataIndex;

    /**
     * The permission flags are refreshed with checkSelfPermission right before use, and by
     * onRequestPermissionsResult. mWritePermission is what onSave uses to choose between the
     * public folder and app storage.
     */
    private boolean mReadPermission;
    private boolean mWritePermission;
    private boolean mFromFullscreenVideo;
    private boolean mPersonalizedAds;
    private boolean mIsEea;

    /**
     * mIsDetail is true while a details fragment is shown, and onDetailsFragmentAttached keeps it
     * current. The menu contents, the drawer actions and the Back handling all branch on it.
     */
    private boolean mIsDetail;
    private boolean mAudioModeUnlocked;
    private boolean mHideBannerAds;
    private boolean mAutoSave;

    /**
     * These request codes are matched in onRequestPermissionsResult to decide which deferred
     * action to schedule.
     */
    private static final int REQUEST_READ_PERMISSION = 111;
    private static final int REQUEST_WRITE_PERMISSION = 222;

    /**
     * Sizes at or above 40 MiB (41,943,040 bytes) are copied on a background thread. The progress
     * bar is updated after each further 5 MiB (5,242,880 bytes), so a 50 MiB file gets ten
     * updates.
     */
    private static final long BACKGROUND_COPY_LIMIT_BYTES = 40 * 1024 * 1024; // first number in Megabytes
    private static final long BACKGROUND_COPY_UPDATE_LIMIT_BYTES = 5 * 1024 * 1024;

    /**
     * A new copy thread is created for each background copy and is quit in
     * copyTempFileBackground's finally block. onSave sets mFileSizeBytes, which serves both as the
     * background threshold input and as the progress denominator. mTotalBytesWritten is written on
     * the copy thread and read by the progress runnable on the UI thread.
     */
    private HandlerThread mCopyHandlerThread;
    private long mFileSizeBytes;
    private long mTotalBytesWritten;

    /**
     * mShowDetails and mShowSave are set by permission results and consumed once in onPostResume,
     * so their fragment transactions run only after the activity has resumed. mIsPaused is false
     * only between onResume and onPause, and savingFinished checks it before it adds a fragment.
     */
    private boolean mShowDetails;
    private boolean mShowSave;
    private boolean mIsPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All flags are reset first. The branches below then overwrite them from the saved state
        // or the intent.
        mAdsInitialized = false;
        mAudioModeUnlocked = false;
        mAutoSave = false;
        mFileSizeBytes = 0;
        mHideBannerAds = false;
        mIsEea = true;
        mIsPaused = true;
        mPersonalizedAds = false;
        mReadPermission = false;
        mShowDetails = false;
        mShowSave = false;
        mTotalBytesWritten = 0;
        mWritePermission = false;

        // A recreated activity takes its mode from the saved state, so a mode changed at runtime,
        // such as MODE_SAVED after saving, survives rotation. The intent path gives no defaults
        // for type or mode, so the launching intent has to supply both, because they are
        // dereferenced below.
        if (savedInstanceState != null) {
            mFromFullscreenVideo = savedInstanceState.getBoolean(KEY_FROM_FULLSCREEN_VIDEO, false);
            mDataType = savedInstanceState.getString(KEY_DATA_TYPE, DATA_TYPE_AUDIO);
            mDataIndex = savedInstanceState.getInt(KEY_DATA_INDEX, 0);
            mMode = savedInstanceState.getString(KEY_DISPLAY_MODE, MODE_DISPLAY);
            mAdsInitialized = savedInstanceState.getBoolean(KEY_ADS_INITIALIZED, false);
            mPersonalizedAds = savedInstanceState.getBoolean(KEY_PERSONALIZED_ADS, false);
            mIsEea = savedInstanceState.getBoolean(KEY_IS_EEA, true);
            mAutoSave = savedInstanceState.getBoolean(KEY_AUTO_SAVE, false);
        } else {
            Intent intent = getIntent();
            mFromFullscreenVideo = intent.getBooleanExtra(KEY_FROM_FULLSCREEN_VIDEO, false);
            mDataType = intent.getStringExtra(KEY_DATA_TYPE);
            mMode = intent.getStringExtra(KEY_DISPLAY_MODE);
            mAdsInitialized = intent.getBooleanExtra(KEY_ADS_INITIALIZED, false);
            mPersonalizedAds = intent.getBooleanExtra(KEY_PERSONALIZED_ADS, false);
            mIsEea = intent.getBooleanExtra(KEY_IS_EEA, true);
            mAutoSave = intent.getBooleanExtra(KEY_AUTO_SAVE, false);
        }

        // The recording and its temp URIs are read from the intent even after recreation, because
        // onSaveInstanceState does not store them. The recording sits inside the "KEY_DATA_BUNDLE"
        // bundle extra.
        if (mMode.equals(MODE_NEW)) {
            Intent intent = getIntent();
            Bundle extras = intent.getBundleExtra("KEY_DATA_BUNDLE");
            mNewData = extras.getParcelable("KEY_SINGLE_DATA");
            if (mDataType.equals(DATA_TYPE_AUDIO)) {
                mMeasurementsTempFileUri = intent.getParcelableExtra("KEY_MEASUREMENTS_TEMP_FILE_URI");
            }
            mTempFileUri = intent.getParcelableExtra("KEY_TEMP_FILE_URI");
        }

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);

        // Reward state lives in "APP_PREFERENCES". The background-measurement counter defaults to
        // 1, and the drawer item is disabled once the stored value is 0 or below. For example, a
        // stored 0 locks the item, while a missing key gives 1 and leaves it enabled.
        SharedPreferences pref = getSharedPreferences("APP_PREFERENCES", 0);
        mAudioModeUnlocked = pref.getBoolean(getString(R.string.rewards_audio_mode), false);
        mHideBannerAds = pref.getBoolean(getString(R.string.rewards_banner_remove), false);
        int remainingMeasurements = pref.getInt(getString(R.string.rewards_background_measurement), 1);
        boolean backgroundMeasurementLocked = remainingMeasurements <= 0;

        setContentView(R.layout.activity_data_access);
        super.onCreateDrawer();
        setBackgroundMeasurementItemEnabled(!backgroundMeasurementLocked);

        mBottomBanner = findViewById(R.id.adView);
        // When banner removal has been earned, the ad view is hidden and never loaded. Otherwise
        // it loads only when the debug flag allows ads and the ads SDK was already initialised.
        if (mHideBannerAds)
            findViewById(R.id.adView).setVisibility(View.GONE);
        else {
            if (Main3Activity.DEBUG_SHOW_ADS && mAdsInitialized)
                loadBannerAd();
        }

        mSaveOverlay = findViewById(R.id.data_access_save_overlay);
        mSaveProgressBar = findViewById(R.id.data_access_save_progress_bar);
        mSaveProgressLabel = findViewById(R.id.data_access_save_label);

        // The archive drawer item is enabled only when the stored list is non-null and has at
        // least one entry.
        mNoiseData = NoiseDataJson.read(this);

        if (mNoiseData == null || mNoiseData.isEmpty())
            setArchiveEnabled(false);
        else
            setArchiveEnabled(true);

        // Fragments are added only on first creation. After recreation the fragment manager
        // restores whatever fragments were there.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState == null) {
                if (mMode.equals(MODE_NEW)) {
                    // During auto-save, the entry is titled from the recording date and saved at
                    // once, without a details view. The temp file's length goes through onSave to
                    // choose between a foreground and a background copy, and File.length gives 0
                    // for a missing file, which picks the foreground copy. The early return skips
                    // adding a fragment, because savingFinished adds the list afterwards.
                    if (mAutoSave) {
                        mWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED;
                        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN_AUTO_SAVE, Locale.getDefault());
                        String title = format.format(mNewData.getDate().getTime());
                        File f = new File(mTempFileUri.getPath());
                        long fileSize = f.length(); // will be copied in onSave()
                        onSave(title, fileSize);
                        return;
                    }

                    // A new recording that is not auto-saved opens in details in MODE_NEW. The
                    // measurements URI is passed only for audio, and the last argument is the slot
                    // that showDetails fills with mReadPermission.
                    mIsDetail = true;
                    getSupportActionBar().setTitle(R.string.actionbar_title_unsaved);

                    DetailsFragment detailsFragment;
                    if (mDataType.equals(DATA_TYPE_AUDIO)) {
                        detailsFragment = DetailsFragment.newInstance(mNewData, mMeasurementsTempFileUri,
                                MODE_NEW, mDataType, mTempFileUri, false);
                    } else {
                        detailsFragment = DetailsFragment.newInstance(mNewData, null,
                                MODE_NEW, mDataType, mTempFileUri, false);
                    }
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, detailsFragment, DETAILS_FRAGMENT_TAG)
                            .commit();
                } else if (mMode.equals(MODE_DISPLAY)) {
                    mIsDetail = false;
                    getSupportActionBar().setTitle(R.string.actionbar_title_archive);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, DataListFragment.newInstance(mNoiseData), LIST_FRAGMENT_TAG)
                            .commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved keys mirror the ones onCreate reads from a saved Bundle. mIsDetail, mNoiseData
        // and the recording itself are not stored here.
        outState.putBoolean(KEY_FROM_FULLSCREEN_VIDEO, mFromFullscreenVideo);
        outState.putString(KEY_DATA_TYPE, mDataType);
        outState.putInt(KEY_DATA_INDEX, mDataIndex);
        outState.putString(KEY_DISPLAY_MODE, mMode);
        outState.putBoolean(KEY_ADS_INITIALIZED, mAdsInitialized);
        outState.putBoolean(KEY_PERSONALIZED_ADS, mPersonalizedAds);
        outState.putBoolean(KEY_IS_EEA, mIsEea);
        outState.putBoolean(KEY_AUTO_SAVE, mAutoSave);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, and mIsPaused is set after it. That flag
        // tells a late savingFinished not to commit a fragment transaction while paused.
        if (mBottomBanner != null)
            mBottomBanner.pause();
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBottomBanner != null)
            mBottomBanner.resume();
        // The title follows the mode. An unsaved recording gets the unsaved title, the details of
        // a saved or displayed entry show that entry's title from mDataIndex, and the list shows
        // the archive title.
        if (mMode.equals(MODE_NEW))
            getSupportActionBar().setTitle(R.string.actionbar_title_unsaved);
        else if (mIsDetail && (mMode.equals(MODE_DISPLAY) || mMode.equals(MODE_SAVED)))
            getSupportActionBar().setTitle(mNoiseData.get(mDataIndex).getTitle());
        else if (mMode.equals(MODE_DISPLAY) && !mIsDetail)
            getSupportActionBar().setTitle(R.string.actionbar_title_archive);
        mIsPaused = false;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // In MODE_DISPLAY a list fragment is put back whenever none exists under its tag. This is
        // what shows the archive after an auto-save finished while the activity was paused.
        if (mMode.equals(MODE_DISPLAY)) {
            if (getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, DataListFragment.newInstance(mNoiseData), LIST_FRAGMENT_TAG)
                        .commit();
            }
        }
        // Each flag is cleared before its action runs, so a permission result triggers its dialog
        // or details view exactly once, after resume.
        if (mShowDetails) {
            mShowDetails = false;
            showDetails();
        }
        if (mShowSave) {
            mShowSave = false;
            showSave();
        }
    }

    @Override
    public void onBackPressed() {
        // An unsaved recording asks before leaving. Otherwise the caller gets the current ads
        // flags with RESULT_OK. When the activity was opened from fullscreen video, Back from the
        // list starts Camera2Activity again and finishes, while Back from details falls through to
        // the default handling, which pops the details fragment.
        if (mMode.equals(MODE_NEW)) {
            showUnsavedWarning(SaveWarningType.BACK);
        } else {
            if (!mFromFullscreenVideo) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
                returnIntent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
                setResult(RESULT_OK, returnIntent);
                super.onBackPressed();
            } else {
                if (mIsDetail) {
                    super.onBackPressed();
                } else {
                    Intent fullscreenVideoIntent = new Intent(DataAccessActivity.this, Camera2Activity.class);
                    startActivity(fullscreenVideoIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 456 is the one settingsItemClicked passes to startActivityForResult. Each
        // extra is applied only when present. The banner is reloaded only when the personalisation
        // choice actually changed, ads are initialised and the banner is not hidden.
        if (resultCode == RESULT_OK && requestCode == 456) {
            if (intent != null) {
                if (intent.hasExtra("com.pribezo.app.ads_initialized"))
                    mAdsInitialized = intent.getBooleanExtra("com.pribezo.app.ads_initialized", mAdsInitialized);
                if (intent.hasExtra("com.pribezo.app.personalized_ads")) {
                    boolean personalizedAds = intent.getBooleanExtra("com.pribezo.app.personalized_ads", false);
                    if (personalizedAds != mPersonalizedAds) {
                        mPersonalizedAds = personalizedAds;
                        // update banner ads that we already have (if any)
                        if (mAdsInitialized && !mHideBannerAds)
                            loadBannerAd();
                    }
                }
            }
        }
    }

    @Override
    public void startVideoItemClicked(boolean fromFullscreenVideo) {
        // The fromFullscreenVideo argument is ignored, and mAdsInitialized is passed instead. The
        // warning appears only while an unsaved recording is shown.
        closeNavDrawer();
        if (mIsDetail && mMode.equals(MODE_NEW))
            showUnsavedWarning(SaveWarningType.START_VIDEO);
        else
            super.startVideoItemClicked(mAdsInitialized);
    }

    @Override
    public void startAudioItemClicked(boolean fromFullscreenVideo) {
        closeNavDrawer();
        // While audio mode is locked, the superclass is called directly and no unsaved warning is
        // shown. After unlocking, an unsaved recording triggers the warning first.
        if (!mAudioModeUnlocked)
            super.startAudioItemClicked(mAdsInitialized);
        else if (mIsDetail && mMode.equals(MODE_NEW))
            showUnsavedWarning(SaveWarningType.START_AUDIO);
        else
            super.startAudioItemClicked(mAdsInitialized);
    }

    @Override
    public void startFullscreenVideoItemClicked() {
        closeNavDrawer();
        // Nothing happens without camera permission. With it, an unsaved recording gets the
        // warning, and otherwise Camera2Activity starts 400 ms after the drawer was told to close.
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target on to it before this
        // activity finishes.
        int permission = ContextCompat.checkSelfPermission(DataAccessActivity.this, Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (mIsDetail && mMode.equals(MODE_NEW))
                showUnsavedWarning(SaveWarningType.START_FULLSCREEN_VIDEO);
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DataAccessActivity.this, Camera2Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
                        intent.putExtra(KEY_IS_EEA, mIsEea);
                        DataAccessActivity.this.startActivity(intent);
                        finish();
                    }
                }, 400L);
            }
        }
    }

    @Override
    public void archiveItemClicked() {
        closeNavDrawer();
        // Choosing the archive from the list view does nothing. In details, an unsaved recording
        // asks first. A just-saved one is replaced by the list with slide animations and switches
        // to MODE_DISPLAY. A displayed entry goes back through onBackPressed, which pops details
        // off the back stack.
        if (!mIsDetail)
            return;
        if (mMode.equals(MODE_NEW))
            showUnsavedWarning(SaveWarningType.ARCHIVE);
        else if (mMode.equals(MODE_SAVED)) {
            mIsDetail = false;
            mMode = MODE_DISPLAY;
            DataListFragment listFragment = DataListFragment.newInstance(mNoiseData);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.fragment_container, listFragment, LIST_FRAGMENT_TAG);
            transaction.commit();
        } else {
            mIsDetail = false;
            onBackPressed();
        }
    }

    @Override
    public void unlockBackgroundMeasurementItemClicked() {
        closeNavDrawer();
        // The rewarded-ad dialog opens 400 ms after the drawer is closed. Its result comes back
        // through onRewardReceived with the background-measurement reward id.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RewardedAdDialogFragment dialog = RewardedAdDialogFragment.newInstance(mAdsInitialized,
                        R.string.rewards_background_measurement, mPersonalizedAds);
                dialog.show(getSupportFragmentManager(), "rewarded_ad_fragment");
            }
        }, 400L);
    }

    @Override
    public void onTitleClicked() {
        DetailsFragment detailsFragment =
                (DetailsFragment)getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);
        // Without a details fragment there is nothing to title. An unsaved recording opens the
        // save dialog, after first requesting write permission when it is missing, and that
        // request's result sets mShowSave so the dialog opens in onPostResume whether the
        // permission was granted or not. A saved entry is renamed through the details fragment's
        // title entry instead.
        if (detailsFragment == null)
            return;
        if (mMode.equals(MODE_NEW)) {
            mWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (mWritePermission)
                showSave();
            else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                else
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            }
        } else
            detailsFragment.showTitleEntryFragment();
    }

    @Override
    public void onLocationSelected(int index, NoiseData data) {
        // find where the selected data item lies in the full collection we have
        for (int i = 0; i < mNoiseData.size(); i++) {
            // The list's index argument is not used. The entry is located in the full list by
            // matching both ID and average. If nothing matches, mDataIndex keeps its previous
            // value.
            if (data.getID() == mNoiseData.get(i).getID() &&
                    data.getAverage() == mNoiseData.get(i).getAverage()) {
                mDataIndex = i;
                break;
            }
        }

        // If we are viewing an internal resource, we don't need to check for
        // file-read permission.
        if ((data.getVideoFilename() != null && data.getVideoFilename().startsWith("a")) ||
                (data.getAudioFilename() != null && data.getAudioFilename().startsWith("a"))) {
            // File names starting with "a" live in app storage (see saveToAppFolder), so no read
            // permission is needed. Any other file needs READ_EXTERNAL_STORAGE, and a missing
            // grant is requested first, with details opened later from onPostResume.
            showDetails();
        } else {
            mReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (mReadPermission)
                showDetails();
            else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_PERMISSION) {
            // Only permission that we know is read-permission. Re-load fragment.
            mReadPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mShowDetails = true;
        } else if (requestCode == REQUEST_WRITE_PERMISSION) {
            mWritePermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mShowSave = true;
        }
    }

    private void loadBannerAd() {
        AdRequest adRequest;
        // When personalised ads are off, the request carries an extras bundle for the AdMob
        // adapter. Otherwise a plain request is built.
        if (!mPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else
            adRequest = new AdRequest.Builder().build();

        mBottomBanner.loadAd(adRequest);
    }

    /**
     * Each warning type gets its own positive-button action, and every action leaves the unsaved
     * details view without saving. The negative button only dismisses the dialog.
     */
    private void showUnsavedWarning(SaveWarningType type) {

        Typeface titleFont = ResourcesCompat.getFont(this, R.font.title_font);
        Typeface bodyFont = ResourcesCompat.getFont(this, R.font.body_font);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discard_title);
        builder.setMessage(R.string.discard_message);
        if (type == SaveWarningType.BACK) {
            builder.setPositiveButton(R.string.discard_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This mirrors onBackPressed for the non-unsaved case.
                    // DataAccessActivity.super.onBackPressed bypasses this class's override so
                    // that the warning does not appear again.
                    if (mFromFullscreenVideo) {
                        Intent fullscreenVideoIntent = new Intent(DataAccessActivity.this, Camera2Activity.class);
                        fullscreenVideoIntent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
                        fullscreenVideoIntent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
                        DataAccessActivity.this.startActivity(fullscreenVideoIntent);
                        finish();
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
                        returnIntent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
                        setResult(RESULT_OK, returnIntent);
                        DataAccessActivity.super.onBackPressed();
                    }
                }
            });
        } else if (type == SaveWarningType.ARCHIVE) {
            builder.setPositiveButton(R.string.discard_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // This switches straight to the list in MODE_DISPLAY, without the slide
                    // animations used after a save.
                    mIsDetail = false;
                    mMode = MODE_DISPLAY;
                    DataListFragment fragment = DataListFragment.newInstance(mNoiseData);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment, LIST_FRAGMENT_TAG);
                    transaction.commit();
                }
            });
        } else if (type == SaveWarningType.START_VIDEO) {
            builder.setPositiveButton(R.string.discard_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Calling the superclass skips this class's override, which would otherwise
                    // show the same warning again. The audio button below works the same way.
                    DataAccessActivity.super.startVideoItemClicked(mAdsInitialized);
                }
            });
        } else if (type == SaveWarningType.START_AUDIO) {
            builder.setPositiveButton(R.string.discard_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DataAccessActivity.super.startAudioItemClicked(mAdsInitialized);
                }
            });
        } else if (type == SaveWarningType.START_FULLSCREEN_VIDEO) {
            builder.setPositiveButton(R.string.discard_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // No camera check is made here, because startFullscreenVideoItemClicked
                    // checked the permission before showing this warning.
                    Intent intent = new Intent(DataAccessActivity.this, Camera2Activity.class);
                    intent.putExtra(KEY_ADS_INITIALIZED, mAdsInitialized);
                    intent.putExtra(KEY_PERSONALIZED_ADS, mPersonalizedAds);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    DataAccessActivity.this.startActivity(intent);
                    finish();
                }
            });
        }
        builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setIcon(R.drawable.warning_icon_tinted);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The message and title views are looked up after show(), once the dialog has built them.
        // getWindow can return null, so the font changes are skipped in that case.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            TextView messageView = dialogWindow.findViewById(android.R.id.message);
            messageView.setLineSpacing(0, 1.2f);

            messageView.setTypeface(bodyFont);
            TextView titleView = dialogWindow.findViewById(R.id.alertTitle);
            titleView.setTypeface(titleFont);
        }
    }

    /**
     * The picked entry is shown in MODE_DISPLAY, and mDataType is taken from the entry rather than
     * the intent. The details fragment replaces the current one and is added to the back stack, so
     * Back returns to the list.
     */
    private void showDetails() {
        NoiseData data = mNoiseData.get(mDataIndex);
        mMode = MODE_DISPLAY;
        mDataType = data.getDataType();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(data.getTitle());

        DetailsFragment detailsFragment = DetailsFragment.newInstance(data, null, MODE_DISPLAY, data.getDataType(),
                null, mReadPermission);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.fragment_container, detailsFragment, DETAILS_FRAGMENT_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSave(String title, long sizeBytes) {
        // The new ID is one more than the highest existing ID, so an empty archive starts at 0,
        // and IDs 3, 7 and 5 give 8. The ID is set before copying, because saveMeasurements names
        // its file after it. mFileSizeBytes must be set here before the save methods compare it
        // with the background threshold.
        mNewData.setTitle(title);
        mFileSizeBytes = sizeBytes;

        // get highest ID of existing data
        long maxID = -1;
        for (int i = 0; i < mNoiseData.size(); i++) {
            NoiseData data = mNoiseData.get(i);
            if (data.getID() > maxID)
                maxID = data.getID();
        }
        mNewData.setID(maxID + 1);

        if (mWritePermission)
            saveToPublicFolder();
        else
            saveToAppFolder();
    }

    /**
     * This runs on the UI thread, called directly by copyTempFile or posted by
     * copyTempFileBackground, after the media file is fully written.
     */
    private void savingFinished(File destination) {
        DetailsFragment detailsFragment =
                (DetailsFragment)getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);

        // For audio, the measurements temp file is copied too. If that copy fails, the entry is
        // still saved, just without a measurements file name. The details fragment, if present, is
        // pointed at the saved paths.
        if (mDataType.equals(DATA_TYPE_AUDIO) && destination != null) {
            mNewData.setAudioFilename(destination.getName());
            File measurementsDestination = saveMeasurements();
            if (measurementsDestination != null)
                mNewData.setMeasurementsFilename(measurementsDestination.getName());

            if (detailsFragment != null) {
                detailsFragment.setAudioPath(destination.getAbsolutePath(), destination.getName(),
                        mWritePermission);
                if (measurementsDestination != null)
                    detailsFragment.setMeasurementsPath(measurementsDestination.getName());
            }
        } else if (mDataType.equals(DATA_TYPE_VIDEO) && destination != null) {
            mNewData.setVideoFilename(destination.getName());
            if (detailsFragment != null)
                detailsFragment.setVideoPath(destination.getAbsolutePath(), destination.getName(),
                        mWritePermission);
        }

        // The entry is appended, becomes the current index, and the whole list is rewritten to
        // disk. A failed write only shows a toast, and the in-memory list keeps the entry.
        mNoiseData.add(mNewData);
        mDataIndex = mNoiseData.size() - 1;
        if (!NoiseDataJson.write(this, mNoiseData))
            Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();

        // The menu is rebuilt so the save item disappears now that the mode is no longer MODE_NEW.
        mMode = MODE_SAVED;
        supportInvalidateOptionsMenu();

        // A manual save stays in details under the new title. An auto-save switches to the list.
        // When paused, no transaction is committed, and onPostResume adds the list later because
        // the mode is now MODE_DISPLAY.
        if (!mAutoSave)
            getSupportActionBar().setTitle(mNewData.getTitle());
        else {
            mIsDetail = false;
            mMode = MODE_DISPLAY;
            mAutoSave = false;
            getSupportActionBar().setTitle(R.string.actionbar_title_archive);

            if (!mIsPaused) {
                DataListFragment listFragment = DataListFragment.newInstance(mNoiseData);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, listFragment, LIST_FRAGMENT_TAG)
                        .commit();
            }
        }

        setArchiveEnabled(true);

        Toast.makeText(this, R.string.message_file_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTitleChange(String newTitle) {
        // The entry at mDataIndex is renamed in place and the full list is persisted. A write
        // failure only shows a toast, and the in-memory title is changed either way.
        NoiseData data = mNoiseData.get(mDataIndex);
        data.setTitle(newTitle);
        mNoiseData.set(mDataIndex, data);
        if (!NoiseDataJson.write(this, mNoiseData))
            Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();

        getSupportActionBar().setTitle(data.getTitle());

        Toast.makeText(this, R.string.message_title_changed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetailsFragmentAttached(boolean show) {
        // The details fragment reports whether it is shown. When it is hidden, the archive title
        // comes back, and the menu is rebuilt so its items match the new view.
        mIsDetail = show;
        if (!show) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(R.string.actionbar_title_archive);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFullscreenPressed(String videoPath) {
        // The path is passed to VideoPlayerActivity under the "video_path" extra.
        Intent videoIntent = new Intent(DataAccessActivity.this, VideoPlayerActivity.class);
        videoIntent.putExtra("video_path", videoPath);
        startActivity(videoIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This relies on item positions in R.menu.toolbar. Index 1 is hidden in the list view, and
        // index 0 is made visible only for an unsaved recording shown in details.
        getMenuInflater().inflate(R.menu.toolbar, menu);

        // Hide detail-only menu items when viewing the list.
        if (!mIsDetail)
            menu.getItem(1).setVisible(false);

        // Only show the save menu item when we're looking at a new recording that hasn't been saved.
        if (mIsDetail && mMode.equals(MODE_NEW))
            menu.getItem(0).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the click. The save item follows the same
        // permission flow as onTitleClicked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                showDelete();
                return true;
            case R.id.menu_item_save:
                mWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                if (mWritePermission)
                    showSave();
                else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                    else
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The save dialog is targeted at the details fragment, so the entered title goes to that
     * fragment. When no details fragment exists, the target is null.
     */
    private void showSave() {
        SaveEntryFragment saveFragment = SaveEntryFragment.newInstance(null, false);
        DetailsFragment detailsFragment = (DetailsFragment)getSupportFragmentManager().findFragmentByTag(DETAILS_FRAGMENT_TAG);
        saveFragment.setTargetFragment(detailsFragment, 300);
        saveFragment.show(getSupportFragmentManager(), "fragment_save_entry");
    }

    /**
     * This builds a content URI through the app's FileProvider authority for the current media
     * file. In MODE_NEW that is the temp file. For a stored entry it is the app-storage copy when
     * the name starts with "a", or the public folder copy when read permission is held and storage
     * is mounted. A missing file shows a toast and nothing is shared.
     */
    private void showShare() {
        mReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri shareUri = null;

        if (mDataType.equals(DATA_TYPE_VIDEO)) {
            File videoFile = null;
            if (mMode.equals(MODE_NEW))
                videoFile = new File(mTempFileUri.getPath());
            else if (mMode.equals(MODE_DISPLAY) || mMode.equals(MODE_SAVED)) {
                NoiseData data = mNoiseData.get(mDataIndex);

                if (data.getVideoFilename().startsWith("a"))
                    videoFile = new File(getFilesDir().getAbsolutePath() + File.separator +
                            "video" + File.separator + data.getVideoFilename());
                else if (mReadPermission) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                        videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                                File.separator + "PribeZo" + File.separator + data.getVideoFilename());
                }
            }
            if (videoFile == null || !videoFile.exists()) {
                Toast.makeText(this, "Video sharing failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            String authority = "com.pribezo.app.fileprovider";
            shareUri = FileProvider.getUriForFile(this, authority, videoFile);
            shareIntent.setType("video/mp4");
        } else if (mDataType.equals(DATA_TYPE_AUDIO)) {
            File audioFile = null;
            if (mMode.equals(MODE_NEW))
                audioFile = new File(mTempFileUri.getPath());
            else if (mMode.equals(MODE_DISPLAY) || mMode.equals(MODE_SAVED)) {
                NoiseData data = mNoiseData.get(mDataIndex);

                if (data.getAudioFilename().startsWith("a"))
                    audioFile = new File(getFilesDir().getAbsolutePath() + File.separator +
                            "audio" + File.separator + data.getAudioFilename());
                else if (mReadPermission) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                        audioFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                                File.separator + "PribeZo" + File.separator + data.getAudioFilename());
                }
            }
            if (audioFile == null || !audioFile.exists()) {
                Toast.makeText(this, "Audio sharing failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            String authority = "com.pribezo.app.fileprovider";
            shareUri = FileProvider.getUriForFile(this, authority, audioFile);
            shareIntent.setType("audio/mp4a-latm");
        }
        // The read-URI grant lets the receiving app open the FileProvider URI without holding
        // storage permission itself.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(shareIntent, "Share to:"));
    }

    @Override
    public void openInfoDialog(int infoType, int infoLevel) {
        // infoType 0 to 3 picks the topic (annoyance, cognitive, health or hearing), and infoLevel
        // 1 to 4 picks the level text. The dialog shows the level text followed by the topic
        // description, both parsed as HTML. API 24 and above use the two-argument fromHtml with
        // legacy mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        ScrollView layout = (ScrollView)inflater.inflate(R.layout.dialog_effect_info, null);
        TextView infoText = layout.findViewById(R.id.info_text);
        String levelText = null;
        if (infoType == 0) { // annoyance
            if (infoLevel == 1) {
                levelText = getString(R.string.annoyance_level_none);
            } else if (infoLevel == 2) {
                levelText = getString(R.string.annoyance_level_low);
            } else if (infoLevel == 3) {
                levelText = getString(R.string.annoyance_level_medium);
            } else if (infoLevel == 4) {
                levelText = getString(R.string.annoyance_level_high);
            }
            Spanned descriptionText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText = Html.fromHtml(getString(R.string.annoyance_description),
                        Html.FROM_HTML_MODE_LEGACY);
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText, Html.FROM_HTML_MODE_LEGACY),
                        descriptionText));
            } else {
                descriptionText = Html.fromHtml(getString(R.string.annoyance_description));
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText), descriptionText));
            }
        } else if (infoType == 1) { // cognitive
            if (infoLevel == 1) {
                levelText = getString(R.string.cognitive_level_none);
            } else if (infoLevel == 2) {
                levelText = getString(R.string.cognitive_level_low);
            } else if (infoLevel == 3) {
                levelText = getString(R.string.cognitive_level_medium);
            } else if (infoLevel == 4) {
                levelText = getString(R.string.cognitive_level_high);
            }
            Spanned descriptionText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText = Html.fromHtml(getString(R.string.cognitive_description),
                        Html.FROM_HTML_MODE_LEGACY);
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText, Html.FROM_HTML_MODE_LEGACY),
                        descriptionText));
            } else {
                descriptionText = Html.fromHtml(getString(R.string.cognitive_description));
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText), descriptionText));
            }
        } else if (infoType == 2) { // health
            if (infoLevel == 1) {
                levelText = getString(R.string.health_level_none);
            } else if (infoLevel == 2) {
                levelText = getString(R.string.health_level_low);
            } else if (infoLevel == 3) {
                levelText = getString(R.string.health_level_medium);
            } else if (infoLevel == 4) {
                levelText = getString(R.string.health_level_high);
            }
            Spanned descriptionText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText = Html.fromHtml(getString(R.string.health_description),
                        Html.FROM_HTML_MODE_LEGACY);
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText, Html.FROM_HTML_MODE_LEGACY),
                        descriptionText));
            } else {
                descriptionText = Html.fromHtml(getString(R.string.health_description));
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText), descriptionText));
            }
        } else if (infoType == 3) { // hearing
            if (infoLevel == 1) {
                levelText = getString(R.string.hearing_level_none);
            } else if (infoLevel == 2) {
                levelText = getString(R.string.hearing_level_low);
            } else if (infoLevel == 3) {
                levelText = getString(R.string.hearing_level_medium);
            } else if (infoLevel == 4) {
                levelText = getString(R.string.hearing_level_high);
            }
            Spanned descriptionText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText = Html.fromHtml(getString(R.string.hearing_description),
                        Html.FROM_HTML_MODE_LEGACY);
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText, Html.FROM_HTML_MODE_LEGACY),
                        descriptionText));
            } else {
                descriptionText = Html.fromHtml(getString(R.string.hearing_description));
                infoText.setText(TextUtils.concat(Html.fromHtml(levelText), descriptionText));
            }
        }
        builder.setView(layout);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * In details, only the current entry is offered for deletion, and the fragment is told whether
     * it is audio. In the list, the fragment is created for deleting everything.
     */
    private void showDelete() {
        ConfirmDeleteFragment deleteFragment = mIsDetail ?
                ConfirmDeleteFragment.newInstance(false, mDataType.equals(DATA_TYPE_AUDIO)) :
                ConfirmDeleteFragment.newInstance(true, false);
        deleteFragment.show(getSupportFragmentManager(), "DeleteConfirmationFragment");
    }

    // deleteFiles[0] tells whether the media file is deleted along with the list entry
    @Override
    public void onConfirmDelete(boolean[] deleteFiles) {
        File file;
        // The media path is resolved the same way as in showShare. Public files need
        // MEDIA_MOUNTED, and read-only storage doesn't count. When storage is unavailable the path
        // stays empty, exists() is false and nothing is deleted. A successful delete is rescanned
        // so the media store drops the file.
        NoiseData data = mNoiseData.get(mDataIndex);
        if (data.getAudioFilename() != null && deleteFiles[0]) {
            String path = "";
            if (data.getAudioFilename().startsWith("a"))
                path = getFilesDir().getAbsolutePath() + File.separator +
                    "audio" + File.separator + data.getAudioFilename();
            else {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state))
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                        File.separator + "PribeZo" + File.separator + data.getAudioFilename();
            }
            file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted)
                    MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
                else
                    Log.i("PribeZo", "delete failed: " + path);
            }
        } else if (data.getVideoFilename() != null && deleteFiles[0]) {
            String path = "";
            if (data.getVideoFilename().startsWith("a"))
                path = getFilesDir().getAbsolutePath() + File.separator +
                        "video" + File.separator + data.getVideoFilename();
            else {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state))
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                            File.separator + "PribeZo" + File.separator + data.getVideoFilename();
            }
            file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted)
                    MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
                else
                    Log.i("PribeZo", "delete failed: " + path);
            }
        }
        // The entry is removed from the list whether or not its media file could be deleted.
        mNoiseData.remove(mDataIndex);
        if (!NoiseDataJson.write(this, mNoiseData))
            Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();

        Toast.makeText(this, R.string.measurement_delete_success, Toast.LENGTH_SHORT).show();

        // With nothing to pop, for example when details was the first fragment after saving a new
        // recording, or when the archive is now empty, the activity finishes. Otherwise it pops
        // back to the list.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 || mNoiseData.isEmpty())
            finish();
        else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onConfirmDeleteAll(boolean[] deleteFiles) {
        // The list is re-read from disk rather than taken from mNoiseData. deleteFiles[0] selects
        // audio files and deleteFiles[1] selects video files. allSucceeded turns false on any
        // failed media delete, and only successful paths are collected for the media scan.
        ArrayList<NoiseData> noiseData = NoiseDataJson.read(this);
        boolean allSucceeded = true;
        ArrayList<String> deletedPaths = new ArrayList<>();

        if (noiseData != null && noiseData.size() > 0) {
            for (NoiseData data : noiseData) {
                String path;
                if (deleteFiles[0] && data.getAudioFilename() != null) {
                    path = "";
                    if (data.getAudioFilename().startsWith("a"))
                        path = getFilesDir().getAbsolutePath() + File.separator +
                            "audio" + File.separator + data.getAudioFilename();
                    else {
                        String state = Environment.getExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(state))
                            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                                File.separator + "PribeZo" + File.separator + data.getAudioFilename();
                    }
                    File file = new File(path);
                    boolean deleted = file.delete();
                    if (!deleted)
                        allSucceeded = false;
                    else
                        deletedPaths.add(path);
                }
                if (deleteFiles[1] && data.getVideoFilename() != null) {
                    path = "";
                    if (data.getVideoFilename().startsWith("a"))
                        path = getFilesDir().getAbsolutePath() + File.separator +
                            "video" + File.separator + data.getVideoFilename();
                    else {
                        String state = Environment.getExternalStorageState();
                        if (Environment.MEDIA_MOUNTED.equals(state))
                            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                                File.separator + "PribeZo" + File.separator + data.getVideoFilename();
                    }
                    File file = new File(path);
                    boolean deleted = file.delete();
                    if (!deleted)
                        allSucceeded = false;
                    else
                        deletedPaths.add(path);
                }
                // Measurements files sit directly in the app's files directory, so
                // Context.deleteFile removes them by name. Failures here are only logged and do
                // not affect allSucceeded.
                String measurementsFile = data.getMeasurementsFilename();
                if (measurementsFile != null) {
                    boolean deleted = deleteFile(measurementsFile);
                    if (!deleted)
                        Log.i("PribeZo", "delete fail: " + measurementsFile);
                    else
                        Log.i("PribeZo", "deleted: " + measurementsFile);
                }
            }

            // Deleting the JSON file itself empties the archive for the next read.
            if (!deleteFile("measurements.json"))
                Toast.makeText(this, R.string.all_measurements_delete_fail, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.all_measurements_delete_success, Toast.LENGTH_SHORT).show();

            if (allSucceeded)
                Toast.makeText(this, R.string.files_delete_success, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.files_delete_fail, Toast.LENGTH_SHORT).show();
        }
        // All deleted public paths are rescanned in one call, and an empty array is passed when
        // nothing was deleted.
        MediaScannerConnection.scanFile(this, deletedPaths.toArray(new String[0]), null, null);

        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            finish();
        else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy so the ad view releases its resources
        // while the activity is still intact.
        if (mBottomBanner != null)
            mBottomBanner.destroy();

        super.onDestroy();
    }

    @Override
    public void settingsItemClicked() {
        closeNavDrawer();
        // PreferencesActivity starts 400 ms after the drawer closes. Its result comes back to
        // onActivityResult under request code 456, carrying possibly changed ads flags.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DataAccessActivity.this, PreferencesActivity.class);
                intent.putExtra("com.pribezo.app.show_ad_button", mIsEea);
                intent.putExtra("com.pribezo.app.was_measuring", false);
                intent.putExtra("com.pribezo.app.ads_initialized", mAdsInitialized);
                intent.putExtra("com.pribezo.app.personalized_ads", mPersonalizedAds);
                startActivityForResult(intent, 456);
            }
        }, 400L);
    }

    @Override
    public void onRewardReceived(int rewardNameId, RewardItem rewardItem, boolean initializedAds) {
        // The audio reward stores its unlock flag and then repeats the audio action, which now
        // passes the lock check and warns first if a recording is unsaved. The background reward
        // decrements the stored counter, which defaults to 1. For example, a stored 1 becomes 0,
        // which disables the item and records the unlocked flag, while a stored 3 becomes 2 and
        // stays enabled.
        mAdsInitialized = initializedAds;
        switch (rewardNameId) {
            case R.string.rewards_audio_mode:
                SharedPreferences prefs = getSharedPreferences("APP_PREFERENCES", 0);
                prefs.edit().putBoolean(getString(R.string.rewards_audio_mode), true).apply();
                mAudioModeUnlocked = true;
                startAudioItemClicked(mAdsInitialized);
                break;
            case R.string.rewards_background_measurement:
                prefs = getSharedPreferences("APP_PREFERENCES", 0);
                int numberLeft = prefs.getInt(getString(R.string.rewards_background_measurement), 1) - 1;
                if (numberLeft <= 0) {
                    setBackgroundMeasurementItemEnabled(false);
                    prefs.edit().putBoolean(getString(R.string.rewards_background_measurement_unlocked), true).apply();
                }
                prefs.edit().putInt(getString(R.string.rewards_background_measurement), numberLeft).apply();
                break;
            default:
                Log.e("PribeZo", "Unknown reward: " + rewardNameId);
                break;
        }
    }

    /**
     * This falls back to app storage when external storage is not mounted read-write, when the
     * folder cannot be created, or when the type is neither audio nor video. mkdir creates only
     * the last folder level, so the Music or Movies directory must already exist.
     */
    private void saveToPublicFolder() {
        // check availability
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            saveToAppFolder();
            return;
        }

        File publicFolder = null;
        if (mDataType.equals(DATA_TYPE_AUDIO))
            publicFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC) + File.separator + "PribeZo");
        else if (mDataType.equals(DATA_TYPE_VIDEO))
            publicFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES) + File.separator + "PribeZo");
        if (publicFolder != null && !publicFolder.exists()) {
            if (!publicFolder.mkdir()) {
                Log.e("PribeZo", "Error creating public folder: " + publicFolder.getAbsolutePath());
                saveToAppFolder();
                return;
            }
        }

        if (publicFolder == null) {
            saveToAppFolder();
            return;
        }

        // The file name is a fixed prefix, the recording time in TIME_PATTERN, and the extension
        // for its type. Two recordings with the same second would get the same name.
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
        String timeStamp = format.format(mNewData.getDate().getTime());
        File destination;
        if (mDataType.equals(DATA_TYPE_AUDIO))
            destination = new File(publicFolder.getAbsolutePath() + File.separator + "PribeZo_" + timeStamp + ".m4a");
        else if (mDataType.equals(DATA_TYPE_VIDEO))
            destination = new File(publicFolder.getAbsolutePath() + File.separator + "PribeZo_" + timeStamp + ".mp4");
        else // else unknown type - this should not happen at this point
            return;

        // A 50 MiB file is copied on the new thread behind the progress overlay. A 10 MiB file is
        // copied on the calling thread, so onSave returns only after savingFinished has run. In
        // both cases the media scan runs only when the copy did not throw.
        if (mFileSizeBytes >= BACKGROUND_COPY_LIMIT_BYTES) {
            mCopyHandlerThread = new HandlerThread("com.pribezo.app.FileCopyHandlerThread");
            mCopyHandlerThread.start();
            final File targetFile = destination;
            new Handler(mCopyHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean copied = false;
                    try {
                        copyTempFileBackground(mTempFileUri, targetFile);
                        copied = true;
                    } catch (IOException e) {
                        // fileCopyFailed touches views, so a background failure is posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("PribeZo", e.getMessage());
                                fileCopyFailed();
                            }
                        });
                    }
                    if (copied)
                        MediaScannerConnection.scanFile(DataAccessActivity.this,
                                new String[]{ targetFile.getAbsolutePath() }, null, null);
                }
            });
        } else {
            boolean copied = false;
            try {
                copyTempFile(mTempFileUri, destination, true);
                copied = true;
            } catch (IOException e) {
                Log.e("PribeZo", e.getMessage());
                fileCopyFailed();
            }
            if (copied)
                MediaScannerConnection.scanFile(this, new String[] { destination.getAbsolutePath() }, null, null);
        }
    }

    /**
     * This matches saveToPublicFolder's foreground and background split, but writes into "audio"
     * or "video" subfolders of the app's files directory, and no media scan follows. A folder that
     * cannot be created ends the save with the failure toast.
     */
    private void saveToAppFolder() {
        File destination;
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
        String timeStamp = format.format(mNewData.getDate().getTime());
        if (mDataType.equals(DATA_TYPE_AUDIO)) {
            File audioFolder = new File(getFilesDir().getAbsolutePath() + File.separator + "audio");
            if (!audioFolder.exists() && !audioFolder.mkdir()) {
                fileCopyFailed();
                return;
            }
            // Files copied into app storage get an "a" before "PribeZo_", while public copies
            // start with "PribeZo_" itself. Elsewhere, startsWith("a") on a stored file name
            // is what tells the two locations apart, so this prefix and those checks must change
            // together.
            destination = new File(audioFolder.getAbsolutePath() +
                    File.separator + "a" + "PribeZo_" + timeStamp + ".m4a");
        } else if (mDataType.equals(DATA_TYPE_VIDEO)) {
            File videoFolder = new File(getFilesDir().getAbsolutePath() + File.separator + "video");
            if (!videoFolder.exists() && !videoFolder.mkdir()) {
                fileCopyFailed();
                return;
            }
            destination = new File(videoFolder.getAbsolutePath() +
                    File.separator + "a" + "PribeZo_" + timeStamp + ".mp4");
        } else {
            // Error - unknown type. Should never happen
            fileCopyFailed();
            return;
        }

        if (mFileSizeBytes >= BACKGROUND_COPY_LIMIT_BYTES) {
            mCopyHandlerThread = new HandlerThread("com.pribezo.app.FileCopyHandlerThread");
            mCopyHandlerThread.start();
            final File targetFile = destination;
            new Handler(mCopyHandlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        copyTempFileBackground(mTempFileUri, targetFile);
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("PribeZo", e.getMessage());
                                fileCopyFailed();
                            }
                        });
                    }
                }
            });
        } else {
            try {
                copyTempFile(mTempFileUri, destination, true);
            } catch (IOException e) {
                Log.e("PribeZo", e.getMessage());
                fileCopyFailed();
            }
        }

    }

    /**
     * Copies a temporary (media) file to a destination (media) file.
     *
     * @param tempFileUri Uri of the temporary file.
     * @param destination File object of the destination file, created with the File constructor.
     * @param finishSaving whether savingFinished() is called after copying.
     * @throws IOException if reading or writing fails.
     */
    private void copyTempFile(Uri tempFileUri, File destination, boolean finishSaving) throws IOException {
        // The streams are closed by try-with-resources before savingFinished runs, so the file is
        // complete when the entry records its name. The copy uses a 1 KiB buffer until read
        // returns -1.
        try (InputStream in = getContentResolver().openInputStream(tempFileUri);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
              out.write(buffer, 0, read);
        }
        if (finishSaving)
            savingFinished(destination);
    }

    /**
     * Copies a temporary (media) file to a destination (media) file in a background
     * thread, showing the save progress.
     *
     * @param tempFileUri Uri of the temporary file.
     * @param destination File object of the destination file, created with the File constructor.
     * @throws IOException if reading or writing fails.
     */
    private void copyTempFileBackground(Uri tempFileUri, final File destination) throws IOException {

        // This runs on the copy thread, so every view change is posted to the UI thread. The
        // overlay starts fully transparent and fades in over 200 ms. The listener is cleared
        // because an earlier fade-out may have left one that hides the views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSaveOverlay.setAlpha(0.0f);
                mSaveProgressBar.setAlpha(0.0f);
                mSaveProgressLabel.setAlpha(0.0f);
                mSaveOverlay.setVisibility(View.VISIBLE);
                mSaveProgressBar.setVisibility(View.VISIBLE);
                mSaveProgressLabel.setVisibility(View.VISIBLE);
                mSaveOverlay.animate().alpha(1.0f).setDuration(200);
                mSaveProgressBar.animate().alpha(1.0f).setDuration(200);
                mSaveProgressLabel.animate().alpha(1.0f).setDuration(200).setListener(null);
            }
        });

        // The streams are closed below before savingFinished is posted; on an error the resources
        // close them.
        try (InputStream in = getContentResolver().openInputStream(tempFileUri);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
            byte[] buffer = new byte[1024];
            int read;
            // The progress percentage is written divided by the total size, times 100, so 20 MiB
            // of 50 MiB shows 40. mFileSizeBytes is at least 40 MiB on this path, so the division
            // never uses zero. After each update the countdown restarts at the full 5 MiB, and the
            // small overshoot of the last 1 KiB read is dropped.
            long bytesUntilNextUpdate = BACKGROUND_COPY_UPDATE_LIMIT_BYTES;
            mTotalBytesWritten = 0;

            final Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    mSaveProgressBar.setProgress((int)((((double)mTotalBytesWritten)/((double)mFileSizeBytes))*100));
                }
            };

            while ((read = in.read(buffer)) != -1) {
                mTotalBytesWritten += read;
                bytesUntilNextUpdate -= read;
                if (bytesUntilNextUpdate <= 0) {
                    runOnUiThread(progressUpdater);
                    bytesUntilNextUpdate = BACKGROUND_COPY_UPDATE_LIMIT_BYTES;
                }
                out.write(buffer, 0, read);
            }
            out.close();
            if (in != null)
                in.close();

            // The fade-out hides the views only when its animation ends. savingFinished is posted
            // in the same runnable, so it runs on the UI thread after the copy is complete.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSaveOverlay.animate().alpha(0.0f).setDuration(200);
                    mSaveProgressBar.animate().alpha(0.0f).setDuration(200);
                    mSaveProgressLabel.animate().alpha(0.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    mSaveOverlay.setVisibility(View.GONE);
                                    mSaveProgressBar.setVisibility(View.GONE);
                                    mSaveProgressLabel.setVisibility(View.GONE);
                                }
                            });

                    savingFinished(destination);
                }
            });
        } finally {
            // quitSafely stops the thread's looper once this runnable returns. Clearing the field
            // lets the next background save create a fresh thread.
            if (mCopyHandlerThread != null) {
                mCopyHandlerThread.quitSafely();
                mCopyHandlerThread = null;
            }
        }
    }

    /**
     * This runs on the UI thread. It fades the overlay out and hides it even when the overlay was
     * never shown, as happens after a foreground copy fails, and then shows the failure toast.
     */
    private void fileCopyFailed() {
        mSaveOverlay.animate().alpha(0.0f).setDuration(200);
        mSaveProgressBar.animate().alpha(0.0f).setDuration(200);
        mSaveProgressLabel.animate().alpha(0.0f).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mSaveOverlay.setVisibility(View.GONE);
                        mSaveProgressBar.setVisibility(View.GONE);
                        mSaveProgressLabel.setVisibility(View.GONE);
                    }
                });

        Toast.makeText(DataAccessActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The measurements file is named after the entry's ID, which onSave set just before, and is
     * stored in the app's files directory. It returns null when the copy fails, so savingFinished
     * leaves the entry without a measurements file name.
     */
    private File saveMeasurements() {
        File destination = new File(getFilesDir().getAbsolutePath() + File.separator + "averages_" + mNewData.getID());
        try {
            copyTempFile(mMeasurementsTempFileUri, destination, false);
        } catch (IOException e) {
            Log.e("PribeZo", e.getMessage());
            return null;
        }
        return destination;
    }

    /**
     * Each float is written as four big-endian bytes by DataOutputStream, so three values give a
     * 12-byte file. Closing the wrapper flushes the buffer and closes the passed stream too.
     */
    static void saveMeasurements(FileOutputStream fileOutputStream, float[] data) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
        for (float d : data)
            dataOut.writeFloat(d);
        dataOut.close();
    }

    /**
     * Floats are read until EOFException marks the end. An empty file gives an empty array. One to
     * three trailing bytes that cannot make a full float are dropped, because readFloat throws
     * EOFException for them.
     */
    static float[] loadMeasurements(FileInputStream fileInputStream) throws IOException {
        DataInputStream dataIn = new DataInputStream(new BufferedInputStream(fileInputStream));
        ArrayList<Float> floats = new ArrayList<>();
        try {
            while (true) {
                floats.add(dataIn.readFloat());
            }
        } catch (EOFException e) {
            dataIn.close();
        }
        int n = floats.size();
        float[] data = new float[n];
        for (int i = 0; i < n; i++)
            data[i] = floats.get(i);
        return data;
    }

    /**
     * Each value names an action that the unsaved-recording warning can interrupt.
     * showUnsavedWarning maps each value to the positive-button action that carries it out.
     */
    public enum SaveWarningType {
        BACK, ARCHIVE, START_VIDEO, START_AUDIO, START_FULLSCREEN_VIDEO
    }

}
