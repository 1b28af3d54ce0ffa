/*
 * Opens the result and archive screens of DataActivity from the intents MainActivity starts. It
 * checks saving, renaming, deleting, sharing, sorting, the missing-video state, auto-stop by the
 * measurement-time preference, the pre-Q overwrite path and the data-only summary. setUp gives
 * each test fresh view-model and FileProvider caches, free space in the files folder, a
 * FakeMediaStore under the media store authority and a 3 s clip for every MediaPlayer. The helpers
 * run in a fixed order: record or stopRecording returns the started intent and registers extractor
 * tracks, open builds DataActivity, waitForVideo blocks until save is enabled, and saveAs or
 * enterName drive FileSaveDialogFragment. Archived entries are written straight to
 * MeasurementDataJson, with a store row per video.
 */
package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.gl.GlShadowEGL14;
import com.pribezo.splcam.gl.GlShadowEGLExt;
import com.pribezo.splcam.gl.GlShadowGLES20;
import com.pribezo.splcam.gl.GlShadowMediaCodec;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The result and archive screens, each opened as MainActivity opens it (record/stop,
 * play/pause and archive buttons of the camera screen). The recording's temp files are the real
 * chain's; their video and audio samples are the test's (ShadowMediaExtractor tracks), muxed by
 * VideoMuxer2. FakeMediaStore is the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlShadowEGL14.class, GlShadowEGLExt.class, GlShadowGLES20.class,
        GlShadowSurfaceTexture.class, GlShadowMediaCodec.class})
public class DataActivityTest {
    // Six video and three audio sample bytes, so a file muxed from both is 6 + 3 = 9 bytes long;
    // several tests check that length.
    private static final byte[] VIDEO = {1, 2, 3, 4, 5, 6};
    private static final byte[] AUDIO = {7, 8, 9};

    private final Context app = RuntimeEnvironment.getApplication();
    // The SDK level at construction; tearDown puts it back after a test lowers it to P.
    private final int sdk = Build.VERSION.SDK_INT;
    // A fresh instance per test from setUp; idOf and file look videos up by display name, for
    // example "Street.mp4".
    private FakeMediaStore store;

    @Before
    public void setUp() {
        // The view-model factory and FileProvider keep the first test's Application and folders;
        // each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // 1000 blocks total, free and available, so the files folder reports nonzero space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        // Registering under MediaStore.AUTHORITY sends the app's media store queries and inserts
        // to this FakeMediaStore.
        store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Every data source reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.extractorFindsFilesByDescriptor();
    }

    @After
    public void tearDown() {
        AppHost.reset();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    // ---- helpers ----

    /** Record for a while with the camera screen's record button; the intent MainActivity starts. */
    private Intent record(MainActivity main) throws Exception {
        // Start, 2000 ms of recording, then the same button stops it.
        main.findViewById(R.id.camera_record_button).performClick();
        AppHost.idle(2000);
        return stopRecording(main);
    }

    private static Intent stopRecording(MainActivity main) throws Exception {
        main.findViewById(R.id.camera_record_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only a NEW intent carries the temp video and audio uris that the two lines below read.
        assertEquals(DataActivity.DisplayMode.NEW, intent.getSerializableExtra(DataActivity.KEY_DISPLAY_MODE));
        // The tracks are registered after recording stops and before DataActivity opens, so when
        // VideoMuxer2 extracts these files it receives the test's bytes.
        addTrack(intent, DataActivity.KEY_TEMP_VIDEO_URI, MediaFormat.createVideoFormat("video/avc", 720, 480), VIDEO);
        addTrack(intent, DataActivity.KEY_TEMP_AUDIO_URI, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), AUDIO);
        return intent;
    }

    private static void addTrack(Intent intent, String key, MediaFormat format, byte[] samples) throws Exception {
        // The samples are registered under the temp file's canonical path, which serves as the
        // data-source key.
        String path = new File(((Uri) intent.getParcelableExtra(key)).getPath()).getCanonicalPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
    }

    private static MeasurementData measurement(Intent intent) {
        // The measurement is a Parcelable inside a bundle extra, not a direct extra of the intent.
        return intent.getBundleExtra(DataActivity.KEY_DATA_BUNDLE).getParcelable(DataActivity.KEY_DATA);
    }

    /** DataActivity as the intent MainActivity started opens it. */
    private static DataActivity open(Intent intent) {
        DataActivity activity = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
        // The 100 ms of idling lets work posted during setup run before the caller looks at views.
        AppHost.idle(100);
        return activity;
    }

    private static DataActivity archive(MainActivity main) {
        main.findViewById(R.id.camera_archive_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DataActivity.DisplayMode.ARCHIVE, intent.getSerializableExtra(DataActivity.KEY_DISPLAY_MODE));
        return open(intent);
    }

    private static void waitForVideo(DataActivity activity) {
        // The button is looked up on every poll, because the view can be missing at first; the
        // wait ends only once it exists and is enabled.
        AppHost.waitFor(() -> activity.findViewById(R.id.save_button) != null
                && activity.findViewById(R.id.save_button).isEnabled());
    }

    private static List<String> names(DataActivity archive) {
        RecyclerView list = archive.findViewById(R.id.archive_recycler_view);
        List<String> names = new ArrayList<>();
        // Reads the laid-out child rows in layout order, so the list matches what is on screen and
        // contains only rows that have been laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i).findViewById(R.id.archive_item_name_view)));
        }
        return names;
    }

