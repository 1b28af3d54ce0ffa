package com.pribezo.splcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;
import com.pribezo.splcam.gl.GlShadows;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part around MainActivity under Robolectric, as a phone and its user give it: the
 * permissions, a finished first run, a back camera, a microphone that hears a tone, the AAC
 * encoder, and the hardware window that gives each TextureView its surface. While the main
 * looper runs (idle, waitFor) the host also plays the camera: every running preview gets a frame
 * each step.
 * Tests that start MainActivity need the GL stand-ins (see gl/GlShadows) and call reset() in @After.
 */
public final class AppHost {

    private static final long STEP_MILLIS = 25;

    private static boolean granted, firstRunMarked, cameraAdded, toneFed;
    private static volatile double amplitude;
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private AppHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted = true;
    }

    /** The first run is over and the release notes of this version were seen. */
    public static void firstRunDone() {
        SharedPreferences sp = app().getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE);
        PreferencesUtil.setFirstRunPreference(app(), sp, false);
        PreferencesUtil.updateVersionCode(app(), sp);
        firstRunMarked = true;
    }

    /**
     * Camera "0" facing back, with the sizes and camcorder profiles (480p, 720p, 1080p) that
     * Camera2Fragment checks before it opens a camera, a flash and 4x digital zoom.
     */
    public static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(characteristics);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Camera2Renderer.VideoResolution r : Camera2Renderer.VideoResolution.values()) {
            // Format 34 (IMPLEMENTATION_DEFINED) answers both SurfaceTexture and MediaRecorder.
            streams.addOutputSize(new Size(r.getWidth(), r.getHeight()));
        }
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ShadowCameraManager cameras = Shadow.extract(app().getSystemService(CameraManager.class));
        cameras.addCamera("0", characteristics);

        // CamcorderProfile.hasProfile(quality) looks for the back camera through the old Camera API.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        int[] qualities = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P};
        Camera2Renderer.VideoResolution[] sizes = Camera2Renderer.VideoResolution.values();
        for (int i = 0; i < qualities.length; i++) {
            ShadowCamcorderProfile.addProfile(0, qualities[i], ShadowCamcorderProfile.createProfile(
                    10, qualities[i], MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000,
                    30, sizes[i].getWidth(), sizes[i].getHeight(), MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        cameraAdded = true;
    }

    /**
     * The microphone hears a 1 kHz sine of this amplitude (full scale 1.0), delivered in real time
     * (a read of n samples takes n / 44100 s).
     */
    public static void feedTone(double amplitude) {
        AppHost.amplitude = amplitude;
        if (!toneFed) {
            final double[] phase = {0};
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    double a = AppHost.amplitude;
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = (short) Math.round(32767 * a * Math.sin(phase[0]));
                        phase[0] += 2 * Math.PI * 1000 / NoiseAnalyzer.SAMPLE_RATE;
                    }
                    try {
                        Thread.sleep(size * 1000L / NoiseAnalyzer.SAMPLE_RATE);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            });
            toneFed = true;
        }
    }

    /** The phone's media extractor knows a file by its path, found from the descriptor the program opens. */
    public static void extractorFindsFilesByDescriptor() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field f = FileDescriptor.class.getDeclaredField("fd");
                f.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The phone's geocoder (register in @Config shadows): every Geocoder finds the addresses
     * given here. Robolectric's own ShadowGeocoder takes them per instance, which the program
     * makes itself.
     */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        public static volatile List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }

        @Resetter
        public static void reset() {
            addresses = new ArrayList<>();
        }
    }

    /**
     * grantAll, firstRunDone and addBackCamera unless done, and a quiet microphone unless a tone
     * is fed; then MainActivity is set up and this waits until its renderer is ready and the
     * camera preview runs. reset() ends the activity.
     */
    public static ActivityController<MainActivity> startMain() {
        if (!granted) grantAll();
        if (!firstRunMarked) firstRunDone();
        if (!cameraAdded) addBackCamera();
        if (!toneFed) feedTone(0);
        // The phone's AAC encoder takes the 4096-byte input blocks that NoiseAnalyzer asks for.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MainActivity activity = controller.get();
        waitFor(() -> previewRuns(cameraFragment(activity)));
        return controller;
    }

    public static Camera2Fragment cameraFragment(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof Camera2Fragment ? (Camera2Fragment) f : null;
    }

    /** A field of the decibel indicator that the camera screen draws (mShownLevel, mMinLevel, ...). */
    public static float indicator(MainActivity activity, String field) {
        Object renderer = ReflectionHelpers.getField(cameraFragment(activity), "mRenderer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mDecibelIndicator"), field);
    }

    /** Runs the main looper (and the camera) until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("AppHost.waitFor: condition not met within 10 s");
            }
            step();
        }
    }

    /** Runs the main looper (and the camera) for this long, the clock in step with real time. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += STEP_MILLIS) {
            step();
        }
    }

    /** Ends the activities startMain started, clears the GL stand-ins, the audio source and codecs. */
    public static void reset() {
        for (ActivityController<MainActivity> c : started) {
            Lifecycle.State state = c.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
            if (state.isAtLeast(Lifecycle.State.CREATED)) c.destroy();
        }
        started.clear();
        GlShadows.reset();
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        granted = firstRunMarked = cameraAdded = toneFed = false;
        amplitude = 0;
    }

    private static boolean previewRuns(Camera2Fragment fragment) {
        return fragment != null
                && ReflectionHelpers.getField(fragment, "mRendererStatus") == Camera2Fragment.RendererStatus.READY
                && ReflectionHelpers.getField(fragment, "mPreviewSession") != null;
    }

    /** One step of the device: real and looper time pass, windows get surfaces, cameras a frame. */
    private static void step() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        Set<FragmentActivity> activities = new LinkedHashSet<>();
        for (View root : new ArrayList<>(roots)) {
            giveSurfaces(root, activities);
        }
        for (FragmentActivity activity : activities) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof Camera2Fragment && previewRuns((Camera2Fragment) f)) {
                    Camera2Renderer renderer = ReflectionHelpers.getField(f, "mRenderer");
                    SurfaceTexture preview = renderer == null ? null : renderer.getPreviewTexture();
                    if (preview != null) {
                        GlShadowSurfaceTexture.frameAvailable(preview);
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The hardware window's part: a laid-out TextureView waiting for its surface gets one of its
     * size. Notes the activity of each TextureView.
     */
    private static void giveSurfaces(View view, Set<FragmentActivity> activities) {
        if (view instanceof TextureView) {
            TextureView tv = (TextureView) view;
            if (!tv.isAvailable() && tv.getSurfaceTextureListener() != null && tv.isAttachedToWindow()
                    && tv.getWidth() > 0 && tv.getHeight() > 0) {
                SurfaceTexture surface = new SurfaceTexture(0);
                surface.setDefaultBufferSize(tv.getWidth(), tv.getHeight());
                ReflectionHelpers.setField(tv, "mSurface", surface);
                tv.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, tv.getWidth(), tv.getHeight());
            }
            Context context = tv.getContext();
            while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof FragmentActivity) {
                activities.add((FragmentActivity) context);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaces(group.getChildAt(i), activities);
            }
        }
    }
}
