package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.gl.GlShadowEGL14;
import com.pribezo.splcam.gl.GlShadowEGLExt;
import com.pribezo.splcam.gl.GlShadowGLES20;
import com.pribezo.splcam.gl.GlShadowMediaCodec;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings and the calibration, opened from the camera screen of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlShadowEGL14.class, GlShadowEGLExt.class, GlShadowGLES20.class,
        GlShadowSurfaceTexture.class, GlShadowMediaCodec.class})
public class SettingsTest {

    // Set either by a test, which can feed its own tone first, or by openSettings; openSettings
    // reuses it when it is already set.
    private ActivityController<MainActivity> main;
    private ActivityController<PreferencesActivity> settings;
    // Kept so receiveResult can pair the settings' result with the request that started them.
    private Intent settingsIntent;

    @After
    public void tearDown() {
        // settings is null when a test never opened them, and already destroyed when
        // backToCameraScreen ran, so both cases are skipped.
        if (settings != null && !settings.get().isDestroyed()) {
            settings.pause().stop().destroy();
        }
        AppHost.reset();
    }

    /** MainActivity hears a tone; its camera screen's settings button opens PreferencesActivity. */
    private PreferencesActivity openSettings() {
        if (main == null) {
            // The tone is fed before MainActivity starts, so its analyzer hears it from the start.
            AppHost.feedTone(0.05);
            main = AppHost.startMain();
        }
        AppHost.cameraFragment(main.get()).requireView().findViewById(R.id.camera_settings_button).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and the activity is built by hand.
        settingsIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping main mimics the settings screen covering it.
        main.pause().stop();
        settings = Robolectric.buildActivity(PreferencesActivity.class, settingsIntent).setup();
        return settings.get();
    }