    private static void openItem(DataActivity archive, int position) {
        RecyclerView list = archive.findViewById(R.id.archive_recycler_view);
        // position is a child index, so it points at the right row as long as every item is laid
        // out.
        list.getChildAt(position).performClick();
        waitForVideo(archive);
    }

    /** Save (or rename) pressed, the name typed into FileSaveDialogFragment and confirmed. */
    private static void saveAs(DataActivity activity, String name) {
        activity.findViewById(R.id.save_button).performClick();
        AppHost.idle(100);
        enterName(activity, name);
    }

    private static Dialog saveDialog(DataActivity activity) {
        // The fragment is found by its tag on each call instead of being kept, so the caller
        // always gets the dialog currently shown.
        return ((FileSaveDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_save_fragment")).getDialog();
    }

    private static void enterName(DataActivity activity, String name) {
        ((EditText) saveDialog(activity).findViewById(R.id.new_location_entry)).setText(name);
        saveDialog(activity).findViewById(R.id.new_location_save).performClick();
        AppHost.idle(100);
    }

    private static AlertDialog alert() {
        // Whatever dialog was shown last, cast to AppCompat's AlertDialog; call it only while such
        // an alert is the newest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the given DialogInterface button, then idles 100 ms so the click's work runs.
        dialog.getButton(button).performClick();
        AppHost.idle(100);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private List<String> archivedTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the stored JSON archive, not the screen, and joins ID and title with a colon, for
        // example "0:Forest".
        for (MeasurementData m : MeasurementDataJson.read(app)) {
            titles.add(m.getID() + ":" + m.getTitle());
        }
        return titles;
    }

    /**
     * Archived measurements with their videos in the media store. Those named "pub..." were saved
     * by path before Android Q; the media store has them only from indexing Movies/SPLCam.
     */
    private void archived(MeasurementData... items) throws Exception {
        for (MeasurementData m : items) {
            // The title plus ".mp4", for example "Park" becomes "Park.mp4", which is the display
            // name the store rows are looked up by.
            m.setVideoFilename(m.getTitle() + ".mp4");
            // A title such as "pub-old" clears the media-store flag; every other title sets it.
            m.setMediaStore(!m.getTitle().startsWith("pub"));
            // Every item gets a store row with the six video bytes, including pub items.
            store.add(m.getVideoFilename(), VIDEO);
        }
        // write reports whether it succeeded; the items are passed as a new ArrayList.
        assertTrue(MeasurementDataJson.write(app, new ArrayList<>(Arrays.asList(items))));
    }

    private static MeasurementData item(long id, String title, long date, float average, long length) {
        // Max and min lie 10 above and below the average. item(0, "Park", 1000, 60, 5000) gives
        // 60, 70 and 50, A weighting, portrait orientation, date 1000 and a 5000 ms length.
        return new MeasurementData(id, title, NoiseAnalyzer.WeightingMode.A, new Date(date), average,
                average + 10, average - 10, length, Camera2Fragment.Orientation.PORTRAIT);
    }

    /** The result screen shows the measurement's average, max and min. */
    private static void assertLevels(MeasurementData m, DataActivity result) {
        // Formatted in the default locale with one decimal each and joined by spaces, to match the
        // three views read in turn; 60, 70 and 50 read "60.0 70.0 50.0".
        assertEquals(String.format(Locale.getDefault(), "%.1f %.1f %.1f", m.getAverage(), m.getMax(), m.getMin()),
                text(result.findViewById(R.id.average_value)) + " " + text(result.findViewById(R.id.max_value))
                        + " " + text(result.findViewById(R.id.min_value)));
    }

    private static Intent sharedVideo(DataActivity activity) {
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The read grant must be set on the inner SEND intent, the one handed to the chosen app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    // ---- jobs ----

    @Test
    public void recordThenSaveStoresTheVideoAndTheArchiveListsIt() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE);
        // A countdown of 0 makes the next save show the interstitial.
        prefs.edit().putInt(app.getString(R.string.interstitial_save_ad_countdown), 0).commit();
        AppHost.feedTone(0.01);
        MainActivity main = AppHost.startMain().get();
        // While recording, the level follows the microphone.
        main.findViewById(R.id.camera_record_button).performClick();
        AppHost.idle(1500);
        // The level shown at the quiet tone, after 1.5 s of recording.
        float quiet = AppHost.indicator(main, "mShownLevel");
        AppHost.feedTone(0.1);
        AppHost.idle(1500);
        // The tone grows tenfold, from 0.01 to 0.1, which is 20·log10(10) = 20 dB; the shown level
        // must rise by that amount within 1 dB.
        assertEquals(20.0, AppHost.indicator(main, "mShownLevel") - quiet, 1.0);
        Intent intent = stopRecording(main);
        MeasurementData recorded = measurement(intent);
        // The audio temp file handed to the result screen holds the encoded samples.
        assertTrue(new File(((Uri) intent.getParcelableExtra(DataActivity.KEY_TEMP_AUDIO_URI)).getPath()).length() > 0);
        DataActivity result = open(intent);
        waitForVideo(result);

        assertLevels(recorded, result);
        // The play control drives the activity's VideoUtilityViewModel, whose player state must
        // read PLAYING straight after the click.
        result.findViewById(R.id.controls_play_button).performClick();
        assertEquals(VideoUtilityViewModel.PlayerState.PLAYING, new ViewModelProvider(result)
                .get(VideoUtilityViewModel.class).getPlayerState().getValue());

        // The banner container's first child is the ad view.
        assertTrue(((ViewGroup) result.findViewById(R.id.detail_banner_container)).getChildAt(0) instanceof AdView);

        saveAs(result, "Street");
        assertEquals(app.getString(R.string.message_file_saved), ShadowToast.getTextOfLatestToast());
        // The stored Street.mp4 holds the muxed 6 + 3 = 9 bytes.
        assertEquals(VIDEO.length + AUDIO.length, store.file(store.idOf("Street.mp4")).length());
        // The save countdown was over: the interstitial shows, and its end starts the countdown again.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("Ad", text(((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)));
        ad.dismiss();
        AppHost.idle(100);
        // After the ad is dismissed, the countdown is back at the save_ad_count resource value.
        assertEquals(app.getResources().getInteger(R.integer.save_ad_count),
                PreferencesUtil.getSaveInterstitialAdCountdown(app, prefs));

        DataActivity archive = archive(main);
        assertEquals(List.of("Street"), names(archive));
        RecyclerView list = archive.findViewById(R.id.archive_recycler_view);
        // Two 1.5 s idles passed between the record clicks, so the length is at least 2000 ms; the
        // row shows it as whole seconds, via getTimeString of length / 1000.
        assertTrue(recorded.getLength() >= 2000);
        assertEquals(MiscUtils.getTimeString((int) (recorded.getLength() / 1000)),
                text(list.getChildAt(0).findViewById(R.id.archive_item_duration_view)));
    }

    @Test
    public void aRecordingLengthThatIsOnEndsTheRecordingByItselfAndOffLeavesItRunning() {
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE);
        // A measurement time of 2 makes the recording end on its own.
        prefs.edit().putInt(app.getString(R.string.prefs_measurement_time), 2).commit();
        ActivityController<MainActivity> main = AppHost.startMain();
        main.get().findViewById(R.id.camera_record_button).performClick();
        // There is no stop click; the test waits until the screen itself starts DataActivity.
        AppHost.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DataActivity.DisplayMode.NEW, intent.getSerializableExtra(DataActivity.KEY_DISPLAY_MODE));
        long length = measurement(intent).getLength();
        // 2000 ≤ length < 3000 ms shows that the two-second limit took effect.
        assertTrue(length >= 2000 && length < 3000);

