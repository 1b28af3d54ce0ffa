package com.pribezo.splcam;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*
 * DataActivity shows measurement data. DataActivity has five modes,
 * managed by the DisplayMode inner enum:
 *      ARCHIVE - displays archive view
 *      ARCHIVE_DETAIL - displays detail view for an archived measurement
 *      NEW - displays detail view for just taken measurement
 *      NEW_SAVED - detail view in a saved state
 *      NEW_DATA_ONLY - displays detail view for just taken measurement, without
 *                      video or save functionality
 */

public class DataActivity extends AppCompatActivity implements
        FileSaveDialogFragment.FileSaveDialogFragmentListener,
        ArchiveFragment.ArchiveFragmentListener,
        DetailFragment.DetailFragmentListener {

    // Display modes determine overall state of DataActivity
    public enum DisplayMode {
        NEW,                // Measurement just taken
        NEW_SAVED,          // Measurement just taken and has been saved
        NEW_DATA_ONLY,      // Measurement just taken, without video
        ARCHIVE,            // Archive view
        ARCHIVE_DETAIL      // Detail view but not past measurement session
    }

    // Private fragment tags
    private static final String TAG_SAVE_FRAGMENT = "tag_save_fragment";
    private static final String TAG_ARCHIVE_FRAGMENT = "tag_archive_fragment";
    private static final String TAG_DETAIL_FRAGMENT = "tag_detail_fragment";

    // Public global keys
    public static final String KEY_DISPLAY_MODE = "key_display_mode";
    public static final String KEY_DATA = "key_data";
    public static final String KEY_DATA_BUNDLE = "key_data_bundle";
    public static final String KEY_TEMP_VIDEO_URI = "key_temp_video_uri";
    public static final String KEY_TEMP_AUDIO_URI = "key_temp_audio_uri";
    public static final String KEY_LOCATION_STRING = "key_location_string";
    public static final String KEY_PERSONALIZED_ADS = "key_personalized_ads";

    // Private keys
    private static final String KEY_SHOW_RATING_REMINDER = "key_show_rating_reminder";
    private static final String KEY_OVERWRITE_FILE = "key_overwrite_file";

    // Misc constants
    public static final String TIME_PATTERN = "yyyy-MM-dd_HH-mm-ss";
    /**
     * Request codes are matched in onRequestPermissionsResult, so the two must stay different.
     */
    private static final int REQUEST_WRITE_PERMISSION = 222;
    private static final int REQUEST_READ_PERMISSION = 333;
    private static final int RATING_REMINDER_START_INTERVAL = 12;

    private DisplayMode mMode;                          // Current mode
    /**
     * The set is shared by both toolbar animations, and clone() resets it from the layout each
     * time.
     */
    private final ConstraintSet mConstraintSet = new ConstraintSet();
    private ConstraintLayout mLayout;
    private MeasurementData mNewMeasurement;            // Just taken measurement data
    private VideoUtilityViewModel mVideoUtilityViewModel;
    private DetailFragment mDetailFragment;             // DataActivity's child fragment
    private boolean mWritePermission = false;
    /**
     * Kept across recreation, so an accepted overwrite survives a rotation during saving.
     */
    private boolean mOverwriteFile = false;             // Flag marking that old file should be deleted
    private boolean mDeleteVideo = false;               // Delete video along with measurement?
    private boolean mShowRatingReminder = false;        // Time to prompt user to rate app?
    private boolean mPersonalizedAds = false;           // Show personalized ads?


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        mLayout = findViewById(R.id.data_activity_constraint_layout);

        //
        // Restore/get saved values or start on new from previous activity
        //
        if (savedInstanceState != null) {
            mMode = (DisplayMode)savedInstanceState.getSerializable(KEY_DISPLAY_MODE);
            mNewMeasurement = savedInstanceState.getParcelable(KEY_DATA);
            mOverwriteFile = savedInstanceState.getBoolean(KEY_OVERWRITE_FILE, false);
            mShowRatingReminder = savedInstanceState.getBoolean(KEY_SHOW_RATING_REMINDER, false);
            mPersonalizedAds = savedInstanceState.getBoolean(KEY_PERSONALIZED_ADS, false);
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                // If the extra is missing, mMode stays null and none of the branches below adds a
                // fragment.
                mMode = (DisplayMode)intent.getSerializableExtra(KEY_DISPLAY_MODE);
                mPersonalizedAds = intent.getBooleanExtra(KEY_PERSONALIZED_ADS, false);
            }

            // Prompt user to rate app on every 12th start
            if (mMode == DisplayMode.NEW) {
                SharedPreferences preferences = getSharedPreferences("APP_PREFERENCES",
                        Context.MODE_PRIVATE);
                int startCount = PreferencesUtil.getStartCount(this, preferences);
                // The count is read before it is incremented, so a start count of 0 never prompts
                // while 12, 24, 36 and so on do.
                mShowRatingReminder = startCount != 0 && startCount % RATING_REMINDER_START_INTERVAL == 0;
                PreferencesUtil.setStartCount(this, preferences, startCount + 1);
            }
        }

        //
        // Set up toolbar and action bar. Only fragment archive uses toolbar
        //
        Toolbar toolbar = findViewById(R.id.data_activity_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.archive_fragment_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
        }

        //
        // Initialize viewmodel and set up fragments and observer, depending on display mode.
        //
        FragmentManager fragmentManager = getSupportFragmentManager();
        mVideoUtilityViewModel = new ViewModelProvider(this).get(VideoUtilityViewModel.class);
        // Fragments are only added on first creation. After recreation the FragmentManager
        // restores them, so they are looked up by tag below instead.
        if (savedInstanceState == null) {
            if (mMode == DisplayMode.NEW) {
                toolbar.setVisibility(View.GONE);
                Intent intent = getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getBundleExtra(KEY_DATA_BUNDLE);
                    // In NEW mode the measurement arrives inside a bundle extra, under KEY_DATA.
                    mNewMeasurement = bundle.getParcelable(KEY_DATA);
                    mDetailFragment = DetailFragment.newInstance(mNewMeasurement,
                            mMode, mPersonalizedAds);
                    Uri videoUri = intent.getParcelableExtra(KEY_TEMP_VIDEO_URI);
                    Uri audioUri = intent.getParcelableExtra(KEY_TEMP_AUDIO_URI);
                    // The save observers are set up before the fragment is committed.
                    mVideoUtilityViewModel.setMultiplexingData(videoUri, audioUri, mNewMeasurement.getOrientation());
                    setupNewMeasurementObservers();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, mDetailFragment, TAG_DETAIL_FRAGMENT)
                            .commit();
                }
            }
            else if (mMode == DisplayMode.NEW_DATA_ONLY) {
                toolbar.setVisibility(View.GONE);
                Intent intent = getIntent();
                Bundle bundle = intent.getBundleExtra(KEY_DATA_BUNDLE);
                mNewMeasurement = bundle.getParcelable(KEY_DATA);
                // NEW_DATA_ONLY passes the location string on and sets up no video or observers.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container,
                                DetailFragment.newInstance(mNewMeasurement, mMode, mPersonalizedAds,
                                intent.getStringExtra(KEY_LOCATION_STRING)), TAG_DETAIL_FRAGMENT).commit();
            }
            else if (mMode == DisplayMode.ARCHIVE) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        ArchiveFragment.newInstance(mPersonalizedAds), TAG_ARCHIVE_FRAGMENT).commit();
            }
        }
        else {
            // Observers are bound to this activity instance, so they must be registered again
            // after recreation. NEW waits for save results, while NEW_SAVED and ARCHIVE_DETAIL
            // wait for rename results.
            if (mMode == DisplayMode.NEW || mMode == DisplayMode.NEW_SAVED) {
                toolbar.setVisibility(View.GONE);
                mDetailFragment = (DetailFragment)fragmentManager.findFragmentByTag(TAG_DETAIL_FRAGMENT);
                if (mMode == DisplayMode.NEW) {
                    setupNewMeasurementObservers();
                }
                else {
                    // A saved measurement can only be renamed, so only rename results are
                    // observed.
                    mVideoUtilityViewModel.getRenameSuccessInfo().observe(this, mRenameSuccessInfoObserver);
                    mVideoUtilityViewModel.getRenameFailureInfo().observe(this, mRenameFailureInfoObserver);
                }
            }
            else if (mMode == DisplayMode.ARCHIVE_DETAIL) {
                toolbar.setVisibility(View.GONE);
                mDetailFragment = (DetailFragment)fragmentManager.findFragmentByTag(TAG_DETAIL_FRAGMENT);
                mVideoUtilityViewModel.getRenameSuccessInfo().observe(this, mRenameSuccessInfoObserver);
                mVideoUtilityViewModel.getRenameFailureInfo().observe(this, mRenameFailureInfoObserver);
            }
            else if (mMode == DisplayMode.NEW_DATA_ONLY) {
                // The restored fragment is used as is. mDetailFragment stays null and no observers
                // are needed, because this mode neither saves nor renames.
                toolbar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Set up new measurement observers. These are for the video save operations
     * of a just taken measurement (NEW display mode).
     */
    private void setupNewMeasurementObservers() {

        // Observes video save operation progress
        mVideoUtilityViewModel.getSaveProgress().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer progress) {
                onSaveProgressUpdate(progress);
        }});

        // Observes whether saving failed
        mVideoUtilityViewModel.getSaveFailed().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean saveFailed) {
                if (saveFailed) {
                    onSaveFailed();
                }
        }});

        // Observes video save operation and completion
        mVideoUtilityViewModel.getSaveInfo().observe(this, new Observer<VideoUtilityViewModel.SaveInfo>() {
             @Override
             public void onChanged(@Nullable VideoUtilityViewModel.SaveInfo saveInfo) {
                 if (saveInfo != null) {
                     onSaveCompletion(saveInfo.videoFilename, saveInfo.thumbnailFilename);
                 }
        }});

        // Observes existence of video filename with same name
        mVideoUtilityViewModel.getOverwriteInfo().observe(this, new Observer<VideoUtilityViewModel.OverwriteInfo>() {
            @Override
            public void onChanged(@Nullable VideoUtilityViewModel.OverwriteInfo overwriteInfo) {
                if (overwriteInfo != null) {
                    onOverwriteWarning(overwriteInfo.filename, overwriteInfo.mediaStore);
                }
        }});
    }


    /**
     * onCreateOptionsMenu creates options menu and controls which options are active.
     *
     * @param menu Menu in question
     * @return true: menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create menu and set initial states
        getMenuInflater().inflate(R.menu.data_toolbar, menu);

        // The flag deleteEnabled controls the delete item. That item is disabled only in
        // delete mode with an empty selection, and outside delete mode it stays enabled so delete
        // mode can be entered.
        boolean deleteMode = false;
        boolean deleteEnabled = true;
        ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager().
                findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
        if (fragment != null) {
            deleteMode = fragment.getDeleteMode();

            // In delete mode, activate Delete menu only when there is an item that is selected
            if (deleteMode && fragment.isSelectionEmpty()) {
                deleteEnabled = false;
            }
        }

        // Set up delete menu item
        MenuItem item = menu.findItem(R.id.menu_item_delete);
        item.setEnabled(deleteEnabled);
        item.setIcon(deleteEnabled ? R.drawable.ic_delete_outline_24px :
                R.drawable.ic_delete_outline_disabled_24px);

        // Set up cancel menu item
        item = menu.findItem(R.id.menu_item_delete_cancel);
        item.setVisible(deleteMode);

        // Set up sort menu item
        item = menu.findItem(R.id.menu_item_sort);
        item.setVisible(!deleteMode);

        return true;
    }


    /*
     * onOptionsItemSelected handles user selections for options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == R.id.menu_item_delete_cancel) {
            cancelDeletePressed();
        }
        else if (id == R.id.menu_item_delete) {
            deletePressed();
        }
        else if (id == R.id.menu_item_sort) {
            // The anchor is the toolbar view that shows this action. If the item sits in the
            // overflow there is no such view, and no sort menu is shown.
            final View view = findViewById(item.getItemId());
            if (view != null) {
                showSortMenu(view);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * onResume checks write (save) permission on versions before Android Q.
     */
    @Override
    public void onResume() {

        super.onResume();

        /*
         * Write permission is only needed before Android Q. If it has not been
         * granted, it is requested when the user tries to save a video.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The check runs on every resume because the permission can change in system settings
            // while the activity is paused.
            mWritePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }


    @Override
    public void onPostResume() {

        super.onPostResume();
    }


    @Override
    public void onBackPressed() {

        // NEW asks before discarding an unsaved measurement. ARCHIVE_DETAIL returns to the archive
        // and stays in this activity. Every other mode releases the player and leaves.
        if (mMode == DisplayMode.NEW) {
            showSaveWarning();
        }
        else if (mMode == DisplayMode.ARCHIVE_DETAIL) {
            // popBackStack is asynchronous; the mode and observers change right away.
            getSupportFragmentManager().popBackStack();

            // Animate toolbar back in view
            Handler handler = new Handler();
            // The toolbar is shown again after a 200 ms delay and animates in over 200 ms, so it
            // is fully visible about 400 ms after back is pressed.
            handler.postDelayed(new Runnable() {
                public void run() {
                    mConstraintSet.clone(mLayout);
                    mConstraintSet.setVisibility(R.id.data_activity_toolbar, ConstraintSet.VISIBLE);
                    AutoTransition transition = new AutoTransition();
                    transition.setDuration(200);
                    TransitionManager.beginDelayedTransition(mLayout, transition);
                    mConstraintSet.applyTo(mLayout);
                }
            }, 200);

            // The rename observers are removed so that results no longer reach a closed detail
            // view. The video info of the previous item is cleared as well.
            mMode = DisplayMode.ARCHIVE;
            mVideoUtilityViewModel.getRenameSuccessInfo().removeObservers(this);
            mVideoUtilityViewModel.getRenameFailureInfo().removeObservers(this);

            mVideoUtilityViewModel.resetVideoInfo();
            mDetailFragment = null;
        }
        else {
            mVideoUtilityViewModel.destroyMediaPlayer();
            super.onBackPressed();
        }
    }


    @Override
    public void onSaveInstanceState (@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_DISPLAY_MODE, mMode);
        outState.putBoolean(KEY_PERSONALIZED_ADS, mPersonalizedAds);
        outState.putBoolean(KEY_SHOW_RATING_REMINDER, mShowRatingReminder);
        outState.putBoolean(KEY_OVERWRITE_FILE, mOverwriteFile);

        // Only NEW mode stores the measurement, so after recreation in any other mode
        // mNewMeasurement is null.
        if (mMode == DisplayMode.NEW) {
            outState.putParcelable(KEY_DATA, mNewMeasurement);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty result array means the request was cancelled, which counts as denied. Only
            // the flag is updated, so the user has to press save again.
            mWritePermission = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        else if (requestCode == REQUEST_READ_PERMISSION) {
            // Nothing further is done once read permission has been answered
        }
    }

    /////////////////////////
    // Archive Fragment Interface //
    /////////////////////////

    /**
     * archiveFragmentItemSelected switches to a detail view with a user selected
     * measurement.
     *
     * @param measurementData Measurement data object of user selected item
     */
    @Override
    public void archiveFragmentItemSelected(MeasurementData measurementData) {

        /*
         * Request external storage read permission for items outside the media store and
         * only continue when it has been granted. The user has to select the item again
         * after granting the permission.
         */
        if (!measurementData.getMediaStore() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_PERMISSION);
            return;
        }

        // The mode changes before the fragment transaction, which is committed asynchronously.
        mMode = DisplayMode.ARCHIVE_DETAIL;

        mDetailFragment = DetailFragment.newInstance(measurementData,
                DisplayMode.ARCHIVE_DETAIL, mPersonalizedAds);

        // Set enter and exit animations
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.fragment_container, mDetailFragment, TAG_DETAIL_FRAGMENT);
        // The back stack entry is what lets ARCHIVE_DETAIL return to the archive with popBackStack
        // in onBackPressed.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        Uri videoUri = null;
        long videoLastModified = 0;
        long videoSize = 0;
        // From Android Q on, the video is looked up in the media store even for items not marked
        // as media store. Before Q such items are found by path in Movies/SPLCam.
        if (measurementData.getMediaStore() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(getContentResolver(),
                    measurementData.getVideoFilename());
            if (mediaInfo != null) {
                videoUri = mediaInfo.mediaUri;
                videoSize = mediaInfo.sizeBytes;
                videoLastModified = mediaInfo.lastModified;
            }
        }
        else {
            String state = Environment.getExternalStorageState();
            // A read-only mount is enough here because the video is only opened for viewing.
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File mediaFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES) + File.separator + "SPLCam" +
                        File.separator + measurementData.getVideoFilename());
                if (mediaFile.exists()) {
                    videoUri = Uri.fromFile(mediaFile);
                    videoSize = mediaFile.length();
                    videoLastModified = mediaFile.lastModified();
                }
            }
        }

        Log.e("==================","uri:" +videoUri);

        // If the video was not found, the URI is null and size and last-modified time are both 0.
        mVideoUtilityViewModel.setMultiplexedVideoUri(videoUri, videoSize, videoLastModified);
        // No video: the detail view shows its missing-video message.
        if (videoUri == null) {
            mVideoUtilityViewModel.resetVideoInfo();
        }
        mVideoUtilityViewModel.getRenameSuccessInfo().observe(this, mRenameSuccessInfoObserver);
        mVideoUtilityViewModel.getRenameFailureInfo().observe(this, mRenameFailureInfoObserver);

        // Animate toolbar out of view
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mConstraintSet.clone(mLayout);
                mConstraintSet.setVisibility(R.id.data_activity_toolbar, ConstraintSet.GONE);
                AutoTransition transition = new AutoTransition();
                transition.setDuration(200);
                TransitionManager.beginDelayedTransition(mLayout, transition);
                mConstraintSet.applyTo(mLayout);
            }
        }, 200);
    }


    @Override
    public void archiveFragmentSelectionEmptyStatusChanged() {

        // Update delete menu item when item selection is initiated / removed
        invalidateOptionsMenu();
    }


    ///////////////////////////
    // Detail Fragment Interface //
    ///////////////////////////

    /*
     * Video can be played or paused. These actions are triggered by DetailFragment;
     * the VideoUtilityViewModel does the actual work.
     */
    @Override
    public void detailFragmentPlayPauseVideo() {

        mVideoUtilityViewModel.playPauseVideo();
    }

    /**
     * detailFragmentSeekVideo when DetailFragment-initiated seek onto video.
     *
     * @param progress How far into the video
     */
    @Override
    public void detailFragmentSeekVideo(int progress) {

        mVideoUtilityViewModel.seekTo(progress);
    }

    /**
     * detailFragmentSavePressed is triggered on user log save pressed; saving
     * video log to public file store. Handles both "save" and "save as" operations.
     * Save operation can be triggered in 1) DataActivity mode == NEW flag, or
     * 2) DataActivity mode == NEW_SAVED or ARCHIVE_DETAIL.
     *
     * @param title Name to save file with (not used)
     */
    @Override
    public void detailFragmentSavePressed(String title) {

        // From Android Q on, saving needs no write permission. Before Q, a missing permission only
        // triggers the request, and the save is not resumed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mMode == DisplayMode.NEW) {

                // Set title for new measurement if not already set
                if (mNewMeasurement.getTitle() == null) {
                    // The default title is the files name string, an underscore, and then the
                    // video's last-modified time in TIME_PATTERN, formatted in the device's
                    // default locale and time zone.
                    String filename = getString(R.string.app_name_files) + "_";
                    long lastModified = mVideoUtilityViewModel.getVideoLastModified();
                    SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_PATTERN,
                            Locale.getDefault());
                    String date = dateFormat.format(new Date(lastModified).getTime());
                    filename = filename.concat(date);
                    mNewMeasurement.setTitle(filename);
                }

                showSaveDialog(false);
            }
            else if (mMode == DisplayMode.NEW_SAVED || mMode == DisplayMode.ARCHIVE_DETAIL) {
                // An already saved measurement opens the dialog in save-as mode. Confirming a
                // different name there renames the file.
                showSaveDialog(true);
            }
        }
        else {
            if (mWritePermission) {
                if (mMode == DisplayMode.NEW) {

                    // Set title for new measurement if not already set
                    if (mNewMeasurement.getTitle() == null) {
                        String filename = getString(R.string.app_name_files) + "_";
                        long lastModified = mVideoUtilityViewModel.getVideoLastModified();
                        SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_PATTERN,
                                Locale.getDefault());
                        String date = dateFormat.format(new Date(lastModified).getTime());
                        filename = filename.concat(date);
                        mNewMeasurement.setTitle(filename);
                    }

                    showSaveDialog(false);
                }
                else if (mMode == DisplayMode.NEW_SAVED || mMode == DisplayMode.ARCHIVE_DETAIL) {
                    showSaveDialog(true);
                }
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_PERMISSION);
            }
        }
    }

    /**
     * detailFragmentSharePressed fires when user hits share button in detail view.
     *
     * @param measurementData Measurement data object
     */
    @Override
    public void detailFragmentSharePressed(MeasurementData measurementData) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        Uri videoUri = null;
        // In NEW mode the muxed temporary file is shared through FileProvider. The authority must
        // match a provider declared for this app, or getUriForFile throws.
        if (mMode == DisplayMode.NEW) {
            File mediaFile = new File(mVideoUtilityViewModel.getMuxedVideoUri().getPath());
            if (mediaFile.exists()) {
                videoUri = FileProvider.getUriForFile(this,
                        "com.pribezo.splcam.fileprovider", mediaFile);
            }
        }
        else {
            if (measurementData.getMediaStore()) {
                MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(getContentResolver(),
                        measurementData.getVideoFilename());
                if (mediaInfo != null) {
                    videoUri = mediaInfo.mediaUri;
                }
            }
            else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_READ_PERMISSION);
                    // Without read permission the request is made and sharing stops without a
                    // message, so the user has to share again after granting it.
                    return;
                }
                else {

                    File mediaFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES) + File.separator + "SPLCam" +
                            File.separator + measurementData.getVideoFilename());
                    if (mediaFile.exists()) {
                        videoUri = FileProvider.getUriForFile(this,
                                "com.pribezo.splcam.fileprovider", mediaFile);
                    }
                }
            }
        }

        if (videoUri != null) {
            shareIntent.setType("video/mp4");
            // The read grant applies to URIs in the ClipData, so the URI goes there as well as
            // into EXTRA_STREAM, where receivers read it.
            shareIntent.setClipData(new ClipData("SPL Cam video", new String[]{"video/mp4"},
                    new ClipData.Item(videoUri)));
            // setFlags replaces all flags on the intent, so this must stay the only flag the share
            // intent needs.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_video_button));
            startActivity(chooser);
        }
        else {
            Toast.makeText(this, R.string.sharing_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * detailFragmentDeletePressed deletes user request to delete file. This is triggered when
     * user hits delete button in Detail view.
     *
     * @param measurementID ID number of measurement to delete
     */
    @Override
    public void detailFragmentDeletePressed(long measurementID) {

        showDeleteDialog(false, measurementID);
    }

    /**
     * detailFragmentBackPressed calls an activity back button pressed routine.
     * Does this when back button is pressed and callback sent from DetailFragment.
     */
    @Override
    public void detailFragmentBackPressed() {

        onBackPressed();
    }

    /*
     * detailFragmentSurfaceTextureAvailable and detailFragmentSurfaceTextureDestroyed are used by
     * the surface textures to report their state to use so we can set our media playing state and
     * position correctly.
     */
    @Override
    public void detailFragmentSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {

        mVideoUtilityViewModel.setSurfaceTexture(surfaceTexture);
    }
    @Override
    public void detailFragmentSurfaceTextureDestroyed() {

        mVideoUtilityViewModel.surfaceTextureDestroyed();
    }


    ///////////////////////////
    // Embedded Save Fragment Interface //
    ///////////////////////////

    /**
     * onSaveButtonPressed starts saving procedures when user presses the save button
     * in the dialog window. Be wary that this can happen twice: first for "save",
     * second for "save as" (if original file name exists already).
     *
     * @param filename Filename supplied by user for this measurement
     */
    @Override
    public void onSaveButtonPressed(String filename) {

        if (mMode == DisplayMode.NEW) {

            mNewMeasurement.setTitle(filename);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The measurement is marked as a media store item before the save finishes.
                mNewMeasurement.setMediaStore(true);
                mVideoUtilityViewModel.saveToMediaStore(filename);
            }
            else {
                // Overwrite is true only after the user accepted the overwrite warning. Otherwise
                // the save reports an existing file through the overwrite info.
                mVideoUtilityViewModel.saveToPublicFolder(filename, mOverwriteFile);
            }
        }
        else if (mDetailFragment != null) {

            // Already saved measurement: save means rename
            MeasurementData measurementData = mDetailFragment.getMeasurementData();
            String oldFilename = measurementData.getTitle();
            // An unchanged name does nothing: no rename is started and no result arrives.
            if (!filename.equals(oldFilename)) {
                // Rename also takes care of filename uniqueness
                String videoFilename = measurementData.getVideoFilename();
                // The rename receives the current video filename, which includes the extension,
                // together with the bare new title.
                mVideoUtilityViewModel.rename(videoFilename, filename, measurementData.getMediaStore());
            }
        }
    }


    /////////////////////////
    // File Utility Methods //
    /////////////////////////

    /**
     * showSortMenu presents a sort menu when archive's sort button is pressed.
     *
     * @param anchorView View that is the popup's anchor
     */
    private void showSortMenu(final View anchorView) {

        final ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager()
                .findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
        if (fragment != null) {
            final ArchiveAdapter.SortMode mode = fragment.getSortMode();
            ArchiveSortPopupMenu sortMenu = new ArchiveSortPopupMenu(this,
                    anchorView, mode, fragment.getSortReversed());
            sortMenu.setListener(new ArchiveSortPopupMenu.ArchiveSortPopupMenuSelectionListener() {

                @Override
                public void onMenuItemSelected(ArchiveAdapter.SortMode sortMode, boolean sortReversed) {

                    // A new sort mode always starts in normal order. Selecting the current mode
                    // applies the reversed state from the popup.
                    if (sortMode != mode) {
                        // Switching to sort by new sort mode
                        fragment.setSortMode(sortMode, false);
                    }
                    else {
                        // Switching sort reversed state
                        fragment.setSortMode(sortMode, sortReversed);
                    }

                    // Save sort order state
                    SharedPreferences prefs = getSharedPreferences("APP_PREFERENCES",
                            Context.MODE_PRIVATE);
                    PreferencesUtil.setArchiveSortPreference(DataActivity.this, prefs, sortMode);
                    PreferencesUtil.setArchiveSortReversedPreference(DataActivity.this, prefs, sortReversed);
                }
            });
            sortMenu.show();
        }
    }


    /**
     * showSaveDialog shows embedded save fragment dialog.
     *
     * @param saveAs Save as option
     */
    private void showSaveDialog(boolean saveAs) {

        // If there is no detail fragment, the dialog opens with an empty title.
        String title = "";
        if (mMode == DisplayMode.NEW) {
            title = mNewMeasurement.getTitle();
        }
        else {
            if (mDetailFragment != null) {
                title = mDetailFragment.getMeasurementTitle();
            }
        }

        FileSaveDialogFragment fileSaveDialogFragment = FileSaveDialogFragment.newInstance(title, saveAs);
        fileSaveDialogFragment.show(getSupportFragmentManager(), TAG_SAVE_FRAGMENT);
    }

    /**
     * showSaveWarning pops up a warning dialog on exiting without saving.
     * Only in NEW mode.
     */
    private void showSaveWarning() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.ic_warning_rounded_24px);
        dialogBuilder.setTitle(R.string.save_warning_title);
        dialogBuilder.setMessage(R.string.save_warning_message);

        dialogBuilder.setPositiveButton(R.string.discard_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mVideoUtilityViewModel.destroyMediaPlayer();
                // This calls the superclass directly; calling this class's onBackPressed in NEW
                // mode would only show this warning again.
                DataActivity.super.onBackPressed();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }


    /**
     * deletePressed switches the approapriate delete mode in the archive view or asks for
     * a delete confirmation on a selected set of measurements.
     */
    private void deletePressed() {

        final ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager().
                findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
        if (fragment != null) {
            // Delete works in two steps. The first press enters delete mode, and the second asks
            // for confirmation. The delete item is disabled while nothing is selected, so this
            // dialog only opens with a selection.
            if (fragment.getDeleteMode()) {
                // Show a delete confirmation dialog
                showDeleteDialog(true, -1);
            }
            else {
                // Start delete mode after user gets instructions
                Toast.makeText(this, R.string.select_delete, Toast.LENGTH_SHORT).show();
                fragment.setDeleteMode(true);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * cancelDeletePressed cancels delete mode. Only active in archive view. Does
     * not ask for user confirmation.
     */
    private void cancelDeletePressed() {

        final ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager().
                findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
        if (fragment != null) {
            fragment.setDeleteMode(false);
            invalidateOptionsMenu();
        }
    }

    /**
     * showDeleteDialog shows a delete dialog and starts the deleting on confirmation. There is
     * the single and multi delete option.
     *
     * @param multiple Deletes multiple or a single view
     * @param measurementID ID of measurement to delete when single deletion done
     */
    private void showDeleteDialog(final boolean multiple, final long measurementID) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.ic_warning_rounded_24px);
        dialogBuilder.setTitle(multiple ? R.string.delete_selected_dialog_title :
                R.string.delete_one_dialog_title);

        String[] itemArray = new String[] {
                getString(multiple ? R.string.delete_video_files : R.string.delete_video_file)
        };
        // Default value for deleteVideo is true
        mDeleteVideo = true;
        boolean[] checkedItems = new boolean[] { true };

        dialogBuilder.setMultiChoiceItems(itemArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Records new state
                mDeleteVideo = isChecked;
            }
        });
        dialogBuilder.setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (multiple) {
                    onConfirmDeleteMulti(mDeleteVideo);
                }
                else {
                    // A dialog deletion always removes the item from the archive list and writes
                    // the JSON.
                    onConfirmDelete(mDeleteVideo, measurementID, true);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }


    /**
     * onConfirmDelete gets user confirmation to delete file(s). Both archive view
     * and archive detail view can call this action. This deletes from the system
     * user initiated measurement, and optionally accompanying video clip.
     *
     * @param deleteVideo Delete video clip
     * @param ID ID of measurement to delete
     * @param delete Execute deletion
     */
    public void onConfirmDelete(boolean deleteVideo, long ID, boolean delete) {

        // The list is read fresh from the JSON. An unknown ID does nothing at all.
        ArrayList<MeasurementData> measurements = MeasurementDataJson.read(this);
        int position = MeasurementData.getPosition(measurements, ID);
        if (position != -1) {

            MeasurementData measurementData = measurements.get(position);
            // Get ID for removing archive item in delete ok
            long removeID = measurementData.getID();

            // From Android Q on, videos outside the media store are not touched here; only the
            // app's own files below are removed.
            if (measurementData.getMediaStore()) {
                deleteSingleMeasurementMediaStore(measurementData, deleteVideo);
            }
            else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String filename = deleteSingleMeasurement(measurementData, deleteVideo);
                    if (filename != null) {

                        // Make sure gallery is aware of the video being deleted
                        String filenames[] = { filename };
                        // The scan lets the gallery drop the deleted video.
                        MediaScannerConnection.scanFile(this, filenames, null, null);
                    }
                }
            }

            // Both types have possible measurement file and thumbnail files too
            deleteMeasurementsFile(measurementData, getFilesDir().getAbsolutePath() +
                    File.separator + "measurements" + File.separator);
            deleteThumbnailFile(measurementData, getFilesDir().getAbsolutePath() +
                    File.separator + "thumbnails" + File.separator);

            measurements.remove(position);
            if (delete) {

                // Ask archive fragment to remove the item
                ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager()
                        .findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
                if (fragment != null && removeID != -1) {
                    fragment.removeItem(removeID);
                }

                // Resave measurement json
                if (MeasurementDataJson.write(this, measurements)) {
                    Toast.makeText(this, R.string.measurement_delete_success, Toast.LENGTH_SHORT).show();
                    // After the last measurement is gone there is no archive to return to, so the
                    // activity finishes. Otherwise, going back leaves the detail view.
                    if (measurements.isEmpty()) {

                        // This was the last measurement, so just finish the DataActivity
                        mVideoUtilityViewModel.destroyMediaPlayer();
                        finish();
                    }
                    else {
                        // At least one measurement still left, so go back to ArchiveFragment
                        onBackPressed();
                    }
                }
                else {
                    Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * onConfirmDeleteMulti deletes previously selected measurements. If given archive
     * is empty now, finish DataActivity.
     *
     * @param deleteVideo Delete video clip
     */
    public void onConfirmDeleteMulti(boolean deleteVideo) {

        ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager().
                findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
        if (fragment != null) {
            // The fragment removes the selected items from its list and returns them. The list it
            // keeps is then written back as the JSON.
            ArrayList<MeasurementData> items = fragment.deleteSelected();
            if (!items.isEmpty()) {

                ArrayList<String> filenames = new ArrayList<>();
                boolean delete_fail = false;
                String measurementsPath = getFilesDir().getAbsolutePath() + File.separator + "measurements" + File.separator;
                String thumbnailsPath = getFilesDir().getAbsolutePath() + File.separator + "thumbnails" + File.separator;
                for (MeasurementData item : items) {
                    String filename = null;

                    if (item.getMediaStore()) {
                        // Every item's app files are removed even if its video deletion failed.
                        if (!deleteSingleMeasurementMediaStore(item, deleteVideo)) {
                            delete_fail = true;
                        }
                        // Both types have possible measurement file and thumbnail files too
                        deleteMeasurementsFile(item, measurementsPath);
                        deleteThumbnailFile(item, thumbnailsPath);
                    }
                    else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            filename = deleteSingleMeasurement(item, deleteVideo);
                            if (filename != null) {
                                filenames.add(filename);
                            }
                            else {
                                delete_fail = true;
                            }
                        }
                        // Both types have possible measurement file and thumbnail file
                        deleteMeasurementsFile(item, measurementsPath);
                        deleteThumbnailFile(item, thumbnailsPath);
                    }
                }
                if (delete_fail) {
                    Toast.makeText(this, R.string.files_delete_fail, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, R.string.files_delete_success, Toast.LENGTH_SHORT).show();
                }

                // Make sure gallery is aware of the videos being deleted
                if (!filenames.isEmpty()) {
                    // All collected paths are scanned in one call so the gallery drops every
                    // deleted video.
                    MediaScannerConnection.scanFile(this, filenames.toArray(new String[0]), null, null);
                }

                ArrayList<MeasurementData> measurements = fragment.getMeasurements();
                // When nothing is left, the JSON file is removed instead of being written as an
                // empty list.
                if (measurements.isEmpty()) {
                    if (deleteFile("measurements.json")) {
                        Toast.makeText(this, R.string.all_measurements_delete_success, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The measurements file should definitely exist, but if for some reason it doesn't... never mind!
                        Toast.makeText(this, R.string.all_measurements_delete_fail, Toast.LENGTH_SHORT).show();
                    }

                    // No measurements left
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

                        // We're already in root of fragment back stack plus likely showing video archive,
                        // Finish DataActivity
                        finish();
                    }
                    else {
                        getSupportFragmentManager().popBackStack();
                    }
                    // The menu refresh below is skipped because the view is being finished or
                    // popped.
                    return;
                }
                else {
                    // Not everything was deleted. Resave measurement json.
                    if (!MeasurementDataJson.write(this, measurements)) {
                        Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();
                    }
                }
            }

            invalidateOptionsMenu();
        }
    }

    /**
     * deleteSingleMeasurement deletes a single measurement's video from public folder.
     *
     * @param measurementData Measurement data object
     * @param deleteVideo Delete video or not
     * @return Path of the deleted file, or null if nothing was deleted
     */
    private String deleteSingleMeasurement(MeasurementData measurementData, boolean deleteVideo) {

        if (deleteVideo) {

            if (measurementData.getVideoFilename() == null) {
                // There was no video filename to delete
                return null;
            }

            // If there is a video filename, delete in public folder
            String filename = "";
            String state = Environment.getExternalStorageState();
            // Deletion needs a writable mount. On read-only storage no file is deleted and null is
            // returned.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                filename = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES) + File.separator + "SPLCam" +
                        File.separator + measurementData.getVideoFilename();
            }
            // The path is returned only when the file was actually removed, so callers can scan
            // it.
            if (new File(filename).delete()) {
                return filename;
            }
        }

        return null;
    }

    /**
     * deleteSingleMeasurementMediaStore deletes a single measurement's video from the media store.
     *
     * @param measurementData Measurement data object
     * @param deleteVideo Delete video or not
     * @return true if video deletion was requested for an existing video filename
     */
    private boolean deleteSingleMeasurementMediaStore(MeasurementData measurementData, boolean deleteVideo) {

        ContentResolver resolver = getContentResolver();

        if (deleteVideo) {

            if (measurementData.getVideoFilename() == null) {
                // There was no video filename to delete
                return false;
            }

            MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(resolver,
                    measurementData.getVideoFilename());
            // The result is true as soon as deletion was asked for a known filename, even if no
            // media store entry was found.
            if (mediaInfo != null && mediaInfo.mediaUri != null) {
                resolver.delete(mediaInfo.mediaUri, null, null);
            }
            return true;
        }

        return false;
    }

    private void deleteMeasurementsFile(MeasurementData measurementData, String path) {

        String filename = measurementData.getMeasurementsFilename();
        if (filename != null) {
            // A missing file counts as a failed delete. Failures are only logged and never stop
            // the caller.
            if (!new File(path + filename).delete()) {
                Log.i("SPLCam", "delete fail: " + filename);
            }
            else {
                Log.i("SPLCam", "deleted: " + filename);
            }
        }
    }

    private void deleteThumbnailFile(MeasurementData measurementData, String path) {

        String filename = measurementData.getThumbnailFilename();

        if (filename != null) {
            if (!new File(path + filename).delete()) {
                Log.i("SPLCam", "thumbnail deletion failed: " + filename);
            }
            else {
                Log.i("SPLCam", "thumbnail deleted: " + filename);
            }
        }
    }

    // Observers for rename results from VideoUtilityViewModel

    // Observer to handle a successful rename
    final private Observer<VideoUtilityViewModel.RenameSuccessInfo> mRenameSuccessInfoObserver =
            new Observer<VideoUtilityViewModel.RenameSuccessInfo>() {

                @Override
                public void onChanged(VideoUtilityViewModel.RenameSuccessInfo renameSuccessInfo) {
                    if (renameSuccessInfo != null) {
                        onRenameSuccess(renameSuccessInfo.newFilename,
                                renameSuccessInfo.mediaStore, renameSuccessInfo.newNameAsRequested);
                    }
                }
            };

    // Observer to handle a failed rename
    final private Observer<VideoUtilityViewModel.RenameFailureInfo> mRenameFailureInfoObserver =
            new Observer<VideoUtilityViewModel.RenameFailureInfo>() {

                @Override
                public void onChanged(VideoUtilityViewModel.RenameFailureInfo renameFailureInfo) {
                    if (renameFailureInfo != null) {
                        onRenameFailed(renameFailureInfo.fileExists, renameFailureInfo.newFilename);
                    }
                }
            };


    /**
     * onOverwriteWarning gets user confirmation/acknowledgement for overwriting save. For media
     * store files the user has to pick another name; otherwise the user may overwrite the file.
     *
     * @param filename Filename of existing file in question
     * @param mediaStore File is a media store file
     */
    public void onOverwriteWarning(String filename, boolean mediaStore) {

        // The pending overwrite info is cleared before the dialog opens. Otherwise the stored
        // value could reach an observer registered after recreation and show the dialog again.
        mVideoUtilityViewModel.resetOverwriteInfo();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.ic_warning_rounded_24px);
        dialogBuilder.setTitle(R.string.over_write_dialog_title);

        // A media store file cannot be overwritten here. OK only reopens the save dialog so the
        // user can pick another name, and the overwrite flag is kept off.
        if (mediaStore) {
            dialogBuilder.setMessage(getString(R.string.rename_dialog_message, filename));
            mOverwriteFile = false;
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showSaveDialog(false);
                }
            });
        }
        else {
            dialogBuilder.setMessage(getString(R.string.over_write_dialog_message, filename));
            dialogBuilder.setPositiveButton(R.string.over_write_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Accepting overwrite repeats the public-folder save with the current title
                    // and overwrite enabled. If there is no title, nothing is saved.
                    mOverwriteFile = true;
                    dialog.dismiss();

                    String title = null;
                    if (mMode == DisplayMode.NEW) {
                        title = mNewMeasurement.getTitle();
                    }
                    else {
                        if (mDetailFragment != null) {
                            title = mDetailFragment.getMeasurementTitle();
                        }
                    }

                    // Without a title there is nothing to save under, so the dialog just closes.
                    if (title != null) {
                        mVideoUtilityViewModel.saveToPublicFolder(title, mOverwriteFile);
                    }
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel overwrite and ask for a name again
                    mOverwriteFile = false;
                    dialog.dismiss();
                    showSaveDialog(false);
                }
            });
        }
        dialogBuilder.show();
    }


    /**
     * onSaveProgressUpdate updates progress indicator in detail fragment
     *
     * @param progress Progress to be shown
     */
    public void onSaveProgressUpdate(final int progress) {

        // runOnUiThread runs at once when already on the UI thread. The fragment is looked up by
        // tag so that a recreated instance is reached.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DetailFragment fragment = (DetailFragment)getSupportFragmentManager().
                        findFragmentByTag(TAG_DETAIL_FRAGMENT);
                if (fragment != null) {
                    fragment.saveProgressUpdate(progress);
                }
            }
        });
    }


    /**
     * onSaveFailed shows/performs what is needed in case saving video file failed.
     */
    public void onSaveFailed() {

        // The failure flag is cleared first, so a later observer does not act on the same failure
        // again.
        mVideoUtilityViewModel.resetSaveFailed();

        // Reset back to default state
        mOverwriteFile = false;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mDetailFragment != null) {
                    mDetailFragment.saveFailed();
                }
                Toast.makeText(DataActivity.this, R.string.message_file_save_failed,
                        Toast.LENGTH_SHORT).show();
            };
        });
    }


    /**
     * onSaveCompletion carries (almost) all the needed work when new measurement file
     * save operation has successfully completed.
     *
     * @param videoFilename Video filename
     * @param thumbnailFilename Thumbnail image filename
     */
    public void onSaveCompletion(final String videoFilename, final String thumbnailFilename) {

        mVideoUtilityViewModel.resetSaveInfo();

        // Set new mode and switch to using rename success info observer
        mMode = DisplayMode.NEW_SAVED;
        // Only the progress observer is removed. The save-failed, save-info and overwrite
        // observers stay registered for this activity.
        mVideoUtilityViewModel.getSaveProgress().removeObservers(this);
        mVideoUtilityViewModel.getRenameSuccessInfo().observe(this, mRenameSuccessInfoObserver);
        mVideoUtilityViewModel.getRenameFailureInfo().observe(this, mRenameFailureInfoObserver);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // We'll need to affix the measurement filename to the MeasurementData object. Get new ID for measurement.
                ArrayList<MeasurementData> measurements = MeasurementDataJson.read(DataActivity.this);
                long maxID = -1;
                long removeID = -1;

                // Record new title (we need this to stay consistent with our actual video clip file name)
                int i = videoFilename.lastIndexOf(".mp4");
                if (i != -1) {
                    mNewMeasurement.setTitle(videoFilename.substring(0, i));
                }

                if (mOverwriteFile) {

                    // Search for item to be removed
                    for (int index = 0; index < measurements.size(); index++) {
                        MeasurementData measurement = measurements.get(index);
                        // Overwrite mode reuses the ID of the stored entry whose title equals the
                        // new title, so the archive item keeps its identity. If no entry matches,
                        // the measurement is added under a new ID below.
                        if (measurement.getTitle().equals(mNewMeasurement.getTitle())) {
                            removeID = measurement.getID();
                            break;
                        }
                    }
                }

                if (removeID != -1) {

                    // Remove old entry
                    onConfirmDelete(false, removeID, false);
                    measurements.remove(MeasurementData.getPosition(measurements, removeID));

                    mNewMeasurement.setID(removeID);
                    mNewMeasurement.setVideoFilename(videoFilename);
                    mNewMeasurement.setThumbnailFilename(thumbnailFilename);
                    measurements.add(mNewMeasurement);
                }
                else {

                    for (int index = 0; index < measurements.size(); index++) {
                        long ID = measurements.get(index).getID();
                        if (ID > maxID) {
                            maxID = ID;
                        }
                    }
                    // A new ID is one above the highest stored ID. IDs 0, 3 and 7 give 8, and an
                    // empty archive gives 0.
                    mNewMeasurement.setID(maxID + 1);
                    mNewMeasurement.setVideoFilename(videoFilename);
                    mNewMeasurement.setThumbnailFilename(thumbnailFilename);
                    measurements.add(mNewMeasurement);
                }

                // Resave measurement json
                if (!MeasurementDataJson.write(DataActivity.this, measurements)) {
                    Toast.makeText(DataActivity.this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();
                    return;
                }

                // Tell DetailFragment saving is complete
                if (mDetailFragment != null) {
                    mDetailFragment.saveCompleted(mNewMeasurement);
                }

                Toast.makeText(DataActivity.this, R.string.message_file_saved, Toast.LENGTH_SHORT).show();

                // The overwrite flag is cleared only after a successful write. Every early return
                // above leaves it as it was.
                mOverwriteFile = false;
            };
        });
    }


    /**
     * onRenameFailed tells the user that renaming failed; if the file name exists,
     * the user is asked for another name.
     *
     * @param fileExists File exists
     * @param filename Filename
     */
    public void onRenameFailed(boolean fileExists, String filename) {

        mVideoUtilityViewModel.resetRenameFailureInfo();
        if (fileExists) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.over_write_dialog_title);
            dialogBuilder.setIcon(R.drawable.ic_warning_rounded_24px);
            dialogBuilder.setMessage(getString(R.string.rename_dialog_message, filename));
            dialogBuilder.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The dialog reopens in save-as mode so that another name can be entered.
                    showSaveDialog(true);
                }
            });
            dialogBuilder.show();
        }
        else {
            Toast.makeText(DataActivity.this, R.string.message_file_renaming_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onRenameSuccess is called to handle a successful renaming operation. We may use
     * rename operation also as save operation, when saving a file previously, possibly,
     * saved by the user, and thus having had its own name.
     *
     * @param newFilename New file name
     * @param mediaStore File is a media store file
     * @param newNameAsRequested File got the name the user asked for
     */
    public void onRenameSuccess(String newFilename, boolean mediaStore, boolean newNameAsRequested) {

        mVideoUtilityViewModel.resetRenameSuccessInfo();

        if (!mediaStore) {
            // Scan old and new video file paths
            String[] filename = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                    File.separator + "SPLCam" + File.separator + mDetailFragment.getMeasurementTitle() +
                    ".mp4",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
                            File.separator + "SPLCam" + File.separator + newFilename +
                            ".mp4"
            };
            MediaScannerConnection.scanFile(this, filename, null, null);
        }

        // The stored video filename is always the new title plus ".mp4".
        String videoFilename = newFilename + ".mp4";

        ArrayList<MeasurementData> measurements = MeasurementDataJson.read(DataActivity.this);
        // Rename results only arrive while a detail view is shown, because the rename observers
        // are removed when leaving ARCHIVE_DETAIL.
        long ID = mDetailFragment.getMeasurementId();
        int position = MeasurementData.getPosition(measurements, ID);

        // If the measurement is no longer in the JSON list, nothing is updated and no message is
        // shown.
        if (position != -1) {
            MeasurementData measurementData = measurements.get(position);
            measurementData.setTitle(newFilename);
            measurementData.setVideoFilename(videoFilename);
            measurements.set(position, measurementData);

            // Send to detail fragment new title
            mDetailFragment.renameCompleted(newFilename);

            // Send new title also to archive adapter item
            ArchiveFragment fragment = (ArchiveFragment)getSupportFragmentManager().
                    findFragmentByTag(TAG_ARCHIVE_FRAGMENT);
            if (fragment != null) {
                fragment.updateItemName(ID, newFilename);
            }

            // Resave measurement json
            if (!MeasurementDataJson.write(this, measurements)) {
                Toast.makeText(this, R.string.failed_to_write_measurements_json_file, Toast.LENGTH_LONG).show();
            }
            else {
                if (newNameAsRequested) {
                    Toast.makeText(DataActivity.this, R.string.message_file_renamed, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Notify user that we did use a different file name
                    Toast.makeText(DataActivity.this, getString(R.string.message_file_renamed_file_existed, newFilename),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
