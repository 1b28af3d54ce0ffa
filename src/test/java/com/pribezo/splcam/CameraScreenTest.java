/*
 * Drives the camera screen inside a Robolectric-hosted MainActivity, with GL, EGL, surface-texture
 * and codec shadows, and checks what leaves it. That covers the preview session once the renderer
 * is READY, the PNG written by the snapshot button, the encoder format picked from the resolution
 * preference, indicator settings reaching the renderer, the timer after the screen closes, and
 * both OBJ loaders. Each test obtains its activity from AppHost.startMain, and tearDown calls
 * AppHost.reset after every test. Renderer state is read by reflection, so these tests depend on
 * the field names mRenderer, mDecibelIndicator, mTimerHandler and mTimeRunnable.
 */
package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.SeekBar;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.gl.GlShadowEGL14;
import com.pribezo.splcam.gl.GlShadowEGLExt;
import com.pribezo.splcam.gl.GlShadowGLES20;
import com.pribezo.splcam.gl.GlShadowMediaCodec;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The camera screen (Camera2Fragment with Camera2Renderer) as MainActivity hosts it, on
 * a 1080 x 1920 phone screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {GlShadowEGL14.class, GlShadowEGLExt.class, GlShadowGLES20.class,
        GlShadowSurfaceTexture.class, GlShadowMediaCodec.class})
public class CameraScreenTest {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    // Goes two reflection hops deep, from the fragment to mRenderer to mDecibelIndicator, and
    // returns the named field of the indicator; if any hop is renamed, getField fails at run time
    // rather than at compile time.
    private static Object indicator(Camera2Fragment fragment, String field) {
        Object renderer = ReflectionHelpers.getField(fragment, "mRenderer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mDecibelIndicator"), field);
    }

    @Test
    public void rendererReadyStartsCameraPreviewAndSnapshotIsPngOfViewSize() {
        MainActivity activity = AppHost.startMain().get();
        Camera2Fragment fragment = AppHost.cameraFragment(activity);
        // Both must hold as soon as startMain returns: the renderer reports READY and a preview
        // session already exists, with no extra idling in between.
        assertEquals(Camera2Fragment.RendererStatus.READY, ReflectionHelpers.getField(fragment, "mRendererStatus"));
        assertNotNull(ReflectionHelpers.getField(fragment, "mPreviewSession"));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert without a provider answers id 1.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Registering a stream for that uri captures every byte the fragment writes to the image
        // row it inserts.
        resolver.registerOutputStream(uri, png);
        activity.findViewById(R.id.camera_snapshot_button).performClick();
        // The fragment's toast follows the written file.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        ByteBuffer bytes = ByteBuffer.wrap(png.toByteArray());
        // A PNG begins with the well-known signature 0x89 'P' 'N' 'G'. After the 8-byte signature
        // come the IHDR length and type, so bytes 16 and 20 hold the width and height, which
        // ByteBuffer reads big-endian by default.
        assertEquals(0x89504E47, bytes.getInt(0));
        TextureView view = activity.findViewById(R.id.camera_texture_view);
        assertEquals(view.getWidth(), bytes.getInt(16));
        assertEquals(view.getHeight(), bytes.getInt(20));
    }

    @Test
    public void recordingWritesVideoAtChosenResolution() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the low resolution is stored before startMain creates
        // the screen.
        app.getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.prefs_video_resolution), app.getString(R.string.prefs_video_resolution_low)).commit();
        AppHost.feedTone(0.01);
        MainActivity activity = AppHost.startMain().get();
        activity.findViewById(R.id.camera_record_button).performClick();
        // The same button both starts and stops recording; the half second in between gives the
        // encoder frames to write, so the file has a nonzero length.
        AppHost.idle(500);
        activity.findViewById(R.id.camera_record_button).performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), result.getComponent().getClassName());
        File video = new File(((Uri) result.getParcelableExtra("key_temp_video_uri")).getPath());
        assertTrue(video.length() > 0);
        // The low setting must yield a 720 x 480 encoder input surface, as read from the last
        // format the codec shadow was configured with.
        MediaFormat format = GlShadowMediaCodec.getLastInputSurfaceFormat();
        assertEquals(720, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void indicatorSettingsReachRenderer() {
        MainActivity activity = AppHost.startMain().get();
        Camera2Fragment fragment = AppHost.cameraFragment(activity);
        activity.findViewById(R.id.camera_indicator_settings_button).performClick();
        AppHost.idle(500);

        activity.findViewById(R.id.indicator_smoothing_high_button).performClick();
        activity.findViewById(R.id.indicator_update_freq_slow_button).performClick();
        // The scale is read after the smoothing and update-frequency choices and before the key
        // press, so the comparison isolates the size bar.
        float scale = (float) indicator(fragment, "mScale");
        SeekBar size = activity.findViewById(R.id.indicator_size_seek_bar);
        // DPAD_LEFT lowers the seek bar's progress by one key step; the renderer must see this as
        // a smaller mScale.
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        assertEquals(GLDecibelIndicator.SmoothingLevel.HIGH, indicator(fragment, "mSmoothingLevel"));
        assertEquals(NoiseAnalyzer.UpdateMode.SLOW, indicator(fragment, "mUpdateMode"));
        assertTrue((float) indicator(fragment, "mScale") < scale);
    }

    @Test
    public void closedScreenLeavesNoClockRunning() {
        MainActivity activity = AppHost.startMain().get();
        Camera2Fragment fragment = AppHost.cameraFragment(activity);
        // Here reset serves as closing the screen; afterwards the fragment's timer handler must
        // hold no pending mTimeRunnable.
        AppHost.reset();
        Handler timer = ReflectionHelpers.getField(fragment, "mTimerHandler");
        assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(fragment, "mTimeRunnable")));
    }

    @Test
    public void meshLinesWithoutKeywordArePassedOver() {
        // Three vertices, three texture coordinates and one triangle face, with a blank line and a
        // bare "s" line mixed in. Both loaders must pass over those lines and still build one
        // object whose count is 3.
        String mesh = "o graph_db_20\nv 0 0 0\nv 1 0 0\n\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\ns\nf 1/1 2/2 3/3\n";
        GLObjectCollection flat = GLUtil.loadOBJ(new ByteArrayInputStream(mesh.getBytes(StandardCharsets.US_ASCII)));
        GLObjectCollection solid = GLUtil.load3DOBJ(new ByteArrayInputStream(mesh.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, flat.objects.size());
        assertEquals(3, flat.objects.get(0).count);
        assertEquals(1, solid.objects.size());
        assertEquals(3, solid.objects.get(0).count);
    }
}