        // A negative value turns the limit off; the pause and resume come between this change and
        // the next recording.
        prefs.edit().putInt(app.getString(R.string.prefs_measurement_time), -2).commit();
        main.pause().resume();
        AppHost.idle(1000);
        main.get().findViewById(R.id.camera_record_button).performClick();
        // 3.5 s is past the former 2 s limit, yet no activity starts and isRecording still returns
        // true.
        AppHost.idle(3500);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(ReflectionHelpers.callInstanceMethod(AppHost.cameraFragment(main.get()), "isRecording"));
    }

    @Test
    public void anArchivedItemWhoseVideoIsGoneSaysSoAndCannotPlay() throws Exception {
        MeasurementData gone = item(0, "Gone", 1000, 60, 5000);
        gone.setVideoFilename("Gone.mp4");   // deleted outside the app: no media store row
        gone.setMediaStore(true);
        // Only the JSON entry is written, with no store row for Gone.mp4.
        assertTrue(MeasurementDataJson.write(app, new ArrayList<>(List.of(gone))));
        DataActivity archive = archive(AppHost.startMain().get());
        ((RecyclerView) archive.findViewById(R.id.archive_recycler_view)).getChildAt(0).performClick();
        AppHost.idle(500);

        // With no store row, the video area shows the missing-video text, and play, save and share
        // stay disabled.
        assertEquals(app.getString(R.string.missing_video_message), text(archive.findViewById(R.id.video_preparing_view)));
        assertFalse(archive.findViewById(R.id.controls_play_button).isEnabled());
        assertFalse(archive.findViewById(R.id.save_button).isEnabled());
        assertFalse(archive.findViewById(R.id.share_button).isEnabled());
    }

    @Test
    public void renameAsksForAnotherNameWhileTheNameIsInUse() throws Exception {
        // The first visit lists by date ascending, so Park (date 1000) is row 0 and Lake (2000) is
        // row 1.
        archived(item(0, "Park", 1000, 60, 5000), item(1, "Lake", 2000, 50, 6000));
        DataActivity archive = archive(AppHost.startMain().get());
        openItem(archive, 0);

        // Lake already belongs to the other entry, so an alert appears instead of a rename.
        saveAs(archive, "Lake");
        assertEquals(app.getString(R.string.rename_dialog_message, "Lake"), message(alert()));
        // The positive button leads back to the name entry.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        enterName(archive, "Forest");

        assertEquals(app.getString(R.string.message_file_renamed), ShadowToast.getTextOfLatestToast());
        // IDs stay put: entry 0 is now Forest. Its store row was renamed, since Forest.mp4 exists
        // and Park.mp4 does not.
        assertEquals(List.of("0:Forest", "1:Lake"), archivedTitles());
        assertNotNull(store.idOf("Forest.mp4"));
        assertNull(store.idOf("Park.mp4"));
        // Back leaves the detail view; after idling, the list must show the new title.
        archive.onBackPressed();
        AppHost.idle(500);
        assertEquals(List.of("Forest", "Lake"), names(archive));
    }

    @Test
    public void shareSendsTheVideoUriWithTypeMp4() throws Exception {
        archived(item(0, "pub-old", 1000, 60, 5000));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Movies/SPLCam is where pre-Q saves by path are kept; pub-old.mp4 goes there with the six
        // video bytes.
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SPLCam");
        assertTrue(movies.mkdirs());
        Files.write(new File(movies, "pub-old.mp4").toPath(), VIDEO);
        // As on a device, the public Movies folder lies in the external storage.
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).toPath(),
                movies.getParentFile().toPath());
        MainActivity main = AppHost.startMain().get();
        // Records for 2 s, stops, registers the test tracks and opens the result screen.
        DataActivity result = open(record(main));
        waitForVideo(result);

        // Unsaved: the muxed file in the cache, through the FileProvider.
        Uri muxed = sharedVideo(result).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name after the last slash is cut off, leaving the provider authority and the
        // cache path.
        assertEquals("content://com.pribezo.splcam.fileprovider/cache/", muxed.toString().replaceAll("[^/]*$", ""));
        // The shared stream must hold the muxed 6 + 3 = 9 bytes.
        assertEquals(VIDEO.length + AUDIO.length, result.getContentResolver().openInputStream(muxed).available());
        // Saved: the media store entry.
        saveAs(result, "Street");
        // Once saved, the shared uri is the store's videos uri with the id of Street.mp4 appended.
        assertEquals(Uri.withAppendedPath(FakeMediaStore.VIDEOS, "" + store.idOf("Street.mp4")),
                sharedVideo(result).getParcelableExtra(Intent.EXTRA_STREAM));
        // Archived outside the media store: the file in Movies/SPLCam, through the FileProvider.
        DataActivity archive = archive(main);
        // pub-old's row is found by name, because the archive now also lists Street.
        openItem(archive, names(archive).indexOf("pub-old"));
        assertEquals(Uri.parse("content://com.pribezo.splcam.fileprovider/movies/pub-old.mp4"),
                sharedVideo(archive).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheEntryAndTheVideoOnlyWhenChosen() throws Exception {
        // Three entries in date order A, B, C, each with a store row.
        archived(item(0, "A", 1000, 60, 5000), item(1, "B", 2000, 50, 6000), item(2, "C", 3000, 40, 7000));
        DataActivity archive = archive(AppHost.startMain().get());

        // From the detail view, with "also delete the video file" unticked.
        openItem(archive, 0);
        archive.findViewById(R.id.result_delete_button).performClick();
        AppHost.idle(100);
        // The click on the alert's first list item is what leaves the video option unticked; A.mp4
        // keeps its store row afterwards.
        alert().getListView().performItemClick(null, 0, 0);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The entry leaves the JSON at once; the list is checked only after 500 ms of idling.
        assertEquals(List.of("1:B", "2:C"), archivedTitles());
        assertNotNull(store.idOf("A.mp4"));
        AppHost.idle(500);
        assertEquals(List.of("B", "C"), names(archive));

        // In the archive's delete mode, the video going with it.
        shadowOf(archive).clickMenuItem(R.id.menu_item_delete);
        RecyclerView list = archive.findViewById(R.id.archive_recycler_view);
        list.getChildAt(0).performClick();
        shadowOf(archive).clickMenuItem(R.id.menu_item_delete);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("2:C"), archivedTitles());
        // This time B.mp4's store row goes as well.
        assertNull(store.idOf("B.mp4"));
        AppHost.idle(100);
        assertEquals(List.of("C"), names(archive));
    }

    @Test
    public void aTapOnARowBeingRemovedIsIgnored() throws Exception {
        archived(item(0, "A", 1000, 60, 5000), item(1, "B", 2000, 50, 6000));
        DataActivity archive = archive(AppHost.startMain().get());
        // Row 0 (A) is kept as a View so it can be tapped again after its entry is gone.
        View removed = ((RecyclerView) archive.findViewById(R.id.archive_recycler_view)).getChildAt(0);
        shadowOf(archive).clickMenuItem(R.id.menu_item_delete);
        removed.performClick();
        shadowOf(archive).clickMenuItem(R.id.menu_item_delete);
        // Confirming deletes A; the later taps hit a row that is being removed.
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        // The row still fades out when it is tapped, outside delete mode and in it.
        removed.performClick();
        shadowOf(archive).clickMenuItem(R.id.menu_item_delete);
        removed.performClick();
        AppHost.idle(100);
        // Neither tap may select the removed row: the delete item stays disabled, and only B is
        // left in the archive.
        assertFalse(((Toolbar) archive.findViewById(R.id.data_activity_toolbar)).getMenu()
                .findItem(R.id.menu_item_delete).isEnabled());
        assertEquals(1, archivedTitles().size());
    }

    @Test
    public void theArchiveBehindTheDetailViewTakesASortAndListsNothing() throws Exception {
        archived(item(0, "b", 1000, 60, 5000), item(1, "a", 2000, 50, 6000));
        DataActivity archive = archive(AppHost.startMain().get());
        openItem(archive, 0);
        ArchiveFragment fragment = (ArchiveFragment) archive.getSupportFragmentManager()
                .findFragmentByTag("tag_archive_fragment");

        // While the detail view is open, a sort call leaves the fragment's measurement list empty.
        fragment.setSortMode(ArchiveAdapter.SortMode.ALPHABETIC, false);
        assertEquals(List.of(), fragment.getMeasurements());
        archive.onBackPressed();
        AppHost.idle(500);
        // Back on the list, both entries are shown again.
        assertEquals(2, names(archive).size());
    }

    @Test
    public void theDetailVideoKeepsTheClipsAspectRatioWhenTheScreenIsCreatedAgain() throws Exception {
        archived(item(0, "Park", 1000, 60, 5000));
        MainActivity main = AppHost.startMain().get();
        main.findViewById(R.id.camera_archive_button).performClick();
        // The controller is kept so that recreate can be called later.
        ActivityController<DataActivity> archive = Robolectric.buildActivity(DataActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AppHost.idle(100);
        openItem(archive.get(), 0);
        // The player knows the clip's size, as a device's does, when the surface is handed over.
        MediaPlayer player = ReflectionHelpers.getField(
                new ViewModelProvider(archive.get()).get(VideoUtilityViewModel.class), "mMediaPlayer");
        // The shadow player is given a 720 x 480 clip size before the surface is handed over.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 720);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
        TextureView view = archive.get().findViewById(R.id.video_texture_view);
        // Calling the listener directly hands the player a surface at the view's current size,
        // which must produce a non-identity transform.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        Matrix shown = view.getTransform(null);
        assertFalse(shown.isIdentity());

        // Created again, as on rotation: no transform before layout, the same one with the new surface.
        archive.recreate();
        view = archive.get().findViewById(R.id.video_texture_view);
        // Straight after recreate, before layout gives the view a size, all nine matrix values
        // must still be numbers.
        float[] values = new float[9];
        view.getTransform(null).getValues(values);
        for (float v : values) {
            assertFalse(Float.isNaN(v));
        }
        AppHost.idle(100);
        // After layout, the new view must carry the same matrix as before.
        assertEquals(shown, view.getTransform(null));
    }

    @Test
    public void archiveSortsByEachKeyAndTheCurrentKeyAgainReversesIt() throws Exception {
        // Dates 1000, 3000 and 2000, averages 70, 50 and 60, and lengths 20 s, 10 s and 30 s, for
        // b, C and a.
        archived(item(0, "b", 1000, 70, 20000), item(1, "C", 3000, 50, 10000), item(2, "a", 2000, 60, 30000));
        MainActivity main = AppHost.startMain().get();
        DataActivity archive = archive(main);
        // The first visit lists by date ascending: b (1000), a (2000), C (3000).
        assertEquals(List.of("b", "a", "C"), names(archive));

        // Date is already the current key, so choosing it again reverses the order to C, a, b.
        sort(archive, R.id.archive_sort_menu_date);
        assertEquals(List.of("C", "a", "b"), names(archive));
        // A new key starts ascending; titles compare without regard to case, so C comes after b.
        sort(archive, R.id.archive_sort_menu_title);
        assertEquals(List.of("a", "b", "C"), names(archive));
        sort(archive, R.id.archive_sort_menu_title);
        assertEquals(List.of("C", "b", "a"), names(archive));
        // Averages 50, 60 and 70 give C, a, b.
        sort(archive, R.id.archive_sort_menu_average);
        assertEquals(List.of("C", "a", "b"), names(archive));
        // Lengths 10, 20 and 30 s give C, b, a; choosing length again reverses this to a, b, C.
        sort(archive, R.id.archive_sort_menu_length);
        assertEquals(List.of("C", "b", "a"), names(archive));
        sort(archive, R.id.archive_sort_menu_length);
        assertEquals(List.of("a", "b", "C"), names(archive));

        // The choice is kept for the next visit, and the menu names the current order.
        DataActivity again = archive(main);
        // A new visit from the camera screen keeps the reversed length order.
        assertEquals(List.of("a", "b", "C"), names(again));
        shadowOf(again).clickMenuItem(R.id.menu_item_sort);
        assertEquals(app.getString(R.string.settings_archive_sort_item_length),
                ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.archive_sort_menu_length).getTitle().toString());
    }

    // Opens the sort popup from the toolbar and passes the chosen item straight to the popup's
    // click listener, then idles 100 ms so the list can reorder.
    private static void sort(DataActivity archive, int item) {
        shadowOf(archive).clickMenuItem(R.id.menu_item_sort);
        ArchiveSortPopupMenu menu = (ArchiveSortPopupMenu) ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        AppHost.idle(100);
    }

    @Test
    public void savingUnderANameInUseAsksForAnotherName() throws Exception {
        // Street is already archived, with a six-byte video.
        archived(item(0, "Street", 1000, 60, 5000));
        MainActivity main = AppHost.startMain().get();
        DataActivity result = open(record(main));
        waitForVideo(result);

        saveAs(result, "Street");
        assertEquals(app.getString(R.string.rename_dialog_message, "Street"), message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The name entry comes back still holding the rejected name.
        assertEquals("Street", text(saveDialog(result).findViewById(R.id.new_location_entry)));
        enterName(result, "Street 2");

        // The new recording becomes entry 1, "Street 2". Street.mp4 keeps its six bytes rather
        // than the new file's nine.
        assertEquals(List.of("0:Street", "1:Street 2"), archivedTitles());
        assertEquals(VIDEO.length, store.file(store.idOf("Street.mp4")).length());
    }

    @Test
    public void beforeAndroidQAVideoOfTheSameNameIsReplacedAndListedOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SPLCam");
        assertTrue(movies.mkdirs());
        File street = new File(movies, "Street.mp4");
        Files.write(street.toPath(), new byte[]{0});   // left behind, in no archive entry
        ActivityController<MainActivity> main = AppHost.startMain();

        // The first save replaces a file no entry names, the second the first one's video and entry.
        for (int i = 0; i < 2; i++) {
            // Clears the previous pass's toasts so the check below reads this pass's toast.
            ShadowToast.reset();
            Intent intent = record(main.get());
            // SDK_INT is lowered to P after recording and before the result screen opens, so that
            // screen runs as on Android P.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            DataActivity result = open(intent);
            waitForVideo(result);
            saveAs(result, "Street");
            // Before Q, a name in use leads to an overwrite prompt rather than a request for
            // another name.
            assertEquals(app.getString(R.string.over_write_dialog_message, "Street"), message(alert()));
            press(alert(), DialogInterface.BUTTON_POSITIVE);

            assertEquals(app.getString(R.string.message_file_saved), ShadowToast.getTextOfLatestToast());
            // After each pass there is still a single entry 0, and Street.mp4 has grown from its 1
            // byte to the muxed 9.
            assertEquals(List.of("0:Street"), archivedTitles());
            assertEquals(VIDEO.length + AUDIO.length, street.length());
            // SDK_INT is restored before the camera screen resumes for the next pass.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            main.pause().resume();
            AppHost.idle(1000);
        }
    }

    @Test
    public void pauseShowsTheSummaryWithoutVideo() {
        AppHost.feedTone(0.1);
        MainActivity main = AppHost.startMain().get();
        // Two seconds of metering without recording, then the play button hands over the summary.
        AppHost.idle(2000);
        main.findViewById(R.id.camera_play_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A pause produces NEW_DATA_ONLY, whose intent still carries a measurement.
        assertEquals(DataActivity.DisplayMode.NEW_DATA_ONLY, intent.getSerializableExtra(DataActivity.KEY_DISPLAY_MODE));
        MeasurementData summary = measurement(intent);
        DataActivity result = open(intent);

        assertTrue(summary.getAverage() > 0);
        assertLevels(summary, result);
        assertEquals(MiscUtils.getTimeString((int) (summary.getLength() / 1000)), text(result.findViewById(R.id.measurement_time_view)));
        String location = intent.getStringExtra(DataActivity.KEY_LOCATION_STRING);
        // If the intent carries no location, the screen shows the no_location text.
        assertEquals(location != null ? location : app.getString(R.string.no_location),
                text(result.findViewById(R.id.measurement_location_view)));
        // This mode has no video view.
        assertNull(result.findViewById(R.id.video_texture_view));
    }
}
