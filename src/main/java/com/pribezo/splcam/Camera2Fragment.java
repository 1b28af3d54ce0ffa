/*
 * Shows the camera preview through a renderer that draws sound-level indicators and a
 * time/location text box over it, and runs the Camera2 open, preview and close cycle, plus
 * recording, snapshots, pinch zoom, torch and orientation-dependent layouts. Start-up runs
 * onResume → setReady (creates and starts the renderer) → onRendererReady (openCamera on the UI
 * thread) → mStateCallback.onOpened → startPreview → updatePreview. onPause, switchCamera and
 * restartCamera run shutdownCamera; when onRendererFinished reports, setReady runs again if
 * mRestartCamera was set. A one-permit semaphore, mCameraLock, brackets each open and close, and
 * mRendererStatus tracks the renderer through STARTING, READY, FINISHING and FINISHED. Levels and
 * text come in through public setters and go to the renderer when one exists; user actions go out
 * through CameraFragmentStatusListener.
 */
package com.pribezo.splcam;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Fragment extends Fragment implements Camera2Renderer.OnRendererStatusListener, View.OnClickListener,
        IndicatorSettingsView.OnIndicatorSettingsViewInteractionListener, CameraSettingsView.CameraSettingsViewListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate. The measuring flag is stored
     * as given and inverted into mPauseMode when it is read.
     */
    private final static String KEY_VIDEO_RESOLUTION = "VIDEO_RESOLUTION";
    private final static String KEY_VIDEO_QUALITY = "VIDEO_QUALITY";
    private static final String KEY_IS_MEASURING = "IS_MEASURING";

    /**
     * Constant for Storage Permission Check
     */
    private static final int REQUEST_SNAPSHOT_WRITE_PERMISSION = 666;
    /**
     * Timestamp pattern for snapshot file names in saveSnapshot. It separates fields only with
     * dashes and one underscore, so the name contains no colons or slashes.
     */
    private static final String TIME_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Red dot character in Unicode. A span makes this look red in the record time view.
     */
    private static final String mRecordingDotString = "\u2b24" + " ";

    /**
     * Receiver of user actions and status events, set through setStatusListener. onScaleBegin, the
     * recording timer and most onClick branches call it without a null check, so it has to be set
     * before the view takes input.
     */
    private CameraFragmentStatusListener mStatusListener;

    // Set to STARTING after renderer creation, READY when the renderer surface is ready
    // to be used for camera preview, or FINISHING when shutdown is in progress
    private RendererStatus mRendererStatus = RendererStatus.FINISHED;

    /**
     * Set in onOpened and cleared by closeCamera, onDisconnected and onError. mCurrentCameraId
     * survives a close; openCamera falls back to it when no compatible camera with the wanted
     * facing is found.
     */
    private CameraDevice mCameraDevice;
    private String mCurrentCameraId;

    /**
     * mPreviewSession is assigned in onConfigured. Zoom, torch and exposure changes all write into
     * mPreviewBuilder and re-send it, so their settings add up until startPreview builds a new
     * builder. mPreviewSurfaceTexture is the renderer's input texture taken from
     * getPreviewTexture, not the texture view's own surface.
     */
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private SurfaceTexture mPreviewSurfaceTexture;

    private TextureView mTextureView;

    private ConstraintLayout mLayout;

    private ImageButton mRecButton;
    private ImageButton mResetButton;
    private ImageButton mPlayButton;
    private ImageButton mArchiveButton;
    private ImageButton mSnapshotButton;
    private ImageButton mCameraSwitchButton;
    private ImageButton mTorchButton;
    private TextView mRecordingTimeView;
    private TextView mZoomLevelLabel;

    // Set when the renderer has to be shut down as soon as it has started.
    private boolean mStopRendererAfterStart = false;

    /**
     * Built from mResolution in openCamera. configureTransform returns early while it is still
     * null, so the first transform on a fresh fragment takes effect only after the camera opens.
     */
    private Size mPreviewSize;

    /**
     * Exposure compensation step and range, read from the camera characteristics in openCamera.
     * The range stays (0, 0) until a camera has been opened.
     */
    private Rational mAEStep;
    private Range<Integer> mAERange = new Range<>(0, 0);

    private IndicatorSettingsView mIndicatorSettingsView;

    /**
     * Set true in onResume and on a record click, and false in startRecording until its layout
     * transition ends.
     */
    private boolean mRecordingTimeUpdatesEnabled = false;

    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * mCameraZoom stays within [1, mCameraMaxZoom]. When the camera reports no maximum digital
     * zoom the maximum is 1, which pins the zoom at 1. mCameraActiveArraySize is the sensor
     * rectangle the crop region is cut from.
     */
    private float mCameraZoom = 1.0f;
    private float mCameraMaxZoom = 1.0f;
    private Rect mCameraActiveArraySize;

    private Camera2Renderer.VideoResolution mResolution;

    /**
     * Cached in onResume from whether stored measurement data exist, so recordingStartFailed can
     * put the archive button back in the same state.
     */
    private boolean mArchiveEnabled = false;
    private boolean mVideoPermissionGranted;
    private boolean mMicrophonePermissionGranted;

    private Camera2Renderer.VideoQuality mQuality;

    private Camera2Renderer mRenderer;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Created once in onCreate. Every renderer records into this file and stopRecording hands it
     * back. Both fields stay null if creating the file failed.
     */
    private String mTempVideoFilename;
    private File mTempVideoFile = null;

    /**
     * One ConstraintSet shared by every layout change. Each use starts with a clone from the live
     * layout or a layout resource, so nothing from an earlier change carries into the next one.
     */
    private final ConstraintSet mConstraintSet = new ConstraintSet();
    private final ForegroundColorSpan mRedColorSpan = new ForegroundColorSpan(Color.RED);

    /**
     * Surfaces made from mPreviewSurfaceTexture. startPreview refills the list and shutdownCamera
     * releases every entry.
     */
    private final List<Surface> mPreviewSurfaces = new ArrayList<>();

    /**
     * Chooses what goes into the text box. updateTextBox adds the time only for BOTH and TIME and
     * appends mLocationString in every mode.
     */
    public enum TimeLocationMode {
        BOTH,
        TIME,
        LOCATION,
        OFF
    }

    private TimeLocationMode mTimeLocationMode;

    public enum RendererStatus {
        STARTING,
        READY,
        FINISHING,
        FINISHED,
    }

    /**
     * Set by the orientation listener. setOrientation turns PORTRAIT into 0°, LANDSCAPE into 90°
     * and REVERSE_LANDSCAPE into -90° for the settings panel.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSE_LANDSCAPE
    }

    private Orientation mOrientation = Orientation.PORTRAIT;

    /**
     * mIsTorchUnlocked comes from preferences or unlockTorch; mIsTorchAvailable comes from
     * FLASH_INFO_AVAILABLE in openCamera. toggleTorch needs both, and closeCamera clears both
     * available and on.
     */
    private boolean mIsTorchUnlocked = false;
    private boolean mIsTorchAvailable = false;
    private boolean mIsTorchOn = false;

    /**
     * Installed whenever the texture view's surface does not exist yet. Once it becomes available,
     * setReady starts a renderer on it.
     */
    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            setReady(surfaceTexture, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // A size change redoes the view transform without sending an indicator size, then
            // tells the renderer the new viewport size separately.
            configureTransform(width, height, false);

            if (mRenderer != null) {
                mRenderer.viewportSizeUpdated(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. It runs both the clock runnable and the recording timer.
     */
    private final Handler mTimerHandler = new Handler();

    /**
     * Clock for the text box. Every 2000 ms it builds "long date + short time" and rebuilds the
     * text box only when that string has changed, so unchanged ticks send nothing to the renderer.
     */
    private final Runnable mTimeRunnable = new Runnable() {

        @Override
        public void run() {
            DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
            DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            Date date = Calendar.getInstance().getTime();
            String timeStr = dateFormatter.format(date) + " " + timeFormatter.format(date);
            // Every comma in the formatted date and time becomes a space, so the time part of the
            // text box never contains a comma.
            timeStr = timeStr.replace(",", " ");

            if (!mTimeString.equals(timeStr)) {
                mTimeString = timeStr;
                updateTextBox();
            }

            mTimerHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Wall-clock start of the current recording in milliseconds, set in startRecording.
     */
    private long mRecordingStartTime;
    // Recordings stop by themselves after this many seconds when it is positive.
    private int mRecordingLengthSeconds;

    /**
     * Recording timer, run every 500 ms. It shows the whole seconds elapsed behind the red dot.
     * For example, with a start at 0 ms and a length of 60 s: the tick at 1000 ms or later
     * re-enables the record button, and the first tick at or after 60000 ms asks the listener to
     * stop.
     */
    private final Runnable mRecordingTimerRunnable = new Runnable() {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - mRecordingStartTime;

            double timeDiffSeconds = timeDiff / 1000.0;
            int timeDiffSecondsInt = (int) timeDiffSeconds;
            // onClick disabled the record button. It becomes usable again only once a whole second
            // has passed, so a stop cannot follow a start within the first second.
            if (mRecButton != null && !mRecButton.isEnabled() && timeDiffSecondsInt >= 1) {
                mRecButton.setEnabled(true);
            }

            SpannableString span = new SpannableString(mRecordingDotString + MiscUtils.getTimeString(timeDiffSecondsInt));
            // The span covers index 0 only, the dot character. The dot turns red and the time
            // keeps the view's own text color.
            span.setSpan(mRedColorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (mRecordingTimeView != null) {
                mRecordingTimeView.setText(span);
            }

            // Auto-stop returns without reposting, which ends this timer chain. stopRecording also
            // removes any pending tick.
            if (mRecordingLengthSeconds > 0 && timeDiffSecondsInt >= mRecordingLengthSeconds) {
                mStatusListener.cameraFragmentStopRecording();
                return;
            }

            mTimerHandler.postDelayed(this, 500);
        }
    };

    /**
     * Fallback release of the open permit, posted 3500 ms after openCamera on the background
     * handler. It shares mCallbackCompleted with the state callbacks, so whichever runs first
     * returns the permit and the other skips it. Without this fallback, a callback that never
     * arrives would keep the permit, and the next openCamera would wait 2500 ms and then throw.
     */
    private final Runnable mCameraReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCallbackCompleted) {
                return;
            }

            mCallbackCompleted = true;
            mCameraLock.release();
        }
    };

    /**
     * One permit. openCamera takes it before opening and gets it back through a state callback,
     * the fallback runnable or an early return. closeCamera takes it and returns it around the
     * close, so an open and a close never run at the same time.
     */
    private final Semaphore mCameraLock = new Semaphore(1);

    private boolean mCameraIsOpen = false;
    private boolean mMirrored = false;

    /**
     * Last text box string. It is kept here so a renderer created later receives it in
     * onRendererReady, switchCamera or restartCamera.
     */
    private String mTextBoxString = "";

    /**
     * Puts the settings into the fragment arguments, which the framework keeps across fragment
     * recreation. onCreate reads them back.
     */
    public static Camera2Fragment newInstance(Camera2Renderer.VideoResolution resolution,
                                              Camera2Renderer.VideoQuality quality,
                                              boolean isMeasuring) {
        Camera2Fragment fragment = new Camera2Fragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_VIDEO_RESOLUTION, resolution);
        arguments.putSerializable(KEY_VIDEO_QUALITY, quality);
        arguments.putBoolean(KEY_IS_MEASURING, isMeasuring);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * mRestartCamera asks onRendererFinished to set the renderer up again. mOkayToRestart is true
     * only from onResume until onPause, so a finish that arrives while paused does not restart
     * anything. openCamera clears mResolutionSupported when it falls back to a lower resolution,
     * and onRendererReady then skips its setup.
     */
    private boolean mRestartCamera = false;
    private boolean mOkayToRestart = false;
    private boolean mResolutionSupported = true;

    /**
     * Set in onDetach and cleared in onResume. While it is set, onRendererReady does nothing and
     * openCamera returns the permit without opening.
     */
    private boolean mIsDetaching = false;

    /**
     * Weighting is fixed at A and passed to each new renderer in onRendererReady.
     */
    private final NoiseAnalyzer.WeightingMode mWeightingMode = NoiseAnalyzer.WeightingMode.A;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Inverse of the measuring state. It picks the play/pause icon and is passed to each renderer.
     */
    private boolean mPauseMode = false;

    private String mTimeString = "";
    private String mLocationString = "";

    /**
     * UI state flags: settings row open, indicator settings panel shown, help overlay shown, and
     * pinch zoom unlocked.
     */
    private boolean mSettingsButtonsVisible = false;
    private boolean mIndicatorSettingsVisible = false;
    private boolean mHelpOverlayVisible = false;
    private boolean mZoomingUnlocked = false;

    /**
     * Lens direction openCamera looks for. switchCamera flips it between back and front.
     */
    private int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mResolution = (Camera2Renderer.VideoResolution) args.getSerializable(KEY_VIDEO_RESOLUTION);
            mQuality = (Camera2Renderer.VideoQuality) args.getSerializable(KEY_VIDEO_QUALITY);
            // Inverted: a fragment created with isMeasuring true starts with mPauseMode false.
            mPauseMode = !args.getBoolean(KEY_IS_MEASURING, false);
        }

        Context ctx = getContext();
        // Without a context the temp file, the unlock flags and the scale detector are all
        // skipped, and mScaleGestureDetector stays null.
        if (ctx == null) {
            return;
        }

        SharedPreferences prefs = ctx.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        try {
            // createTempFile adds a generated part between prefix and suffix in the cache
            // directory. The bare name is kept for getTempVideoFilename.
            mTempVideoFile = File.createTempFile("SPLCamTempVideo", ".mp4", ctx.getCacheDir());
            mTempVideoFilename = mTempVideoFile.getName();
        } catch (IOException e) {
            Log.e("SPLCam", "create temp video file failed", e);
        }

        mZoomingUnlocked = PreferencesUtil.getZoomingUnlocked(ctx, prefs);
        mIsTorchUnlocked = PreferencesUtil.getTorchUnlocked(ctx, prefs);

        // Pinch-zoom detector. It only receives the multi-touch events that the texture view's
        // touch listener hands over.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With no active array size, a closed camera or no session, the gesture is
                // consumed and nothing changes.
                if (mCameraActiveArraySize == null || !mCameraIsOpen || mPreviewSession == null) {
                    return true;
                }

                mZoomLevelLabel.setVisibility(View.VISIBLE);
                mZoomLevelLabel.setAlpha(1.0f);

                // The zoom moves 0.005 for each pixel the finger span changes. Spreading the
                // fingers by 100 px takes 1.0 to 1.5, and the result is then clamped to [1,
                // mCameraMaxZoom].
                mCameraZoom += (detector.getCurrentSpan() - detector.getPreviousSpan()) * 0.005;
                mCameraZoom = Math.min(Math.max(mCameraZoom, 1.0f), mCameraMaxZoom);

                mZoomLevelLabel.setText(String.format(Locale.getDefault(), "%.1f", mCameraZoom));

                // The crop is the active array scaled by 1/zoom and centred. For example, a
                // 4000×3000 array at zoom 2.0 gives margins (4000−2000)/2 = 1000 and (3000−1500)/2
                // = 750, so the crop is Rect(1000, 750, 3000, 2250).
                float zoom = 1.0f / mCameraZoom;

                int cropMarginX = (mCameraActiveArraySize.width() -
                        Math.round(mCameraActiveArraySize.width() * zoom)) / 2;
                int cropMarginY = (mCameraActiveArraySize.height() -
                        Math.round(mCameraActiveArraySize.height() * zoom)) / 2;

                mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(cropMarginX, cropMarginY,
                        mCameraActiveArraySize.width() - cropMarginX, mCameraActiveArraySize.height() - cropMarginY));

                // Re-sending the repeating request applies the crop. The crop stays in
                // mPreviewBuilder, so later torch or exposure requests keep the zoom.
                try {
                    mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    Log.e("SPLCam", e.getMessage());
                }

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false makes the detector ignore the rest of this gesture, so no
                // onScale calls follow while zoom is locked. The listener is asked to show the
                // unlock prompt instead.
                if (!mZoomingUnlocked) {
                    mStatusListener.cameraFragmentShowZoomUnlock();
                    return false;
                }

                // The label is shown at full opacity for as long as the pinch lasts.
                mZoomLevelLabel.clearAnimation();
                mZoomLevelLabel.setVisibility(View.VISIBLE);
                mZoomLevelLabel.setAlpha(1.0f);

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The label fades out over 400 ms and then becomes INVISIBLE, keeping its place in
                // the layout. animateLayout reads this visibility to carry it into a new layout.
                mZoomLevelLabel.animate()
                        .alpha(0.0f)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mZoomLevelLabel.setVisibility(View.INVISIBLE);
                                animation.removeAllListeners();
                            }
                        }).start();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The portrait layout is always inflated here. Landscape arrangements are applied later as
        // constraint sets by setLayout and animateLayout from the orientation listener.
        mLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_camera2_portrait, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextureView = mLayout.findViewById(R.id.camera_texture_view);

        // Multi-touch goes to the zoom detector. A single-finger lift outside the indicator
        // settings panel's hit rect closes the panel. Every event is consumed.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pass multitouch to scale gesture detector
                if (event.getPointerCount() > 1) {
                    return mScaleGestureDetector.onTouchEvent(event);
                }

                if (event.getAction() == MotionEvent.ACTION_UP && mIndicatorSettingsVisible) {
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(0, coords);

                    Rect hitRect = new Rect();
                    mIndicatorSettingsView.getHitRect(hitRect);

                    if (!hitRect.contains((int) coords.x, (int) coords.y)) {
                        toggleIndicatorSettingsVisibility();
                    }
                }

                // Eat it.
                return true;
            }
        });

        // Hide the texture view until the camera has started
        mTextureView.setAlpha(0.0f);

        // Views are looked up once here and cleared again in onDestroyView.
        mZoomLevelLabel = mLayout.findViewById(R.id.camera_zoom_level_label);

        mRecButton = mLayout.findViewById(R.id.camera_record_button);
        mRecButton.setOnClickListener(this);

        mSnapshotButton = mLayout.findViewById(R.id.camera_snapshot_button);
        mSnapshotButton.setOnClickListener(this);

        mPlayButton = mLayout.findViewById(R.id.camera_play_button);
        mPlayButton.setOnClickListener(this);

        // In measuring mode the button shows the pause icon; measuringStatusChanged switches it
        // later.
        if (!mPauseMode) {
            mPlayButton.setImageResource(R.drawable.ic_pause_camera_state_list);
        }

        // Disable the record button until the camera has started
        mRecButton.setEnabled(false);

        mResetButton = mLayout.findViewById(R.id.camera_reset_button);
        mResetButton.setOnClickListener(this);

        mArchiveButton = mLayout.findViewById(R.id.camera_archive_button);
        mArchiveButton.setOnClickListener(this);

        mCameraSwitchButton = mLayout.findViewById(R.id.camera_switch_button);
        mCameraSwitchButton.setOnClickListener(this);

        mTorchButton = mLayout.findViewById(R.id.camera_torch_button);
        mTorchButton.setOnClickListener(this);

        mRecordingTimeView = mLayout.findViewById(R.id.camera_record_time);

        View settingsToggleButton = mLayout.findViewById(R.id.camera_toggle_settings_button);
        settingsToggleButton.setOnClickListener(this);

        View settingsButton = mLayout.findViewById(R.id.camera_settings_button);
        settingsButton.setOnClickListener(this);

        View helpButton = mLayout.findViewById(R.id.camera_help_button);
        helpButton.setOnClickListener(this);

        View indicatorSettingsButton = mLayout.findViewById(R.id.camera_indicator_settings_button);
        indicatorSettingsButton.setOnClickListener(this);

        Context ctx = getContext();

        SharedPreferences prefs = ctx.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        mTimeLocationMode = PreferencesUtil.getTimeLocationModePreference(ctx, prefs);

        // The first time string is built the same way mTimeRunnable builds it, so the text box
        // shows the time before the first 2000 ms tick.
        DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        Date date = Calendar.getInstance().getTime();
        mTimeString = dateFormatter.format(date) + " " + timeFormatter.format(date);
        mTimeString = mTimeString.replace(",", " ");

        // Starts the clock and sends the first text box string.
        timeViewSettingVisibilityChanged(true);

        // The listener is created once per fragment instance; onResume enables it and onPause
        // disables it.
        initializeOrientationEventListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // Permissions are checked again on every resume. Camera permission decides whether the
        // camera is opened at all; microphone permission also gates record, play and reset in
        // enableControls and onRendererReady.
        mVideoPermissionGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        mMicrophonePermissionGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        mArchiveEnabled = !MeasurementDataJson.isEmpty(ctx);
        mArchiveButton.setEnabled(mArchiveEnabled);

        SharedPreferences prefs = ctx.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        TimeLocationMode timeLocationMode = PreferencesUtil.getTimeLocationModePreference(ctx, prefs);
        // The clock is started or stopped only when the stored mode differs from the one already
        // in effect.
        if (mTimeLocationMode != timeLocationMode) {
            mTimeLocationMode = timeLocationMode;

            timeViewSettingVisibilityChanged(mTimeLocationMode == TimeLocationMode.BOTH ||
                    mTimeLocationMode == TimeLocationMode.TIME);
        }

        mTextureView.setVisibility(View.VISIBLE);

        // Record, camera switch and play stay disabled until onRendererReady enables them for the
        // new camera.
        mRecButton.setEnabled(false);

        mCameraSwitchButton.setEnabled(false);

        mSnapshotButton.setEnabled(true);
        mResetButton.setEnabled(true);
        mPlayButton.setEnabled(false);

        // While the help overlay is shown, every control stays disabled; closing the overlay
        // enables them again.
        if (mHelpOverlayVisible) {
            enableControls(false);
        }

        mRecordingTimeView.setVisibility(View.INVISIBLE);

        mRecordingTimeUpdatesEnabled = true;

        if (mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }

        mIsDetaching = false;
        // Allows onRendererFinished to restart the renderer from here until onPause.
        mOkayToRestart = true;

        if (mVideoPermissionGranted) {
            // If the surface does not exist yet, the listener starts the renderer when it appears.
            // Otherwise setReady starts it now.
            if (!mTextureView.isAvailable()) {
                mTextureView.setSurfaceTextureListener(mTextureListener);
            } else {
                // The listener may have been cleared by onPause or switchCamera. It is attached
                // again so later size changes still reach configureTransform.
                if (mTextureView.getSurfaceTextureListener() == null) {
                    mTextureView.setSurfaceTextureListener(mTextureListener);
                }
                setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }

            startBackgroundThread();
        } else {
            // Without camera permission no renderer is started and the main controls stay
            // disabled.
            setControlsEnabled(false);
        }
    }

    /**
     * Called when our {@link Activity#onPause()} is called.
     * <p>
     * We need to stop all the camera stuff and the renderer here.
     * <p>
     * The renderer will be stopped here.
     */
    @Override
    public void onPause() {
        // A renderer that finishes while paused must not restart itself.
        mOkayToRestart = false;

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        // shutdownCamera below shuts down the renderer that is recording, so the UI goes back to
        // the idle state here: record icon, no timer, time hidden, reset and play shown.
        if (mRenderer != null && mRenderer.isRecording()) {
            mRecButton.setImageResource(R.drawable.ic_record_camera_state_list);
            mTimerHandler.removeCallbacks(mRecordingTimerRunnable);

            mConstraintSet.clone(mLayout);
            mConstraintSet.setVisibility(R.id.camera_record_time, ConstraintSet.GONE);

            mConstraintSet.setVisibility(R.id.camera_reset_button, ConstraintSet.VISIBLE);
            mConstraintSet.setVisibility(R.id.camera_play_button, ConstraintSet.VISIBLE);

            mConstraintSet.applyTo(mLayout);
        }
        // The camera and renderer go down first. Then the texture listener is cleared so a surface
        // event cannot start a new renderer while paused.
        shutdownCamera();
        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
        }

        mTorchButton.setEnabled(false);

        // The background thread stops last; onResume starts a new one.
        stopBackgroundThread();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The clock restarts in onViewCreated; the settings panel goes with the view.
        mTimerHandler.removeCallbacks(mTimeRunnable);
        // Clearing the panel flag keeps setIndicatorAlpha away from a view that is gone. The
        // nulled views are the ones setPlayPauseButtonsEnabled, measuringStatusChanged and the
        // panel fade check before using.
        mIndicatorSettingsVisible = false;
        mLayout = null;
        mTextureView = null;
        mPlayButton = null;
        mRecButton = null;
        mSnapshotButton = null;
        mResetButton = null;
        mArchiveButton = null;
        mCameraSwitchButton = null;
        mTorchButton = null;
        mZoomLevelLabel = null;
        mIndicatorSettingsView = null;
        mRecordingTimeView = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Stops onRendererReady and openCamera from touching the camera once the fragment is
        // leaving its activity.
        mIsDetaching = true;
        mRestartCamera = false;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_record_button) {
            // Play and record stay disabled while a start or stop is being handled. The recording
            // timer enables record again after the first second.
            setPlayPauseButtonsEnabled(false);
            if (!isRecording()) {
                mRecordingTimeUpdatesEnabled = true;
                mStatusListener.cameraFragmentStartRecording();
            } else {
                mStatusListener.cameraFragmentStopRecording();
            }
        } else if (id == R.id.camera_play_button) {
            mStatusListener.cameraFragmentPlayPause();
        } else if (id == R.id.camera_archive_button) {
            mStatusListener.cameraFragmentArchive();
            // Disabled once the archive is handed to the listener; onResume sets it again from the
            // stored data.
            mArchiveButton.setEnabled(false);
        } else if (id == R.id.camera_snapshot_button) {
            saveSnapshot();
        } else if (id == R.id.camera_reset_button) {
            mStatusListener.cameraFragmentReset();
            if (mRenderer != null) {
                // The listener resets its side first, then the renderer clears its indicators if
                // one exists.
                mRenderer.resetIndicators();
            }

        } else if (id == R.id.camera_toggle_settings_button) {
            toggleSettingsVisibility();
        } else if (id == R.id.camera_settings_button) {
            mStatusListener.cameraFragmentSettingsButtonPressed();
        } else if (id == R.id.camera_help_button) {
            // Shows a short support message, then opens InfoActivity. A RESULT_OK result shows the
            // help overlay through mInfoActivityResultLauncher.
            Toast.makeText(getContext(), "遇到使用问题，请加客服QQ：12345678", Toast.LENGTH_SHORT).show();
            mInfoActivityResultLauncher.launch(new Intent(getContext(), InfoActivity.class));
        } else if (id == R.id.camera_switch_button) {
            switchCamera();
        } else if (id == R.id.camera_torch_button) {
            if (mIsTorchUnlocked) {
                toggleTorch();
            } else if (mStatusListener != null) {
                mStatusListener.cameraFragmentShowTorchUnlock();
            }
        } else if (id == R.id.camera_indicator_settings_button) {
            toggleIndicatorSettingsVisibility();
        } else if (id == R.id.camera_help_close_button || id == R.id.camera_help_overlay) {
            // showHelpOverlay appended the overlay at the end of mLayout. This removes the view
            // with id camera_help_overlay and every child after it, then closes the settings row
            // that showHelpOverlay had opened.
            int overlayStartIndex = mLayout.indexOfChild(mLayout.findViewById(R.id.camera_help_overlay));
            mLayout.removeViews(overlayStartIndex, mLayout.getChildCount() - overlayStartIndex);
            toggleSettingsVisibility();

            enableControls(true);

            mHelpOverlayVisible = false;
        }
    }

    /**
     * Opens or closes the row of five settings buttons beside the toggle button, animated by a 400
     * ms AutoTransition. mSettingsButtonsVisible records which state the row is in.
     */
    private void toggleSettingsVisibility() {
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(400);
        autoTransition.setOrdering(TransitionSet.ORDERING_TOGETHER);

        mConstraintSet.clone(mLayout);

        // Closing pins each button's START to the toggle button's START and clears its END,
        // stacking all five on the toggle button. The transition slides them in as they become
        // invisible, and the background shrinks to start at the toggle button.
        if (mSettingsButtonsVisible) {
            mConstraintSet.clear(R.id.camera_settings_button, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_settings_button, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_settings_button, ConstraintSet.END);

            mConstraintSet.clear(R.id.camera_help_button, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_help_button, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_help_button, ConstraintSet.END);

            mConstraintSet.clear(R.id.camera_switch_button, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_switch_button, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_switch_button, ConstraintSet.END);

            mConstraintSet.clear(R.id.camera_torch_button, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_torch_button, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_torch_button, ConstraintSet.END);

            mConstraintSet.clear(R.id.camera_indicator_settings_button, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_indicator_settings_button, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_indicator_settings_button, ConstraintSet.END);

            mConstraintSet.clear(R.id.camera_settings_background, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_settings_background, ConstraintSet.START, R.id.camera_toggle_settings_button, ConstraintSet.START);

            mConstraintSet.setVisibility(R.id.camera_settings_button, ConstraintSet.INVISIBLE);
            mConstraintSet.setVisibility(R.id.camera_help_button, ConstraintSet.INVISIBLE);
            mConstraintSet.setVisibility(R.id.camera_switch_button, ConstraintSet.INVISIBLE);
            mConstraintSet.setVisibility(R.id.camera_torch_button, ConstraintSet.INVISIBLE);
            mConstraintSet.setVisibility(R.id.camera_indicator_settings_button, ConstraintSet.INVISIBLE);

            mConstraintSet.setRotation(R.id.camera_toggle_settings_button, 0.0f);

            mSettingsButtonsVisible = false;
        } else {
            // Opening spreads the five buttons in a chain from the parent's left edge to the
            // toggle button's left edge, stretches the background to the parent start, and turns
            // the toggle icon 180°.
            mConstraintSet.clear(R.id.camera_settings_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_help_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_switch_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_torch_button, ConstraintSet.START);
            mConstraintSet.clear(R.id.camera_indicator_settings_button, ConstraintSet.START);

            mConstraintSet.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                    R.id.camera_toggle_settings_button, ConstraintSet.LEFT,
                    new int[]{R.id.camera_settings_button, R.id.camera_help_button, R.id.camera_switch_button, R.id.camera_torch_button,
                            R.id.camera_indicator_settings_button},
                    null,
                    ConstraintSet.CHAIN_SPREAD);

            mConstraintSet.clear(R.id.camera_settings_background, ConstraintSet.START);
            mConstraintSet.connect(R.id.camera_settings_background, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);

            mConstraintSet.setVisibility(R.id.camera_settings_button, ConstraintSet.VISIBLE);
            mConstraintSet.setVisibility(R.id.camera_help_button, ConstraintSet.VISIBLE);
            mConstraintSet.setVisibility(R.id.camera_switch_button, ConstraintSet.VISIBLE);
            mConstraintSet.setVisibility(R.id.camera_torch_button, ConstraintSet.VISIBLE);
            mConstraintSet.setVisibility(R.id.camera_indicator_settings_button, ConstraintSet.VISIBLE);

            mConstraintSet.setRotation(R.id.camera_toggle_settings_button, 180.0f);

            mSettingsButtonsVisible = true;
        }

        // beginDelayedTransition must come before applyTo so the transition records the current
        // positions and animates to the new constraints.
        TransitionManager.beginDelayedTransition(mLayout, autoTransition);

        mConstraintSet.applyTo(mLayout);
    }

    /**
     * Enables or disables the controls, combined with the permission flags. Record, play, reset
     * and snapshot need both camera and microphone permission. The torch also needs flash
     * hardware. Archive is disabled in both cases; onResume sets it again.
     */
    private void enableControls(boolean enable) {
        if (mLayout == null) {
            return;
        }

        mLayout.findViewById(R.id.camera_settings_button).setEnabled(enable);
        mLayout.findViewById(R.id.camera_help_button).setEnabled(enable);
        mCameraSwitchButton.setEnabled(enable && mVideoPermissionGranted);
        mTorchButton.setEnabled(mIsTorchAvailable && enable && mVideoPermissionGranted);
        mLayout.findViewById(R.id.camera_indicator_settings_button).setEnabled(enable);
        mLayout.findViewById(R.id.camera_toggle_settings_button).setEnabled(enable);
        mResetButton.setEnabled(enable && mVideoPermissionGranted && mMicrophonePermissionGranted);
        mPlayButton.setEnabled(enable && mVideoPermissionGranted && mMicrophonePermissionGranted);
        mRecButton.setEnabled(enable && mVideoPermissionGranted && mMicrophonePermissionGranted);
        mSnapshotButton.setEnabled(enable && mVideoPermissionGranted && mMicrophonePermissionGranted);
        mArchiveButton.setEnabled(false);
    }

    /**
     * Shows or hides the indicator settings panel. The view is created on first show and faded in
     * and out with 400 ms animations after that.
     */
    private void toggleIndicatorSettingsVisibility() {
        if (mIndicatorSettingsVisible) {
            mIndicatorSettingsVisible = false;
            if (mIndicatorSettingsView != null) {
                // The panel saves its current scale and alpha before it is hidden.
                mIndicatorSettingsView.saveScaleAndAlpha();
                mIndicatorSettingsView.animate()
                        .alpha(0.0f)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The view may have been cleared by onDestroyView during the 400
                                // ms fade.
                                if (mIndicatorSettingsView != null) {
                                    mIndicatorSettingsView.setVisibility(View.GONE);
                                }
                            }
                        }).start();
            }
        } else {
            mIndicatorSettingsVisible = true;

            if (mIndicatorSettingsView == null) {
                mIndicatorSettingsView = new IndicatorSettingsView(getContext());
                mIndicatorSettingsView.setListener(this);

                // Inserted just before the last child, so that child stays drawn above the panel.
                mLayout.addView(mIndicatorSettingsView, mLayout.getChildCount() - 1);

                if (mOrientation != Orientation.PORTRAIT) {
                    mIndicatorSettingsView.setRotation(mOrientation == Orientation.LANDSCAPE ? 90.0f : -90.0f);
                }

                // 32 dp side margins and a 360 dp maximum width. At a density of 3.0 these are 96
                // px and 1080 px.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                        getResources().getDisplayMetrics());

                mConstraintSet.clone(mLayout);
                mConstraintSet.connect(mIndicatorSettingsView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                        ConstraintSet.START, margin);
                mConstraintSet.connect(mIndicatorSettingsView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                        ConstraintSet.END, margin);
                mConstraintSet.connect(mIndicatorSettingsView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP);
                mConstraintSet.connect(mIndicatorSettingsView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM);
                mConstraintSet.constrainMaxWidth(mIndicatorSettingsView.getId(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360,
                        getResources().getDisplayMetrics()));
                mConstraintSet.applyTo(mLayout);
            } else {
                mIndicatorSettingsView.updateControls(getContext());
                mIndicatorSettingsView.setAlpha(0.0f);
                mIndicatorSettingsView.setVisibility(View.VISIBLE);
                // setListener(null) removes the fade-out listener. The view's animator would
                // otherwise keep it and set the panel GONE at the end of this fade-in.
                mIndicatorSettingsView.animate()
                        .setListener(null)
                        .alpha(1.0f)
                        .setDuration(400)
                        .start();
            }
        }
    }

    /**
     * Switches the torch through the repeating preview request. It does nothing unless the torch
     * is unlocked, a flash exists and a session is running.
     */
    private void toggleTorch() {
        if (!mIsTorchUnlocked || !mIsTorchAvailable || mPreviewSession == null) {
            return;
        }

        mIsTorchOn = !mIsTorchOn;
        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, mIsTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("SPLCam", e.getMessage());
        }

        // The icon shows what the next tap does: the "off" icon while the torch is on.
        mTorchButton.setImageResource(mIsTorchOn ? R.drawable.ic_torch_off_24px_state_list : R.drawable.ic_torch_on_24px_state_list);
    }

    /**
     * Bare name of the temp video file, or null if creating it failed in onCreate.
     */
    public String getTempVideoFilename() {
        return mTempVideoFilename;
    }

    /**
     * The indicator setting callbacks pass each value to the current renderer. Values that arrive
     * while there is no renderer are not stored here.
     */
    @Override
    public void indicatorSizeValueSettingChanged(float size) {
        if (mRenderer != null) {
            mRenderer.setDecibelIndicatorScale(size);
        }
    }

    @Override
    public void indicatorAlphaValueSettingChanged(float alpha) {
        if (mRenderer != null) {
            mRenderer.setDecibelIndicatorAlpha(alpha);
        }
    }

    @Override
    public void indicatorUpdateFreqSettingChanged(NoiseAnalyzer.UpdateMode updateMode) {
        // The update mode goes to the status listener first, then to the renderer.
        mStatusListener.cameraFragmentUpdateFreqChanged(updateMode);

        if (mRenderer != null) {
            mRenderer.setUpdateMode(updateMode);
        }
    }

    @Override
    public void indicatorSmoothingSettingChanged(GLDecibelIndicator.SmoothingLevel smoothingLevel) {
        if (mRenderer != null) {
            mRenderer.setSmoothingLevel(smoothingLevel);
        }
    }

    /**
     * Starts or stops the clock to match the new mode, then rebuilds the text box so the change
     * shows at once.
     */
    @Override
    public void indicatorTimeLocationSettingChanged(TimeLocationMode timeLocationMode) {
        mTimeLocationMode = timeLocationMode;

        timeViewSettingVisibilityChanged(mTimeLocationMode == TimeLocationMode.BOTH ||
                mTimeLocationMode == TimeLocationMode.TIME);

        updateTextBox();
    }

    /********************************************************************************
     * Renderer-related things
     * */

    @Override
    public void indicatorGraphVisibilitySettingChanged(boolean graphVisible) {
        if (mRenderer != null) {
            mRenderer.setDecibelGraphVisibility(graphVisible);
        }
    }

    @Override
    public void indicatorFadeOutFinished() {
        // The panel has finished fading itself out. Clearing the flag means the next toggle opens
        // it again.
        mIndicatorSettingsVisible = false;
    }

    /**
     * The value is in units of mAEStep within mAERange. It needs an open session, since builder
     * and session are used directly. It stays in the builder for later zoom or torch requests
     * until startPreview makes a new builder.
     */
    @Override
    public void cameraSettingsExposureCompensationChanged(int exposureCompensation) {
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("SPLCam", "exposure comp. set failed", e);
        }
    }

    /**
     * Called by our {@link #mTextureListener} when the texture view is ready to use the surface.
     * Creates and starts a new renderer if none is running. If a renderer is still ready or
     * finishing, the camera is restarted once the existing renderer has finished.
     */
    public void setReady(SurfaceTexture surfaceTexture, int width, int height) {
        // In STARTING nothing happens, because the renderer already starting will open the camera
        // in onRendererReady.
        if (mRendererStatus == RendererStatus.FINISHED) {
            mRenderer = new Camera2Renderer(getContext(), surfaceTexture, mTempVideoFile, mResolution, mQuality);
            mRenderer.setOnRendererReadyListener(this);
            mRendererStatus = RendererStatus.STARTING;
            mRenderer.start();
            // Sends the indicator size to the new renderer. On a first start mPreviewSize is still
            // null and this returns early; onOpened repeats it once the camera is open.
            configureTransform(width, height, true);
        } else if (mRendererStatus == RendererStatus.READY || mRendererStatus == RendererStatus.FINISHING) {
            mRestartCamera = true;
        }
    }

    /**
     * Stores the location text and rebuilds the text box with it.
     */
    public void updateLocation(String address) {
        mLocationString = address;

        updateTextBox();
    }

    /**
     * Stores the video resolution and quality used the next time the renderer is created.
     */
    public void setResolutionAndQuality(Camera2Renderer.VideoResolution resolution, Camera2Renderer.VideoQuality quality) {
        mResolution = resolution;
        mQuality = quality;
    }

    /**
     * The level setters below are dropped while no renderer exists. Unlike the text box string,
     * they are not kept for the next renderer.
     */
    void setLevels(double currentLevel, double displayLevel, double min, double max) {
        if (mRenderer != null) {
            mRenderer.setLevels(currentLevel, displayLevel, min, max);
        }
    }

    public void setCurrentLevel(double currentLevel) {
        if (mRenderer != null) {
            mRenderer.setCurrentLevel(currentLevel);
        }
    }

    public void setDisplayLevel(double displayLevel) {
        if (mRenderer != null) {
            mRenderer.setDisplayLevel(displayLevel);
        }
    }

    public void setMax(double max) {
        if (mRenderer != null) {
            mRenderer.setMax(max);
        }
    }

    public void setMin(double min) {
        if (mRenderer != null) {
            mRenderer.setMin(min);
        }
    }

    public void setLAeq(double leq) {
        if (mRenderer != null) {
            mRenderer.setLeq(leq);
        }
    }

    public void setMinMaxEnabled() {
        if (mRenderer != null) {
            mRenderer.setMinMaxEnabled();
        }
    }

    public void setStatusListener(CameraFragmentStatusListener l) {
        mStatusListener = l;
    }

    /**
     * Button states are set by onRendererReady once the other camera runs. Reading the resolution
     * preference again undoes any fallback openCamera made for the previous camera.
     */
    private void switchCamera() {
        mCameraSwitchButton.setEnabled(false);
        mRecButton.setEnabled(false);
        mSnapshotButton.setEnabled(false);

        if (mCameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else {
            mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
        }

        Context ctx = getContext();
        if (ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            mResolution = PreferencesUtil.getVideoResolutionPreference(ctx, prefs);
        }

        // shutdownCamera marks the renderer FINISHING and drops it, so setReady only sets
        // mRestartCamera and the new renderer is built in onRendererFinished. If the old renderer
        // was still starting, onRendererReady shuts it down and sets mRestartCamera instead.
        shutdownCamera();
        mTextureView.setSurfaceTextureListener(null);
        stopBackgroundThread();

        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mTextureListener);
        } else {
            setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }

        startBackgroundThread();

        // Only runs if a renderer object exists at this point.
        if (mRenderer != null) {
            // Load measurement element settings
            mRenderer.setMinMaxEnabled();
            mRenderer.setTextBoxString(mTextBoxString);
        }
    }

    /**
     * Shuts down the camera and renderer and starts them again with the current settings,
     * e.g. after the video resolution was changed.
     */
    void restartCamera() {
        // Same sequence as switchCamera, keeping the lens direction. openCamera calls this after
        // lowering mResolution so the next renderer uses the lower resolution.
        shutdownCamera();
        mTextureView.setSurfaceTextureListener(null);
        stopBackgroundThread();

        if (!mTextureView.isAvailable()) {
            mTextureView.setSurfaceTextureListener(mTextureListener);
        } else {
            setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }

        startBackgroundThread();

        if (mRenderer != null) {
            // Load measurement element settings
            mRenderer.setMinMaxEnabled();
            mRenderer.setTextBoxString(mTextBoxString);
        }
    }

    /**
     * Builds a destination URI for a PNG snapshot and asks the renderer to write a frame to it.
     * onSnapshotFinished reports the result.
     */
    private void saveSnapshot() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String timestamp = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).format(Calendar.getInstance().getTime());
        // File name is the app file name, an underscore, the timestamp and ".png".
        String filename = getString(R.string.app_name_files) + "_" + timestamp + ".png";

        Uri snapshotUri;
        String mimeType = "image/png";

        // From API 29 the image is a MediaStore entry under Pictures/SPLCam. DATE_TAKEN is in
        // milliseconds and DATE_MODIFIED in seconds, as those columns expect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            Uri imageCollection = MediaStore.Images.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues newImage = new ContentValues();
            newImage.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "SPLCam");
            newImage.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
            newImage.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
            newImage.put(MediaStore.Images.ImageColumns.TITLE, filename);
            newImage.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            newImage.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);

            // insert can return null; the check after the branch then returns without a message.
            snapshotUri = resolver.insert(imageCollection, newImage);
        } else {
            // Before API 29, make sure we have permission to save the image. After API 29, we need
            // not worry.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Both branches request the same permission and the method returns without saving;
                // after granting, the user has to tap snapshot again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_SNAPSHOT_WRITE_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_SNAPSHOT_WRITE_PERMISSION);
                }

                return;
            }

            // Without mounted external storage there is nowhere to write, so a failure toast is
            // shown.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(activity, R.string.snapshot_save_failure, Toast.LENGTH_SHORT).show();
                return;
            }

            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "SPLCam");

            if (!dir.exists()) {
                // mkdir creates only the last directory level, under the public Pictures
                // directory.
                if (!dir.mkdir()) {
                    Toast.makeText(activity, R.string.snapshot_save_failure, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            File image = new File(dir.getAbsolutePath() + File.separator + filename);

            // Before API 29 the renderer gets a file URI to the final path.
            snapshotUri = Uri.fromFile(image);
        }
        if (snapshotUri == null) {
            return;
        }

        // Without a renderer no frame can be captured.
        if (mRenderer == null) {
            Toast.makeText(activity, R.string.snapshot_save_failure, Toast.LENGTH_SHORT).show();
            return;
        }

        // Request that the renderer render a frame and save it to the given URI. The renderer will inform
        // us through the onSnapshotFinished method.
        mRenderer.triggerSnapshot(snapshotUri);

        // The listener gets false when a snapshot starts and true when onSnapshotFinished runs.
        if (mStatusListener != null) {
            mStatusListener.snapshotStatusChanged(false);
        }
    }

    /**
     * Called by the renderer from its thread when the
     * {@link Camera2Renderer#triggerSnapshot(Uri)} has finished saving
     * the snapshot in the desired location. If things are successful, we can inform the user,
     * and alert the media store that our new file is available.
     */
    @Override
    public void onSnapshotFinished(boolean result, Uri uri) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        final String MESSAGE;

        if (result) {
            // From API 29 the URI has no file path, so the message names the relative folder.
            // Older versions name the file path and ask the media scanner to index it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MESSAGE = getString(R.string.snapshot_save_success, Environment.DIRECTORY_PICTURES + File.separator + "SPLCam");
            } else {
                MESSAGE = getString(R.string.snapshot_save_success, uri.getPath());
                // Tell the media scanner about the new file so that it is immediately available to the user.
                MediaScannerConnection.scanFile(ctx, new String[]{uri.getPath()}, null, null);
            }
        } else {
            MESSAGE = getString(R.string.snapshot_save_failure);
        }

        Toast.makeText(ctx, MESSAGE, Toast.LENGTH_SHORT).show();

        if (mStatusListener != null) {
            mStatusListener.snapshotStatusChanged(true);
        }
    }

    /**
     * Switches the play/pause icon to match measuring and passes the pause state to the renderer.
     */
    public void measuringStatusChanged(boolean measuring) {
        mPauseMode = !measuring;

        if (mPlayButton != null) {
            mPlayButton.setImageResource(measuring ? R.drawable.ic_pause_camera_state_list : R.drawable.ic_play_camera_state_list);
        }

        if (mRenderer != null) {
            mRenderer.setPauseMode(mPauseMode);
        }
    }

    private void timeViewSettingVisibilityChanged(boolean visible) {
        if (visible) {
            // Pending ticks are removed first, so repeated calls never leave two clock chains
            // posting at once.
            mTimerHandler.removeCallbacks(mTimeRunnable);

            DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
            DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            Date date = Calendar.getInstance().getTime();
            String timeStr = dateFormatter.format(date) + " " + timeFormatter.format(date);
            timeStr = timeStr.replace(",", " ");

            if (!mTimeString.equals(timeStr)) {
                mTimeString = timeStr;
            }

            // The time string is refreshed now and the first tick comes 2000 ms later.
            mTimerHandler.postDelayed(mTimeRunnable, 2000);
        } else {
            mTimerHandler.removeCallbacks(mTimeRunnable);
        }

        updateTextBox();
    }

    /**
     * Controls are disabled before the null check. The settings row is then opened without
     * animation, using the same constraints as setOpenedSettingsButtonsConstraints, and the help
     * overlay is inflated on top.
     */
    public void showHelpOverlay() {
        enableControls(false);

        if (mLayout == null) {
            return;
        }

        mConstraintSet.clone(mLayout);
        mConstraintSet.clear(R.id.camera_settings_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_help_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_switch_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_torch_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_indicator_settings_button, ConstraintSet.START);

        mConstraintSet.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                R.id.camera_toggle_settings_button, ConstraintSet.LEFT,
                new int[] { R.id.camera_settings_button, R.id.camera_help_button,
                        R.id.camera_switch_button, R.id.camera_torch_button,
                        R.id.camera_indicator_settings_button }, null,
                ConstraintSet.CHAIN_SPREAD);
        mConstraintSet.clear(R.id.camera_settings_background, ConstraintSet.START);
        mConstraintSet.connect(R.id.camera_settings_background, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.START);
        mConstraintSet.setVisibility(R.id.camera_settings_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_help_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_switch_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_torch_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_indicator_settings_button, ConstraintSet.VISIBLE);
        mConstraintSet.setRotation(R.id.camera_toggle_settings_button, 180.0f);

        mSettingsButtonsVisible = true;

        mConstraintSet.applyTo(mLayout);

        // With attachToRoot true, inflate returns mLayout itself, so the lookups below search the
        // whole fragment layout, including the overlay just appended.
        ConstraintLayout overlay = (ConstraintLayout) getLayoutInflater().inflate(R.layout.camera_help_overlay2, mLayout, true);

        ImageButton closeButton = overlay.findViewById(R.id.camera_help_close_button);
        closeButton.setOnClickListener(this);

        // Taps on the overlay background and the close button both go to onClick, which removes
        // the overlay.
        overlay.findViewById(R.id.camera_help_overlay).setOnClickListener(this);

        TextView titleView = overlay.findViewById(R.id.camera_help_title);
        titleView.setOnClickListener(this);

        // Two parallel id arrays of equal length: six and six here, five and five for the bottom
        // line view.
        LineView lineView = overlay.findViewById(R.id.camera_help_top_line_view);
        lineView.setIDs(new int[] { R.id.camera_help_settings_button_label,
                                    R.id.camera_help_help_button_label,
                                    R.id.camera_help_switch_button_label,
                                    R.id.camera_help_torch_button_label,
                                    R.id.camera_help_indicator_button_label,
                                    R.id.camera_help_toggle_settings_button_label},
                        new int[] { R.id.camera_settings_button,
                                    R.id.camera_help_button,
                                    R.id.camera_switch_button,
                                    R.id.camera_torch_button,
                                    R.id.camera_indicator_settings_button,
                                    R.id.camera_toggle_settings_button });

        lineView = overlay.findViewById(R.id.camera_help_bottom_line_view);
        lineView.setIDs(new int[] { R.id.camera_help_reset_button_label,
                                    R.id.camera_help_play_button_label,
                                    R.id.camera_help_record_button_label,
                                    R.id.camera_help_snapshot_button_label,
                                    R.id.camera_help_archive_button_label },
                        new int[] { R.id.camera_reset_button,
                                    R.id.camera_play_button,
                                    R.id.camera_record_button,
                                    R.id.camera_snapshot_button,
                                    R.id.camera_archive_button });

        // Set last. onResume and onRendererReady read it to keep controls disabled while the
        // overlay is up.
        mHelpOverlayVisible = true;
    }

    /**
     * Applies a layout resource's constraints at once, with no transition; used for the first
     * orientation change. Cloning from the resource replaces the open settings row, so it is set
     * up again when the row was open.
     */
    public void setLayout(int layoutId) {
        mConstraintSet.clone(getContext(), layoutId);
        if (mSettingsButtonsVisible) {
            setOpenedSettingsButtonsConstraints();
        }

        mConstraintSet.applyTo(mLayout);
    }

    /**
     * Like setLayout, but animated with a 400 ms RotationTransition. The zoom label keeps its
     * current visibility instead of taking the resource's.
     */
    public void animateLayout(int layoutId) {
        mConstraintSet.clone(getContext(), layoutId);
        if (mSettingsButtonsVisible) {
            setOpenedSettingsButtonsConstraints();
        }
        mConstraintSet.setVisibility(R.id.camera_zoom_level_label,
                mZoomLevelLabel.getVisibility() == View.VISIBLE ? ConstraintSet.VISIBLE
                        : ConstraintSet.INVISIBLE);

        RotationTransition transition = new RotationTransition();
        transition.setDuration(400);
        TransitionManager.beginDelayedTransition(mLayout, transition);
        mConstraintSet.applyTo(mLayout);
    }

    /**
     * Adds the open-row constraints to mConstraintSet without applying them; the caller applies
     * the set.
     */
    private void setOpenedSettingsButtonsConstraints() {
        mConstraintSet.clear(R.id.camera_settings_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_help_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_switch_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_torch_button, ConstraintSet.START);
        mConstraintSet.clear(R.id.camera_indicator_settings_button, ConstraintSet.START);

        mConstraintSet.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT,
                R.id.camera_toggle_settings_button, ConstraintSet.LEFT,
                new int[] { R.id.camera_settings_button, R.id.camera_help_button,
                        R.id.camera_switch_button, R.id.camera_torch_button,
                        R.id.camera_indicator_settings_button }, null,
                ConstraintSet.CHAIN_SPREAD);
        mConstraintSet.clear(R.id.camera_settings_background, ConstraintSet.START);
        mConstraintSet.connect(R.id.camera_settings_background, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.START);
        mConstraintSet.setVisibility(R.id.camera_settings_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_help_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_switch_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_torch_button, ConstraintSet.VISIBLE);
        mConstraintSet.setVisibility(R.id.camera_indicator_settings_button, ConstraintSet.VISIBLE);
        mConstraintSet.setRotation(R.id.camera_toggle_settings_button, 180.0f);
    }

    /**
     * Fades the indicators out in 200 ms, calls setOrientation at zero alpha, then fades them in
     * over 200 ms. The whole change takes 400 ms, as long as the layout rotation.
     */
    public void animateIndicators() {
        ValueAnimator.AnimatorUpdateListener indicatorAlphaUpdate = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setIndicatorAlpha(value);
            }
        };

        ValueAnimator fadeOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOut.addUpdateListener(indicatorAlphaUpdate);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setOrientation();
            }
        });
        fadeOut.setDuration(200);

        ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeIn.addUpdateListener(indicatorAlphaUpdate);
        fadeIn.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeOut).before(fadeIn);
        animatorSet.start();
    }

    /**
     * Until onRendererReady clears it, the first orientation change snaps to the new layout
     * instead of animating.
     */
    private boolean mFirstOrientationChange = true;

    /**
     * Maps the device angle in degrees to one of three layouts. Each change swaps the layout and
     * fades the indicators.
     */
    private void initializeOrientationEventListener() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Ranges: [50,130) reverse landscape, [320,360) and [0,40) portrait,
                        // [230,310) landscape. Readings in the gaps keep the current layout; for
                        // example 45° or 315° changes nothing. An unknown reading of -1 matches no
                        // range.
                        if (orientation >= 50 && orientation < 130) {
                            if (mOrientation != Orientation.REVERSE_LANDSCAPE) {
                                mOrientation = Orientation.REVERSE_LANDSCAPE;
                                if (mFirstOrientationChange) {
                                    mFirstOrientationChange = false;
                                    setLayout(R.layout.fragment_camera2_reverse_landscape);
                                } else {
                                    animateLayout(R.layout.fragment_camera2_reverse_landscape);
                                }
                                animateIndicators();
                            }
                        } else if ((orientation >= 320 || (orientation >= 0 && orientation < 40)) && mOrientation != Orientation.PORTRAIT) {
                            mOrientation = Orientation.PORTRAIT;
                            if (mFirstOrientationChange) {
                                mFirstOrientationChange = false;
                                setLayout(R.layout.fragment_camera2_portrait);
                            } else {
                                animateLayout(R.layout.fragment_camera2_portrait);
                            }
                            animateIndicators();
                        } else if (orientation >= 230 && orientation < 310) {
                            if (mOrientation != Orientation.LANDSCAPE) {
                                mOrientation = Orientation.LANDSCAPE;
                                if (mFirstOrientationChange) {
                                    mFirstOrientationChange = false;
                                    setLayout(R.layout.fragment_camera2_landscape);
                                } else {
                                    animateLayout(R.layout.fragment_camera2_landscape);
                                }
                                animateIndicators();
                            }
                        }
                    }
                };
        }
    }

    /**
     * Registered as a field initializer, during construction, which is before the fragment is
     * created, as registerForActivityResult requires. A RESULT_OK from InfoActivity opens the help
     * overlay.
     */
    ActivityResultLauncher<Intent> mInfoActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        showHelpOverlay();
                    }
                }
            });
    /**
     * For BOTH or TIME with time "T" and location "L" the string is "T|%DIVIDER%|L". An empty
     * location gives "T|%DIVIDER%|". Other modes give just "L".
     */
    public void updateTextBox() {
        boolean showTimeText = (mTimeLocationMode == TimeLocationMode.BOTH ||
                mTimeLocationMode == TimeLocationMode.TIME);

        String str = showTimeText ? mTimeString : "";
        str += showTimeText ? ("|%DIVIDER%|" + mLocationString) : mLocationString;

        setTextBoxString(str);
    }

    /**
     * Starts the background thread that handles the camera callbacks.
     */
    private void startBackgroundThread() {
        // A new thread is created on each call. stopBackgroundThread must run before the next
        // start, as onPause, switchCamera and restartCamera do.
        mBackgroundThread = new HandlerThread("CameraBackgroundThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Stops the camera background thread.
     */
    private void stopBackgroundThread() {
        // Cancels the pending fallback release, lets the looper finish the messages due now, and
        // waits for the thread to end. The fields are cleared only if join returns normally.
        if (mBackgroundThread != null) {
            mBackgroundHandler.removeCallbacks(mCameraReleaseRunnable);

            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (Exception e) {
                Log.e("SPLCam", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Logs the hardware level only when it is LEGACY, LIMITED or FULL; other values log nothing.
     */
    private void logHardwareLevel(CameraCharacteristics characteristics) {
        final int levels[] = {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL};

        int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        for (int l : levels) {
            if (level == l) {
                Log.d("SPLCam", "Hardware level: " + l);
                break;
            }
        }
    }

    /**
     * Keeps, in the given order, the ids whose LENS_FACING equals lensFacing. A null facing never
     * matches, and ids whose characteristics cannot be read are skipped. openCamera takes the
     * first entry.
     */
    private List<String> filterCamerasByFacing(CameraManager cameraManager, List<String> cameraIds,
                                               Integer lensFacing) {
        List<String> filtered = new ArrayList<>();

        for (String id : cameraIds) {
            try {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                if (lensFacing.equals(cc.get(CameraCharacteristics.LENS_FACING))) {
                    filtered.add(id);
                }
            } catch (CameraAccessException e) {
                // ignore
            }
        }

        return filtered;
    }

    /**
     * Keeps the ids that list the BACKWARD_COMPATIBLE capability. Cameras with no capability list
     * or unreadable characteristics are left out.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<String> filterCompatibleCameras(CameraManager cameraManager, String cameraIds[]) {
        List<String> compatible = new ArrayList<>();

        for (String id : cameraIds) {
            try {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                int caps[] = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (caps != null) {
                    for (int cap : caps) {
                        if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            compatible.add(id);
                            break;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                // ignore
            }
        }

        return compatible;
    }

    /**
     * LOW maps to the 480p profile, HIGH to 720p and anything else to 1080p. The profile must
     * exist, and the exact width×height of the resolution must appear in both the SurfaceTexture
     * and MediaRecorder output sizes. The MediaRecorder list is only checked when the
     * SurfaceTexture list matched.
     */
    private boolean isResolutionSupported(CameraCharacteristics characteristics,
                                          Camera2Renderer.VideoResolution resolution) {
        int profile;

        if (resolution == Camera2Renderer.VideoResolution.LOW) {
            profile = CamcorderProfile.QUALITY_480P;
        } else if (resolution == Camera2Renderer.VideoResolution.HIGH) {
            profile = CamcorderProfile.QUALITY_720P;
        } else {
            profile = CamcorderProfile.QUALITY_1080P;
        }

        if (!CamcorderProfile.hasProfile(profile)) {
            // Not supported
            return false;
        }

        StreamConfigurationMap streams
                = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        boolean stream = false, encoder = false;

        Size sizes[] = streams.getOutputSizes(SurfaceTexture.class);
        int w = resolution.getWidth();
        int h = resolution.getHeight();

        for (Size size : sizes) {
            if (size.getWidth() == w && size.getHeight() == h) {
                stream = true;
                break;
            }
        }

        if (stream) {
            sizes = streams.getOutputSizes(MediaRecorder.class);
            for (Size size : sizes) {
                if (size.getWidth() == w && size.getHeight() == h) {
                    encoder = true;
                    break;
                }
            }
        }

        return stream && encoder;
    }

    /**
     * Picks a backward-compatible camera with the wanted facing, checks the resolution, reads
     * zoom, torch and exposure ranges, and opens it under mCameraLock. Each return path gives the
     * permit back unless a state callback or the fallback runnable will.
     */
    private void openCamera() {
        if (mCameraDevice != null && mCameraIsOpen) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2500 ms for a running open or close to finish; on timeout it throws.
            if (!mCameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) {
                mCameraLock.release();
                // Camera not found
                return;
            }

            List<String> compatibleCameraIds = filterCompatibleCameras(cameraManager, cameraIds);
            compatibleCameraIds = filterCamerasByFacing(cameraManager, compatibleCameraIds, mCameraFacing);
            String cameraId;

            // If no camera matches, the last opened id is used. It is null before any camera has
            // opened, which ends the attempt.
            if (compatibleCameraIds.isEmpty()) {
                cameraId = mCurrentCameraId;
            } else {
                cameraId = compatibleCameraIds.get(0);
            }

            if (cameraId == null) {
                mCameraLock.release();
                // Compatible camera not found
                return;
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

            // Resolutions step down VERY_HIGH → HIGH → LOW, with a toast and a restartCamera each
            // time. When LOW is not supported either, only the switch button is enabled, so the
            // other camera can be tried.
            if (!isResolutionSupported(characteristics, mResolution)) {
                mCameraLock.release();
                mResolutionSupported = false;
                String msg;
                if (mResolution == Camera2Renderer.VideoResolution.VERY_HIGH) {
                    mResolution = Camera2Renderer.VideoResolution.HIGH;
                    msg = getResources().getString(R.string.resolution_very_high_not_supported);
                } else if (mResolution == Camera2Renderer.VideoResolution.HIGH) {
                    mResolution = Camera2Renderer.VideoResolution.LOW;
                    msg = getResources().getString(R.string.resolution_high_not_supported);
                } else {
                    // No lower resolution left to fall back to
                    if (mVideoPermissionGranted) {
                        mCameraSwitchButton.setEnabled(true);
                    }
                    msg = getResources().getString(R.string.resolution_low_not_supported);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Retry with the next lower resolution
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                // restartCamera shuts the current renderer down, and onRendererFinished builds a
                // new one with the lowered resolution. That path reaches openCamera again, so one
                // call can lead to more steps down.
                restartCamera();
                return;
            }

            // A missing flash entry turns both torch flags off.
            Boolean torchAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (torchAvailable != null) {
                mIsTorchAvailable = torchAvailable.booleanValue();
            } else {
                mIsTorchOn = mIsTorchAvailable = false;
            }

            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            mCameraMaxZoom = (maxZoom == null) ? 1.0f : maxZoom.floatValue();
            mCameraActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            mAEStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            mAERange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            // Used by startPreview for the buffer size and by configureTransform.
            mPreviewSize = new Size(mResolution.getWidth(), mResolution.getHeight());

            // The callback flag is cleared before the open. With a null handler the state
            // callbacks arrive on the looper of the thread calling openCamera. The fallback
            // release is posted only if the background thread exists.
            mCallbackCompleted = false;
            if (!mIsDetaching) {
                cameraManager.openCamera(cameraId, mStateCallback, null);
                if (mBackgroundHandler != null) {
                    mBackgroundHandler.postDelayed(mCameraReleaseRunnable, 3500);
                }
            } else {
                // While detaching, the permit is returned and the camera is left closed.
                mCameraLock.release();
            }
        } catch (CameraAccessException e) {
            // No callback or fallback will come for this open, so the permit is returned here.
            mCameraLock.release();
            Toast.makeText(getContext(), "Can't access camera.", Toast.LENGTH_SHORT).show();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        }
    }

    /**
     * Read and written by the state callbacks and by mCameraReleaseRunnable on the background
     * thread; together they decide which of them releases the open permit.
     */
    private volatile boolean mCallbackCompleted = false;

    /**
     * Handles the result of openCamera. Each failure path returns the permit if the fallback has
     * not, and closes the device.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCurrentCameraId = camera.getId();
            mCameraDevice = camera;
            // closeCamera below takes the lock again, so it is released before the status check,
            // unless mCameraReleaseRunnable already returned it.
            if (!mCallbackCompleted) mCameraLock.release();
            mCallbackCompleted = true;

            mCameraIsOpen = true;

            // The preview starts only while a renderer is starting or ready. Otherwise the
            // renderer went away during the open, and the camera is closed at once.
            if (mRendererStatus == RendererStatus.STARTING
                    || mRendererStatus == RendererStatus.READY) {
                startPreview();

                if (mTextureView != null) {
                    configureTransform(mTextureView.getWidth(), mTextureView.getHeight(), true);
                }
            } else {
                mPreviewSession = null;
                closeCamera();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnects and errors release the permit, close the device and forget it, so
            // openCamera's early "already open" check no longer stops the next open.
            if (!mCallbackCompleted) mCameraLock.release();
            mCallbackCompleted = true;
            camera.close();
            mCameraIsOpen = false;
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (!mCallbackCompleted) mCameraLock.release();
            mCallbackCompleted = true;
            camera.close();
            mCameraIsOpen = false;
            mCameraDevice = null;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Only clears the open flag; closeCamera has already cleared the device field.
            mCameraIsOpen = false;
        }
    };

    /**
     * Takes the permit, stops the repeating request if a session exists, closes the device and
     * clears the torch flags. The permit is returned in finally on every path.
     */
    public void closeCamera() {
        try {
            mCameraLock.acquire();
            if (mCameraDevice != null) {
                if (mCameraIsOpen && mPreviewSession != null) {
                    mPreviewSession.stopRepeating();
                    mPreviewSession = null;
                }

                mCameraDevice.close();
                mCameraDevice = null;
                mCameraIsOpen = false;
                mIsTorchOn = false;
                mIsTorchAvailable = false;
            }
        } catch (CameraAccessException e) {
            Log.e("SPLCam", "Failed to stop repeating preview request", e);
        } catch (IllegalStateException e) {
            Log.e("SPLCam", "Camera was already closed", e);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraLock.release();
        }
    }

    /**
     * Needs an open device, an available texture view and the renderer's input texture; it returns
     * quietly otherwise. The new builder has no crop region, flash mode or exposure compensation
     * set.
     */
    public void startPreview() {
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable()
                || mPreviewSurfaceTexture == null) {
            return;
        }

        try {
            // The renderer's input texture gets frames at the chosen resolution's size.
            mPreviewSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            mPreviewSurfaces.clear();
            Surface previewSurface = new Surface(mPreviewSurfaceTexture);
            mPreviewSurfaces.add(previewSurface);

            mPreviewBuilder.addTarget(previewSurface);

            // The session callbacks run on the background handler, so updatePreview runs there
            // too.
            mCameraDevice.createCaptureSession(mPreviewSurfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    mPreviewSession = null;
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "Capture session creation failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }, mBackgroundHandler);
        } catch (Exception e) {
            Log.e("SPLCam", e.getMessage());
        }
    }

    /**
     * Does only what the base class does. It is the callback object passed with every repeating
     * request.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Sets auto control mode and starts the repeating preview. It runs from onConfigured, which
     * has just set mPreviewSession.
     */
    public void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }

        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
        } catch (Exception e) {
            Log.e("SPLCam", e.getMessage());
        }
    }

    /**
     * Configure the transform of the texture view. Optionally passes the resulting scaled
     * size on to the renderer's indicator.
     */
    public void configureTransform(int width, int height, boolean updateRenderer) {
        // The preview buffer is rotated, so its width and height are swapped. For a 1080×2160 view
        // and a 1280×720 preview, setRectToRect gives scales 720/1080 and 1280/2160. The extra
        // scale is min(2160/1280, 1080/720) = 1.5, giving final scales 1.0 and 0.889.
        if (mTextureView == null || mPreviewSize == null) {
            return;
        }

        Matrix matrix = new Matrix();

        float vw = width;
        float vh = height;

        RectF viewRect = new RectF(0, 0, vw, vh);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // The buffer is fitted whole into the view; the smaller ratio decides.
        float scale = Math.min((float) height / mPreviewSize.getWidth(), (float) width / mPreviewSize.getHeight());
        matrix.postScale(scale, scale, centerX, centerY);

        mTextureView.setTransform(matrix);

        // The renderer gets the displayed height first, then the width. In the example that is
        // 0.889×2160 = 1920 and 1.0×1080 = 1080, which equals 1280×1.5 and 720×1.5.
        if (updateRenderer) {
            float[] matrixParams = new float[9];
            matrix.getValues(matrixParams);

            if (mRenderer != null) {
                mRenderer.setIndicatorTransform((int) (matrixParams[Matrix.MSCALE_Y] * vh),
                        (int) (matrixParams[Matrix.MSCALE_X] * vw));
            }
        }
    }

    /**
     * Updates the UI for recording and tells the renderer to start recording.
     */
    public void startRecording() {
        // Archive is disabled during recording; recordingStartFailed restores it from
        // mArchiveEnabled.
        mArchiveButton.setEnabled(false);

        mRecordingStartTime = System.currentTimeMillis();
        // Read at each start, so a length set in the settings meanwhile holds.
        mRecordingLengthSeconds = PreferencesUtil.getMeasurementTimePreference(requireContext(),
                requireContext().getSharedPreferences(MainActivity.PREFS_FILE, Context.MODE_PRIVATE));

        mRecordingTimeUpdatesEnabled = false;

        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(200);
        // The layout does not rotate while recording. stopRecording and recordingStartFailed turn
        // the listener back on.
        mOrientationEventListener.disable();
        autoTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                super.onTransitionEnd(transition);
                mRecordingTimeUpdatesEnabled = true;
            }
        });

        // The record button shows the stop icon, and switch, reset and play are disabled for the
        // whole recording.
        mRecButton.setImageResource(R.drawable.ic_stop_camera_state_list);

        mConstraintSet.clone(mLayout);
        mConstraintSet.setVisibility(R.id.camera_record_time, ConstraintSet.VISIBLE);

        mCameraSwitchButton.setEnabled(false);

        mResetButton.setEnabled(false);
        mPlayButton.setEnabled(false);

        TransitionManager.beginDelayedTransition(mLayout, autoTransition);
        mConstraintSet.applyTo(mLayout);

        // The first timer tick runs right away so the time view shows 0 seconds without a delay.
        mTimerHandler.post(mRecordingTimerRunnable);

        if (mRenderer != null) {
            mRenderer.startRecording();
        }
    }

    /**
     * Called when we weren't able to start recording because... reasons. Cleans up attempted
     * UI changes made by {@link #startRecording()}.
     */
    public void recordingStartFailed() {
        // Undoes startRecording's UI changes: timer, archive state, orientation listener, icon and
        // record time. Record, reset and play are enabled again.
        mTimerHandler.removeCallbacks(mRecordingTimerRunnable);

        mArchiveButton.setEnabled(mArchiveEnabled);

        mOrientationEventListener.enable();
        mRecButton.setImageResource(R.drawable.ic_record_camera_state_list);
        mRecButton.setEnabled(true);

        mConstraintSet.clone(mLayout);
        mConstraintSet.setVisibility(R.id.camera_record_time, ConstraintSet.GONE);
        // The toggle settings button is set back to full opacity along with hiding the time.
        mConstraintSet.setAlpha(R.id.camera_toggle_settings_button, 1.0f);
        mConstraintSet.applyTo(mLayout);

        mResetButton.setEnabled(true);
        mPlayButton.setEnabled(true);
    }

    /**
     * Resets the recording UI, tells the renderer to stop recording and returns the file
     * the video is written to.
     */
    public File stopRecording() {
        // Record stays disabled after stopping until some other path enables it again.
        mRecButton.setEnabled(false);
        mRecButton.setImageResource(R.drawable.ic_record_camera_state_list);

        mConstraintSet.clone(mLayout);
        mConstraintSet.setVisibility(R.id.camera_record_time, ConstraintSet.GONE);
        mConstraintSet.applyTo(mLayout);

        mTimerHandler.removeCallbacks(mRecordingTimerRunnable);
        mOrientationEventListener.enable();

        // The renderer is told to stop writing, and the same temp file it records into is
        // returned.
        mRenderer.stopRecording();
        return mTempVideoFile;
    }

    /**
     * Has no null checks, so it must run while the view exists; onResume uses it when camera
     * permission is missing.
     */
    public void setControlsEnabled(boolean enabled) {
        mResetButton.setEnabled(enabled);
        mRecButton.setEnabled(enabled);
        mSnapshotButton.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
    }

    /**
     * Null checks allow calls after onDestroyView.
     */
    public void setPlayPauseButtonsEnabled(boolean enabled) {
        if (mPlayButton != null) {
            mPlayButton.setEnabled(enabled);
        }

        if (mRecButton != null) {
            mRecButton.setEnabled(enabled);
        }
    }

    public void unlockZooming() {
        mZoomingUnlocked = true;
    }

    public void unlockTorch() {
        mIsTorchUnlocked = true;
    }

    /**
     * Only puts the record icon back.
     */
    public void unlockRecording() {
        mRecButton.setImageResource(R.drawable.ic_record_camera_state_list);
    }

    /**
     * Sets the text box string in both the fragment and the renderer.
     */
    private void setTextBoxString(String text) {
        // Kept here and sent to the renderer when one exists; a later renderer gets the stored
        // value.
        mTextBoxString = text;
        if (mRenderer != null) {
            mRenderer.setTextBoxString(text);
        }
    }

    /**
     * Checks whether we are currently recording.
     */
    private boolean isRecording() {
        // Without a renderer nothing can be recording.
        if (mRenderer != null) {
            return mRenderer.isRecording();
        }

        return false;
    }

    /**
     * Passes the orientation to the renderer and rotates the settings panel if it exists.
     * animateIndicators calls it while the indicators are fully transparent.
     */
    public void setOrientation() {
        if (mRenderer != null) {
            mRenderer.setOrientation(mOrientation);
        }

        if (mIndicatorSettingsView != null) {
            float rotation = mOrientation == Orientation.PORTRAIT ? 0.0f : (mOrientation == Orientation.LANDSCAPE ? 90.0f : -90.0f);
            mIndicatorSettingsView.setRotation(rotation);
        }
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * The settings panel fades along with the indicators only while it is shown.
     */
    private void setIndicatorAlpha(float value) {
        if (mRenderer != null) {
            mRenderer.setIndicatorAlpha(value);
        }

        if (mIndicatorSettingsVisible) {
            mIndicatorSettingsView.setAlpha(value);
        }
    }

    /**
     * Shuts down the renderer and stops all things camera.
     */
    private void shutdownCamera() {
        // Bail if we have no renderer
        if (mRenderer == null) {
            // With no renderer, the camera is not closed here either.
            return;
        }

        // The camera closes before the renderer is told to shut down, so the repeating request
        // that feeds the renderer's texture stops first.
        closeCamera();

        Camera2Renderer.RenderHandler handler = mRenderer.getRenderHandler();
        if (handler != null) {
            handler.sendShutdown();
            mRendererStatus = RendererStatus.FINISHING;
            mRenderer = null;
        } else {
            // We have a renderer but no renderer handler right now. This means EGL is
            // still being inited on the background thread,and we will just have to shut
            // it down when it comes back (see
            // Camera2Fragment.onRendererReady()).
            mStopRendererAfterStart = true;
        }

        // The preview surfaces are released; startPreview makes new ones for the next session.
        for (Surface surface : mPreviewSurfaces) {
            surface.release();
        }
    }

    /**
     * See {@link Camera2Renderer.OnRendererStatusListener#onRendererReady()}
     * <p>
     * Called when a Camera2Renderer is ready to be used. On the UI thread, the camera is opened,
     * or the renderer is shut down again if that was requested while it was starting.
     */
    @Override
    public void onRendererReady() {
        // Runs on the UI thread. It either finishes a shutdown that was requested while the
        // renderer was starting, or opens the camera and sets the renderer up.
        if (!mIsDetaching) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRenderer != null) {
                            // A shutdown requested during start-up is carried out now, and
                            // mRestartCamera lets onRendererFinished build a fresh renderer.
                            if (mStopRendererAfterStart) {
                                mStopRendererAfterStart = false;
                                Camera2Renderer.RenderHandler handler = mRenderer.getRenderHandler();
                                if (handler != null) {
                                    mRendererStatus = RendererStatus.FINISHING;
                                    handler.sendShutdown();
                                    mRenderer = null;
                                    mRestartCamera = true;
                                }
                            } else {
                                // The renderer's texture must be stored before openCamera, since
                                // startPreview in onOpened needs it.
                                mPreviewSurfaceTexture = mRenderer.getPreviewTexture();
                                mResolutionSupported = true;
                                openCamera();

                                // A fallback inside openCamera has already started a restart, so
                                // this renderer is not set up further.
                                if (mResolutionSupported) {
                                    mRenderer.setPauseMode(mPauseMode);
                                    if (!mPauseMode) {
                                        mRenderer.setMinMaxEnabled();
                                    }
                                    mRenderer.setTextBoxString(mTextBoxString);
                                    mRenderer.setWeightingMode(mWeightingMode);
                                    mRenderer.setOrientation(mOrientation);

                                    if (!mHelpOverlayVisible) {
                                        // Controls are enabled for the new camera unless the help
                                        // overlay keeps them disabled. Record and play follow
                                        // microphone permission, and the torch follows flash
                                        // availability.
                                        mRecButton.setEnabled(mMicrophonePermissionGranted);
                                        mCameraSwitchButton.setEnabled(true);
                                        mTorchButton.setImageResource(R.drawable.ic_torch_on_24px_state_list);
                                        mTorchButton.setEnabled(mIsTorchAvailable);
                                        mSnapshotButton.setEnabled(true);
                                        mPlayButton.setEnabled(mMicrophonePermissionGranted);
                                    }

                                    if (mStatusListener != null) {
                                        mStatusListener.cameraStarted();
                                        mTextureView.animate()
                                                .alpha(1.0f)
                                                .setDuration(1000)
                                                .start();
                                    }

                                    // From here setReady asks for a restart instead of building a
                                    // second renderer, and orientation changes are animated.
                                    mRendererStatus = RendererStatus.READY;
                                    mFirstOrientationChange = false;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * See {@link Camera2Renderer.OnRendererStatusListener#onRendererFinished()}
     * <p>
     * Called by the renderer when it is finished. If a restart was requested and is allowed,
     * the renderer is set up again.
     */
    @Override
    public void onRendererFinished() {
        // Clears the FINISHING state so setReady may build the next renderer. The restart runs on
        // the UI thread only if one was requested and the fragment is between onResume and
        // onPause.
        mRendererStatus = RendererStatus.FINISHED;

        if (mRestartCamera && mOkayToRestart) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the surface is gone, the texture listener starts the renderer when it
                        // returns. The restart flag is cleared in either case.
                        if (!mTextureView.isAvailable()) {
                            mTextureView.setSurfaceTextureListener(mTextureListener);
                        } else {
                            setReady(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                        }

                        mRestartCamera = false;
                    }
                });
            }
        }
    }

    /**
     * Callbacks the fragment makes to the object set through setStatusListener: snapshot progress,
     * camera start, button actions, unlock prompts and update-rate changes.
     */
    public interface CameraFragmentStatusListener {
        void snapshotStatusChanged(boolean status);
        void cameraStarted();
        void cameraFragmentArchive();
        void cameraFragmentStartRecording();
        void cameraFragmentPlayPause();
        void cameraFragmentStopRecording();
        void cameraFragmentReset();
        void cameraFragmentSettingsButtonPressed();
        void cameraFragmentShowZoomUnlock();
        void cameraFragmentShowTorchUnlock();
        void cameraFragmentUpdateFreqChanged(NoiseAnalyzer.UpdateMode updateMode);
    }
}