    /** Back out of the settings; MainActivity gets their result and comes to the front again. */
    private void backToCameraScreen() {
        PreferencesActivity activity = settings.get();
        // One back press may only leave a sub-screen, as the tests' own onBackPressed calls do, so
        // it repeats until the activity finishes; each idle lets the fragment change run.
        while (!activity.isFinishing()) {
            activity.onBackPressed();
            AppHost.idle(50);
        }
        settings.pause();
        // Delivers the result code and intent the settings set, as onActivityResult would, before
        // main restarts and resumes.
        shadowOf(main.get()).receiveResult(settingsIntent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        main.restart().resume();
        settings.stop().destroy();
        // Later reads through renderer() need a renderer whose status is READY, so this blocks
        // until the camera fragment reports one.
        AppHost.waitFor(() -> renderer() != null && ReflectionHelpers.getField(AppHost.cameraFragment(main.get()),
                "mRendererStatus") == Camera2Fragment.RendererStatus.READY);
    }

    private Camera2Renderer renderer() {
        return ReflectionHelpers.getField(AppHost.cameraFragment(main.get()), "mRenderer");
    }

    /** The level the camera screen's indicator shows. */
    private float cameraLevel() {
        // The pause gives the indicator time to settle on the current level before mDisplayLevel
        // is read.
        AppHost.idle(2500);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer(), "mDecibelIndicator"), "mDisplayLevel");
    }

    /** The row of a preference in its list. */
    private static View row(PreferenceFragmentCompat fragment, int keyId) {
        Preference preference = fragment.findPreference(fragment.getString(keyId));
        RecyclerView list = fragment.getListView();
        // The preference adapter implements PreferencePositionCallback; the row must be laid out,
        // or findViewHolderForAdapterPosition returns null and the next line throws.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(preference);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row of a preference, as a finger would. */
    private static void click(PreferenceFragmentCompat fragment, int keyId) {
        row(fragment, keyId).performClick();
        AppHost.idle(50);
    }

    private static String summaryShown(PreferenceFragmentCompat fragment, int keyId) {
        return ((TextView) row(fragment, keyId).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Opens a sub-screen of the settings list. */
    private static PreferenceFragmentCompat subScreen(PreferencesActivity activity, int itemKeyId) {
        // Clicking an item of the main list opens its sub-screen, which is then looked up by its
        // tag.
        click((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment"), itemKeyId);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("sub_fragment");
    }

    /** Picks an entry of a list preference in its dialog. */
    private static void choose(PreferenceFragmentCompat fragment, int keyId, int index) {
        click(fragment, keyId);
        // The click on a list preference has just opened this dialog, so it is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry's child view must exist at that index, so only visible entries can be picked.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        AppHost.idle(50);
    }

    /** A finger on the middle of a view, held for this long; the window hands the touches on. */
    private static void press(View view, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, because the events go to the root view: a view at (100, 200) sized
        // 80 x 40 is touched at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between down and up lets repeat steps scheduled by a held press run, as in the
        // 500 ms minus press below.
        AppHost.idle(millis);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The calibration text. Robolectric's ViewAnimator shadow keeps its own displayed index, so
     * TextSwitcher.setText always writes its second child.
     */
    private static String calibrationShown(Activity activity) {
        TextSwitcher switcher = activity.findViewById(R.id.preferences_textswitcher);
        // Per the note above, the second child always holds the latest text.
        return ((TextView) switcher.getChildAt(1)).getText().toString();
    }

    /** The level the settings screen shows, once its analyzer has taken the calibration in. */
    private static float levelShown(Activity activity) {
        AppHost.idle(2500);
        // The text must be a plain number, or parseFloat throws.
        return Float.parseFloat(((TextView) activity.findViewById(R.id.preferences_db_view)).getText().toString());
    }

    @Test
    public void changedUpdateModeCalibrationAndResolutionReachCameraScreenOnReturn() {
        AppHost.feedTone(0.05);
        main = AppHost.startMain();
        // The level before any change is the baseline for the calibration check below.
        float before = cameraLevel();
        PreferencesActivity activity = openSettings();
        // A 50 ms press gives one +0.1 dB step.
        press(activity.findViewById(R.id.preferences_calibration_plus), 50);
        // Entry 1 of the update mode list is expected to be SLOW, as asserted below.
        choose(subScreen(activity, R.string.prefs_measurement_preferences_item), R.string.prefs_db_update_mode, 1);
        activity.onBackPressed();
        AppHost.idle(50);
        // Entry 0 of the resolution list is expected to give a 720 x 480 preview buffer.
        choose(subScreen(activity, R.string.prefs_camera_preferences_item), R.string.prefs_video_resolution, 0);
        backToCameraScreen();

        assertEquals(NoiseAnalyzer.UpdateMode.SLOW,
                ReflectionHelpers.getField(ReflectionHelpers.getField(main.get(), "mAnalyzer"), "mUpdateMode"));
        assertEquals(NoiseAnalyzer.UpdateMode.SLOW,
                ReflectionHelpers.getField(ReflectionHelpers.getField(renderer(), "mDecibelIndicator"), "mUpdateMode"));
        // The camera level should rise by the 0.1 dB step, within 0.03 dB.
        assertEquals(0.1f, cameraLevel() - before, 0.03f);
        // The preview buffer size is what GlShadowSurfaceTexture noted from setDefaultBufferSize.
        GlShadowSurfaceTexture preview = Shadow.extract(renderer().getPreviewTexture());
        assertEquals(720, preview.getDefaultBufferWidth());
        assertEquals(480, preview.getDefaultBufferHeight());
    }

    @Test
    public void plusAndMinusMoveCalibrationByATenthAndTheShownLevelWithIt() {
        PreferencesActivity activity = openSettings();
        // Opened from the camera screen, the settings show no help dialog, unlike the welcome path
        // tested last.
        assertNull(ShadowDialog.getLatestDialog());
        float level = levelShown(activity);
        // One step up: the text reads +0.1 dB and the shown level rises by 0.1.
        press(activity.findViewById(R.id.preferences_calibration_plus), 50);
        assertEquals("+0.1 dB", calibrationShown(activity));
        assertEquals(level + 0.1f, levelShown(activity), 0.01f);
        // Held for half a second, minus steps at 0, 125, 250, 375 and 500 ms.
        press(activity.findViewById(R.id.preferences_calibration_minus), 500);
        // Five minus steps from +0.1 give 0.1 − 0.5 = −0.4 dB.
        assertEquals("-0.4 dB", calibrationShown(activity));
        assertEquals(level - 0.4f, levelShown(activity), 0.01f);
    }

    @Test
    public void measurementSummaryShowsChosenModeInWords() {
        PreferencesActivity activity = openSettings();
        // Entry 2 of the update mode list should be described by the summary checked below.
        choose(subScreen(activity, R.string.prefs_measurement_preferences_item), R.string.prefs_db_update_mode, 2);
        // Back to the main list, whose measurement item summarizes the chosen mode.
        activity.onBackPressed();
        AppHost.idle(50);
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        assertEquals("Peak update, medium smoothing, 15 s graph",
                summaryShown(list, R.string.prefs_measurement_preferences_item));
    }

    @Test
    public void recordingLengthDialogStoresItsValueAndSummaryShowsIt() {
        PreferencesActivity activity = openSettings();
        PreferenceFragmentCompat measurement = subScreen(activity, R.string.prefs_measurement_preferences_item);
        click(measurement, R.string.prefs_measurement_time);
        // The click on the recording length row opened this custom dialog with a switch and two
        // pickers.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.time_length_switch)).setChecked(true);
        ((NumberPicker) dialog.findViewById(R.id.time_length_number_picker_minutes)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.time_length_number_picker_seconds)).setValue(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        // One minute and 30 seconds are stored as 90 seconds; the default 0 would show that
        // nothing was stored.
        assertEquals(90, activity.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE)
                .getInt(activity.getString(R.string.prefs_measurement_time), 0));
        // The summary writes the stored 90 seconds as 01:30.
        assertEquals("Stops after 01:30", summaryShown(measurement, R.string.prefs_measurement_time));
    }

    @Test
    public void welcomeCalibrationShowsTheHelpByItselfOnce() {
        main = AppHost.startMain();
        // The welcome flow's calibration starts PreferencesActivity for result, and that start
        // shows the help by itself.
        main.get().welcomeFragmentStartCalibration();
        settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.calibration_help),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();
        // After dismissing the help, recreating the activity must not show it again, so exactly
        // one dialog was ever shown.
        settings.recreate();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
