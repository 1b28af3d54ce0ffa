/*
 * Robolectric tests of MainActivity: the first-run agreement and welcome pages, the level readout
 * against a fed tone, release notes, the stored ad flag, the AMap location path and the lifetime
 * of the location client. AppHost arranges the camera, the microphone tone and preferences and
 * starts the screen, while private state such as the renderer's text box and the indicator levels
 * is read by reflection. The GL and codec shadows let the camera preview run, and the
 * PhoneGeocoder shadow answers address lookups with whatever a test puts in its addresses list.
 * After each test the first-run controller, if built, is ended and AppHost is reset.
 */
package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.amap.api.location.AMapLocation;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/** MainActivity's start, first run, release notes, ad flag and location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlShadowEGL14.class, GlShadowEGLExt.class, GlShadowGLES20.class,
        GlShadowSurfaceTexture.class, GlShadowMediaCodec.class, AppHost.PhoneGeocoder.class})
public class MainActivityTest {

    // Application context, used to read and seed the same preferences the activity uses.
    private final Context app = RuntimeEnvironment.getApplication();
    // Set only by the first-run test; held in a field so tearDown ends that activity even when an
    // assertion fails midway.
    private ActivityController<MainActivity> firstRun;

    @After
    public void tearDown() {
        if (firstRun != null) {
            firstRun.pause().stop().destroy();
        }
        AppHost.reset();
    }

    // Reads the camera fragment's mRenderer by reflection, then the named field of that renderer.
    private static Object rendererField(MainActivity activity, String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(AppHost.cameraFragment(activity), "mRenderer"), field);
    }

    @Test
    public void firstRunShowsAgreementThenWelcomeFlowThenCameraScreen() {
        AppHost.addBackCamera();
        AppHost.feedTone(0.01);
        // Built directly, so the first-run agreement dialog shows and no camera fragment exists
        // until it is accepted.
        firstRun = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = firstRun.get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(agreement.isShowing());
        assertNull(AppHost.cameraFragment(activity));

        agreement.findViewById(R.id.user_privacy_ok).performClick();
        AppHost.idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WelcomeFragment);
        activity.findViewById(R.id.privacy_popup_dialog_agree).performClick();
        // The user taps on through the pages and grants each permission asked for.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        // Up to six continue taps, stopping as soon as the camera fragment appears.
        for (int page = 0; page < 6 && AppHost.cameraFragment(activity) == null; page++) {
            AppHost.idle(500);
            activity.findViewById(R.id.welcome_continue_button).performClick();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the last request, so comparing it with
            // the one already answered grants each request once.
            if (request != null && request != answered) {
                answered = request;
                shadow.grantPermissions(request.requestedPermissions);
                // The grant is set in the shadow and the activity's callback is called directly,
                // since Robolectric shows no permission dialog.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
                // The permission dialog had paused the screen. After the location answer the
                // consent form is loading, and the button waits for it.
                firstRun.pause().resume();
                if (request.requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    assertFalse(activity.findViewById(R.id.welcome_continue_button).isEnabled());
                }
            }
        }
        // The camera screen counts as ready only when its fragment exists and its renderer reports
        // READY.
        AppHost.waitFor(() -> AppHost.cameraFragment(activity) != null
                && ReflectionHelpers.getField(AppHost.cameraFragment(activity), "mRendererStatus")
                == Camera2Fragment.RendererStatus.READY);
        // Finishing the flow clears the first-run flag in the preferences.
        assertFalse(PreferencesUtil.getFirstRunPreference(app, app.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE)));
    }

    @Test
    public void levelFollowsToneWithLeqMinMaxAndResetClearsThem() {
        AppHost.feedTone(0.005);
        MainActivity activity = AppHost.startMain().get();
        AppHost.idle(2500);
        float quiet = AppHost.indicator(activity, "mShownLevel");
        AppHost.feedTone(0.05);
        AppHost.idle(1500);
        float loud = AppHost.indicator(activity, "mShownLevel");
        // A tenfold amplitude step from 0.005 to 0.05 is 20·log10(10) = 20 dB, allowed within 1
        // dB; the idles give each level time to settle on screen.
        assertEquals(20.0, loud - quiet, 1.0);
        // Min stays at the quiet level and max follows the loud one, while Leq must lie strictly
        // between them with a 1 dB margin on each side.
        assertEquals(quiet, AppHost.indicator(activity, "mMinLevel"), 1.0);
        assertEquals(loud, AppHost.indicator(activity, "mMaxLevel"), 1.0);
        float leq = AppHost.indicator(activity, "mLeqLevel");
        assertTrue(leq > quiet + 1 && leq < loud - 1);

        activity.findViewById(R.id.camera_reset_button).performClick();
        // Reset makes Leq NaN at once, before any new sample arrives.
        assertTrue(Float.isNaN(AppHost.indicator(activity, "mLeqLevel")));
        AppHost.idle(1500);
        // Only the loud tone was heard since the reset.
        assertEquals(loud, AppHost.indicator(activity, "mMinLevel"), 1.0);
        assertEquals(loud, AppHost.indicator(activity, "mLeqLevel"), 1.0);
    }

    @Test
    public void releaseNotesShowOnceAfterUpdateAndNotAgainOnceDismissed() {
        AppHost.firstRunDone();
        // With first run done and a stored version code of 19, the first start shows the release
        // notes; after they are cancelled, the next start shows none.
        app.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.prefs_version_code), 19).commit();
        ActivityController<MainActivity> first = AppHost.startMain();
        MainActivity activity = first.get();
        DialogFragment notes = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("release_notes_dialog_fragment");
        assertNotNull(notes);
        notes.getView().findViewById(R.id.release_notes_dialog_cancel_button).performClick();
        AppHost.idle(100);
        // The first screen is ended before the second start, so only stored state carries over.
        first.pause().stop().destroy();

        MainActivity again = AppHost.startMain().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("release_notes_dialog_fragment"));
    }

    @Test
    public void storedAdFlagOneShowsPangleBannerAndFailedFetchTurnsItOff() {
        // A stored flag of 1 makes the start put one banner view into the container.
        SpUtil.saveAd(app, 1);
        ActivityController<MainActivity> first = AppHost.startMain();
        MainActivity activity = first.get();
        AppHost.idle(200);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_banner_container)).getChildCount());
        // The remote switch cannot be reached here; its failure stores 0 for the next start.
        AppHost.waitFor(() -> SpUtil.getAd(app) == 0);
        first.pause().stop().destroy();

        MainActivity next = AppHost.startMain().get();
        AppHost.idle(200);
        // The 0 stored by the failed fetch leaves the container empty on the next start.
        assertEquals(0, ((ViewGroup) next.findViewById(R.id.main_banner_container)).getChildCount());
    }

    @Test
    public void amapFixGoesIntoOverlayAndThroughTheAddressServiceIntoThePauseSummaryOnlyWithoutError() {
        MainActivity activity = AppHost.startMain().get();
        // Services started during startup are cleared, so only those started by the fixes are
        // seen.
        shadowOf(activity).clearStartedServices();
        AMapLocation failed = new AMapLocation("");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        failed.setCity("Nowhere");
        activity.mapLocationListener.onLocationChanged(failed);
        // A fix with an error code neither reaches the renderer's text box nor starts the address
        // service.
        assertFalse(((String) rendererField(activity, "mTextBoxString")).contains("Nowhere"));
        assertNull(shadowOf(activity).getNextStartedService());

        AMapLocation fix = new AMapLocation("");
        fix.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        fix.setDistrict("西湖区");
        fix.setNumber("12号");
        activity.mapLocationListener.onLocationChanged(fix);
        // A good fix appends, after the divider marker, a label followed by province, city,
        // district and number joined without separators.
        assertTrue(((String) rendererField(activity, "mTextBoxString")).endsWith("|%DIVIDER%|详细位置: 浙江省杭州市西湖区12号"));

        // Android runs the address service that the fix started; the phone's geocoder knows the place.
        Address place = new Address(Locale.CHINA);
        place.setThoroughfare("文三路");
        place.setSubThoroughfare("12号");
        place.setLocality("杭州市");
        place.setAdminArea("浙江省");
        place.setCountryName("中国");
        AppHost.PhoneGeocoder.addresses = List.of(place);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        // The started intent is handled synchronously here, with PhoneGeocoder answering the
        // lookup.
        Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().get().onHandleIntent(started);
        AppHost.idle(100);
        // The geocoded address replaces that label part: its parts are joined with |, and the
        // admin area and country with a comma.
        assertTrue(((String) rendererField(activity, "mTextBoxString")).endsWith("|%DIVIDER%|文三路 12号|杭州市|浙江省, 中国"));

        activity.findViewById(R.id.camera_play_button).performClick();
        Intent summary = shadowOf(activity).getNextStartedActivity();
        // The summary started by the play button gets the same address with newlines where the
        // text box has |, and its MeasurementData carries the fix's coordinates.
        assertEquals("文三路 12号\n杭州市\n浙江省, 中国", summary.getStringExtra(DataActivity.KEY_LOCATION_STRING));
        Location location = ((MeasurementData) summary.getBundleExtra(DataActivity.KEY_DATA_BUNDLE)
                .getParcelable(DataActivity.KEY_DATA)).getLocation();
        assertEquals(30.2741, location.getLatitude(), 1e-9);
        assertEquals(120.1551, location.getLongitude(), 1e-9);
    }

    @Test
    public void oneLocationClientServesTheScreenAndEndsWithIt() {
        ActivityController<MainActivity> main = AppHost.startMain();
        MainActivity activity = main.get();
        Object client = activity.mLocationClient;
        main.pause().resume();
        activity.findViewById(R.id.camera_reset_button).performClick();
        // One client serves the screen through pause and resume and a reset tap, and destroying
        // the screen clears the field.
        assertSame(client, activity.mLocationClient);
        main.pause().stop().destroy();
        assertNull(activity.mLocationClient);
    }
}
