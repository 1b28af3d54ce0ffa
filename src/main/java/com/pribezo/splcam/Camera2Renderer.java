package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Draws the camera preview with the level indicator, the history graph and the time and location
 * text over it, on its own thread with its own EGL context. Each camera frame is drawn to the
 * view's SurfaceTexture and, while recording, once more to the video encoder's input surface.
 * <p>
 * Two layouts: the view gets the upright portrait picture with the overlay turned to the
 * orientation the device is held in. The recording and the snapshot get the camera's landscape
 * frame: upright for LANDSCAPE, turned 180 degrees for REVERSE_LANDSCAPE, and for PORTRAIT a frame
 * that the 90 degree orientation hint (VideoMuxer2) or the snapshot's rotation turns upright.
 * <p>
 * Setters may be called from any thread. The status listener is called on the main thread.
 */
public class Camera2Renderer extends Thread implements SurfaceTexture.OnFrameAvailableListener {

    public enum VideoResolution {
        LOW(720, 480),
        HIGH(1280, 720),
        VERY_HIGH(1920, 1080);

        private final int mWidth;
        private final int mHeight;

        VideoResolution(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        /**
         * Landscape width of the video frame.
         */
        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        String getDescription(Context context) {
            switch (this) {
                case LOW:
                    return context.getString(R.string.gl_video_resolution_low);
                case HIGH:
                    return context.getString(R.string.gl_video_resolution_high);
                case VERY_HIGH:
                    return context.getString(R.string.gl_video_resolution_very_high);
                default:
                    return "VideoResolution: no description";
            }
        }
    }

    public enum VideoQuality {
        LOW(0.1f),
        MED(0.2f),
        HIGH(0.3f);

        /**
         * Encoded bits per pixel and frame.
         */
        private final float mBitsPerPixel;

        VideoQuality(float bitsPerPixel) {
            mBitsPerPixel = bitsPerPixel;
        }

        /**
         * Encoder bitrate in bits per second; MED at 1920x1080 and 30 fps gives about 12.4 Mbit/s.
         */
        int getBitrate(VideoResolution resolution) {
            return (int) (mBitsPerPixel * resolution.getWidth() * resolution.getHeight() * FRAME_RATE);
        }

        String getDescription(Context context) {
            switch (this) {
                case LOW:
                    return context.getString(R.string.gl_video_quality_low);
                case MED:
                    return context.getString(R.string.gl_video_quality_med);
                case HIGH:
                    return context.getString(R.string.gl_video_quality_high);
                default:
                    return "VideoQuality: no description";
            }
        }
    }

    /**
     * Called on the main thread.
     */
    public interface OnRendererStatusListener {
        /**
         * EGL, the preview texture and the render handler are ready.
         */
        void onRendererReady();

        /**
         * The render thread has released everything and ended.
         */
        void onRendererFinished();

        void onSnapshotFinished(boolean result, Uri uri);
    }

    /**
     * Runs requests on the render thread.
     */
    public static class RenderHandler extends Handler {
        private static final int MSG_SHUTDOWN = 0;
        private static final int MSG_START_RECORDING = 1;
        private static final int MSG_STOP_RECORDING = 2;
        private static final int MSG_SNAPSHOT = 3;

        private final WeakReference<Camera2Renderer> mWeakRenderer;

        RenderHandler(Looper looper, Camera2Renderer renderer) {
            super(looper);
            mWeakRenderer = new WeakReference<>(renderer);
        }

        /**
         * Stops a running recording, releases EGL and ends the thread; onRendererFinished follows.
         */
        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        @Override
        public void handleMessage(Message msg) {
            Camera2Renderer renderer = mWeakRenderer.get();
            if (renderer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHUTDOWN:
                    renderer.shutdown();
                    break;
                case MSG_START_RECORDING:
                    renderer.startEncoder();
                    break;
                case MSG_STOP_RECORDING:
                    renderer.stopEncoder();
                    ((CountDownLatch) msg.obj).countDown();
                    break;
                case MSG_SNAPSHOT:
                    renderer.takeSnapshot((Uri) msg.obj);
                    break;
            }
        }
    }

    private static final int FRAME_RATE = 30;
    private static final String DIVIDER = "|%DIVIDER%|";

    // Where the graph and the text box go, as fractions of the view (see GLDecibelIndicator).
    private static final float GRAPH_PORTRAIT_X = 0.04f, GRAPH_GAP = 0.01f;
    private static final float GRAPH_LANDSCAPE_X = 0.5f, GRAPH_LANDSCAPE_Y = 0.06f;
    private static final float TEXT_PORTRAIT_X = 0.04f, TEXT_PORTRAIT_WIDTH = 0.92f;
    private static final float TEXT_LANDSCAPE_X = 0.03f, TEXT_LANDSCAPE_WIDTH = 0.45f;
    private static final float TEXT_GAP = 0.01f;
    // Text box pixels are drawn at this size for a view whose short side is 1080.
    private static final float TEXT_SIZE = 34f, TEXT_PADDING = 12f;
    private static final int TEXT_MAX_WIDTH = 2048;

    private static final float[] QUAD_VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] QUAD_TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};
    // Unit square as two triangles of x, y, u, v; bitmap row 0 is v 0 at the top.
    private static final float[] TEXT_BOX_VERTICES = {
            0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0,
            0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 0, 0};

    private final Context mContext;
    private final SurfaceTexture mViewTexture;
    private final File mTempVideoFile;
    private final VideoResolution mResolution;
    private final VideoQuality mQuality;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile OnRendererStatusListener mListener;
    private volatile RenderHandler mRenderHandler;
    private volatile SurfaceTexture mPreviewTexture;

    private final GLDecibelIndicator mDecibelIndicator;
    private final GLHistoryIndicator mHistoryIndicator;

    // Settings from the callers.
    private volatile Camera2Fragment.Orientation mOrientation = Camera2Fragment.Orientation.PORTRAIT;
    private volatile float mFadeAlpha = 1.0f;
    private volatile float mIndicatorAlpha;
    private volatile boolean mGraphVisible;
    private volatile float mLeq = Float.NaN;
    private volatile String mTextBoxString = "";
    private volatile boolean mRecording = false;

    // Sizes handed over to the render thread, guarded by mLock.
    private final Object mLock = new Object();
    private int mPendingViewportWidth, mPendingViewportHeight;
    private boolean mViewportChanged = false;
    private int mPendingFrameLong, mPendingFrameShort;
    private boolean mTransformChanged = false;

    // Render thread only.
    private EglCore mEglCore;
    private EGLSurface mWindowSurface;
    private int mWindowWidth, mWindowHeight;
    // The visible picture in view pixels: long and short side.
    private float mFrameLong = 1.0f, mFrameShort = 1.0f;
    private int mCameraProgram, mIndicatorProgram;
    private int mCameraTextureId, mNumbersTextureId, mTextTextureId;
    private int mCameraPositionHandle, mCameraTexCoordHandle, mCameraMVPMatrixHandle;
    private int mCameraTexMatrixHandle, mCameraTextureHandle;
    private int mProjectionMatrixHandle, mModelMatrixHandle, mPositionHandle, mUVHandle, mIndexHandle;
    private int mTextureHandle, mAlphaHandle, mUVOffsetHandle, mMixHandle;
    private final float[] mSTMatrix = new float[16];
    private final float[] mCameraMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mTextBoxMatrix = new float[16];
    private final float[] mZeroUVOffset = new float[8];
    private FloatBuffer mQuadVertices, mQuadTexCoords, mTextBoxVertices;
    private String mShownTextBoxString = null;
    private int mTextBoxWidth, mTextBoxHeight;
    // Bottoms reported by the indicators, as fractions of the long (portrait) or short side.
    private float mMainPortraitBottom, mMainLandscapeBottom, mGraphPortraitBottom;

    private MediaCodec mEncoder;
    private Surface mEncoderInputSurface;
    private EGLSurface mEncoderSurface;
    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private SnapshotSaveTask mSnapshotSaveTask;

    /**
     * tempVideoFile may be null; recording is then not possible. The indicators start with the
     * stored indicator settings.
     */
    public Camera2Renderer(Context context, SurfaceTexture viewTexture, File tempVideoFile,
                           VideoResolution resolution, VideoQuality quality) {
        super("Camera2Renderer");
        mContext = context;
        mViewTexture = viewTexture;
        mTempVideoFile = tempVideoFile;
        mResolution = resolution;
        mQuality = quality;

        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        mIndicatorAlpha = PreferencesUtil.getDecibelIndicatorAlphaPreference(context, prefs);
        mGraphVisible = PreferencesUtil.getDecibelGraphVisibilityPreference(context, prefs);

        mDecibelIndicator = new GLDecibelIndicator();
        mDecibelIndicator.setScale(PreferencesUtil.getDecibelIndicatorScalePreference(context, prefs));
        mDecibelIndicator.setAlpha(mIndicatorAlpha);
        mDecibelIndicator.setSmoothingLevel(PreferencesUtil.getSmoothingPreference(context, prefs));
        mDecibelIndicator.setUpdateMode(PreferencesUtil.getDecibelUpdateModePreference(context, prefs));
        mHistoryIndicator = new GLHistoryIndicator(mGraphVisible,
                PreferencesUtil.getDecibelGraphTimeRange(context, prefs), mIndicatorAlpha);

        // Both report on the render thread. The graph goes below the indicator in portrait and to
        // its right in landscape; the text box goes below whatever is lowest.
        mDecibelIndicator.setListener((portraitX, portraitBottomY, landscapeBottomYOfWidth, landscapeBottomYOfHeight) -> {
            mMainPortraitBottom = portraitBottomY;
            mMainLandscapeBottom = landscapeBottomYOfHeight;
            mHistoryIndicator.updatePosition(GRAPH_PORTRAIT_X, portraitBottomY + GRAPH_GAP,
                    GRAPH_LANDSCAPE_X, GRAPH_LANDSCAPE_Y);
        });
        mHistoryIndicator.setListener((portraitX, portraitBottomY, landscapeBottomYOfWidth, landscapeBottomYOfHeight) ->
                mGraphPortraitBottom = portraitBottomY);
    }

    public void setOnRendererReadyListener(OnRendererStatusListener listener) {
        mListener = listener;
    }

    /**
     * Null until the render thread is ready.
     */
    public RenderHandler getRenderHandler() {
        return mRenderHandler;
    }

    /**
     * The texture the camera draws into; null until the render thread is ready.
     */
    public SurfaceTexture getPreviewTexture() {
        return mPreviewTexture;
    }

    @Override
    public void run() {
        Looper.prepare();
        initGL();
        RenderHandler handler = new RenderHandler(Looper.myLooper(), this);
        mPreviewTexture.setOnFrameAvailableListener(this, handler);
        mRenderHandler = handler;

        mMainHandler.post(() -> {
            OnRendererStatusListener listener = mListener;
            if (listener != null) {
                listener.onRendererReady();
            }
        });

        Looper.loop();

        releaseGL();
        mMainHandler.post(() -> {
            OnRendererStatusListener listener = mListener;
            if (listener != null) {
                listener.onRendererFinished();
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        drawFrame();
    }

    public void viewportSizeUpdated(int width, int height) {
        synchronized (mLock) {
            mPendingViewportWidth = width;
            mPendingViewportHeight = height;
            mViewportChanged = true;
        }
    }

    /**
     * The size of the visible picture in view pixels, height (the long side) first.
     */
    public void setIndicatorTransform(int visibleHeight, int visibleWidth) {
        synchronized (mLock) {
            mPendingFrameLong = visibleHeight;
            mPendingFrameShort = visibleWidth;
            mTransformChanged = true;
        }
    }

    public void setDecibelIndicatorScale(float scale) {
        mDecibelIndicator.setScale(scale);
        mHistoryIndicator.setScale(scale);
    }

    /**
     * The alpha setting of the overlay, 0 to 1.
     */
    public void setDecibelIndicatorAlpha(float alpha) {
        mIndicatorAlpha = alpha;
        mDecibelIndicator.setAlpha(alpha);
        mHistoryIndicator.setAlpha(alpha);
    }

    /**
     * Fades the whole overlay, 0 to 1, e.g. while the orientation changes.
     */
    public void setIndicatorAlpha(float alpha) {
        mFadeAlpha = alpha;
    }

    public void setUpdateMode(NoiseAnalyzer.UpdateMode updateMode) {
        mDecibelIndicator.setUpdateMode(updateMode);
        mHistoryIndicator.setUpdateMode(updateMode);
    }

    public void setSmoothingLevel(GLDecibelIndicator.SmoothingLevel smoothingLevel) {
        mDecibelIndicator.setSmoothingLevel(smoothingLevel);
        mHistoryIndicator.setSmoothingLevel(smoothingLevel);
    }

    public void setDecibelGraphVisibility(boolean visible) {
        mGraphVisible = visible;
        mHistoryIndicator.setVisibility(visible);
        mDecibelIndicator.graphVisibilityChanged(visible);
        mHistoryIndicator.graphVisibilityChanged(visible);
    }

    /**
     * Leq is not part of this call; the last one set is kept.
     */
    public void setLevels(double current, double display, double min, double max) {
        float leq = mLeq;
        mDecibelIndicator.setLevels((float) max, (float) min, leq, (float) display);
        mHistoryIndicator.setLevels((float) max, (float) min, leq, (float) display);
        setCurrentLevel(current);
    }

    public void setCurrentLevel(double level) {
        mDecibelIndicator.setCurrentLevel((float) level);
        mHistoryIndicator.setCurrentLevel((float) level);
    }

    public void setDisplayLevel(double level) {
        mDecibelIndicator.setDisplayLevel((float) level);
        mHistoryIndicator.setDisplayLevel((float) level);
    }

    public void setMax(double max) {
        mDecibelIndicator.setMaxLevel((float) max);
        mHistoryIndicator.setMaxLevel((float) max);
    }

    public void setMin(double min) {
        mDecibelIndicator.setMinLevel((float) min);
        mHistoryIndicator.setMinLevel((float) min);
    }

    public void setLeq(double leq) {
        mLeq = (float) leq;
        mDecibelIndicator.setLeqLevel((float) leq);
        mHistoryIndicator.setLeqLevel((float) leq);
    }

    public void setMinMaxEnabled() {
        mDecibelIndicator.setMinMaxEnabled(true);
        mHistoryIndicator.setMinMaxEnabled(true);
    }

    /**
     * Clears min, max and Leq and the history graph.
     */
    public void resetIndicators() {
        mLeq = Float.NaN;
        mDecibelIndicator.resetLevels();
        mHistoryIndicator.reset();
    }

    public void setPauseMode(boolean pauseMode) {
        mDecibelIndicator.setPauseMode(pauseMode);
        mHistoryIndicator.setPauseMode(pauseMode);
    }

    public void setWeightingMode(NoiseAnalyzer.WeightingMode weightingMode) {
        mDecibelIndicator.setWeightingMode(weightingMode);
        mHistoryIndicator.setWeightingMode(weightingMode);
    }

    public void setOrientation(Camera2Fragment.Orientation orientation) {
        mOrientation = orientation;
    }

    /**
     * Time and location separated by "|%DIVIDER%|", or the location alone; "|" also breaks lines
     * within the location. Each piece becomes a line of the text box.
     */
    public void setTextBoxString(String text) {
        mTextBoxString = text;
    }

    /**
     * Starts writing the overlaid picture, video only, to the temp file at the chosen size and
     * quality. isRecording() is true from here on.
     */
    public void startRecording() {
        RenderHandler handler = mRenderHandler;
        if (handler == null || mRecording) {
            return;
        }
        mRecording = true;
        handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_START_RECORDING));
    }

    /**
     * Returns once the temp file is complete, or after 3 s.
     */
    public void stopRecording() {
        RenderHandler handler = mRenderHandler;
        if (handler == null || !mRecording) {
            return;
        }
        mRecording = false;
        CountDownLatch done = new CountDownLatch(1);
        handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_STOP_RECORDING, done));
        try {
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Renders one frame in the recording layout and saves it as a PNG to the Uri; the result goes
     * to OnRendererStatusListener.onSnapshotFinished.
     */
    public void triggerSnapshot(Uri uri) {
        RenderHandler handler = mRenderHandler;
        if (handler == null) {
            mMainHandler.post(() -> {
                OnRendererStatusListener listener = mListener;
                if (listener != null) {
                    listener.onSnapshotFinished(false, uri);
                }
            });
            return;
        }
        handler.sendMessage(handler.obtainMessage(RenderHandler.MSG_SNAPSHOT, uri));
    }

    private void initGL() {
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mWindowSurface = mEglCore.createWindowSurface(mViewTexture);
        mEglCore.makeCurrent(mWindowSurface);
        mWindowWidth = mEglCore.querySurface(mWindowSurface, EGL14.EGL_WIDTH);
        mWindowHeight = mEglCore.querySurface(mWindowSurface, EGL14.EGL_HEIGHT);
        // Until the fragment reports the visible picture, the whole view is taken for it.
        mFrameLong = Math.max(1, Math.max(mWindowWidth, mWindowHeight));
        mFrameShort = Math.max(1, Math.min(mWindowWidth, mWindowHeight));

        mCameraProgram = GLUtil.prepareShader(mContext, R.raw.camera_vertex_shader, R.raw.camera_fragment_shader);
        mCameraPositionHandle = GLES20.glGetAttribLocation(mCameraProgram, "aPosition");
        mCameraTexCoordHandle = GLES20.glGetAttribLocation(mCameraProgram, "aTextureCoord");
        mCameraMVPMatrixHandle = GLES20.glGetUniformLocation(mCameraProgram, "uMVPMatrix");
        mCameraTexMatrixHandle = GLES20.glGetUniformLocation(mCameraProgram, "uTexMatrix");
        mCameraTextureHandle = GLES20.glGetUniformLocation(mCameraProgram, "sTexture");

        mIndicatorProgram = GLUtil.prepareShader(mContext, R.raw.indicator_vertex_shader, R.raw.indicator_fragment_shader);
        mProjectionMatrixHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uProjectionMatrix");
        mModelMatrixHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uModelMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mIndicatorProgram, "vPosition");
        mUVHandle = GLES20.glGetAttribLocation(mIndicatorProgram, "vUV");
        mIndexHandle = GLES20.glGetAttribLocation(mIndicatorProgram, "vIndex");
        mTextureHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uTexture");
        mAlphaHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uAlpha");
        mUVOffsetHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uUVOffset");
        mMixHandle = GLES20.glGetUniformLocation(mIndicatorProgram, "uMix");

        mQuadVertices = floatBuffer(QUAD_VERTICES);
        mQuadTexCoords = floatBuffer(QUAD_TEX_COORDS);
        mTextBoxVertices = floatBuffer(TEXT_BOX_VERTICES);

        int[] textures = new int[3];
        GLES20.glGenTextures(textures.length, textures, 0);
        mCameraTextureId = textures[0];
        mNumbersTextureId = textures[1];
        mTextTextureId = textures[2];

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTextureId);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mNumbersTextureId);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap atlas = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gl_numbers_atlas, options);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlas, 0);
        atlas.recycle();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextTextureId);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        mPreviewTexture = new SurfaceTexture(mCameraTextureId);
        Matrix.setIdentityM(mSTMatrix, 0);

        mDecibelIndicator.initGL(mContext, mIndicatorProgram, mNumbersTextureId);
        mHistoryIndicator.initGL(mContext, mIndicatorProgram, mNumbersTextureId);
        mDecibelIndicator.updateTransform(mFrameLong, mFrameShort);
        mHistoryIndicator.updateTransform(mFrameLong, mFrameShort);

        GLUtil.checkGlError("Camera2Renderer.initGL");
    }

    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    /**
     * Takes over the sizes and the text that arrived since the last frame. Needs a current context.
     */
    private void applyChanges() {
        synchronized (mLock) {
            if (mViewportChanged) {
                mViewportChanged = false;
                mWindowWidth = mPendingViewportWidth;
                mWindowHeight = mPendingViewportHeight;
            }
            if (mTransformChanged && mPendingFrameLong > 0 && mPendingFrameShort > 0) {
                mTransformChanged = false;
                mFrameLong = mPendingFrameLong;
                mFrameShort = mPendingFrameShort;
                mDecibelIndicator.updateTransform(mFrameLong, mFrameShort);
                mHistoryIndicator.updateTransform(mFrameLong, mFrameShort);
            }
        }
        String text = mTextBoxString;
        if (!text.equals(mShownTextBoxString)) {
            updateTextBox(text);
        }
    }

    /**
     * Draws the newest camera frame to the view and, while recording, to the encoder.
     */
    private void drawFrame() {
        if (mEglCore == null) {
            return;
        }
        mEglCore.makeCurrent(mWindowSurface);
        applyChanges();
        mPreviewTexture.updateTexImage();
        mPreviewTexture.getTransformMatrix(mSTMatrix);

        Camera2Fragment.Orientation orientation = mOrientation;
        drawScene(mWindowWidth, mWindowHeight, false, orientation);
        mEglCore.swapBuffers(mWindowSurface);

        if (mEncoderSurface != null) {
            mEglCore.makeCurrent(mEncoderSurface);
            drawScene(mResolution.getWidth(), mResolution.getHeight(), true, orientation);
            mEglCore.setPresentationTime(mEncoderSurface, System.nanoTime());
            mEglCore.swapBuffers(mEncoderSurface);
            drainEncoder(false);
        }
    }

    /**
     * One picture: the camera image, then the indicator, the graph and the text box. expand
     * selects the recording layout.
     */
    private void drawScene(int width, int height, boolean expand, Camera2Fragment.Orientation orientation) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The SurfaceTexture transform gives the upright portrait picture. The recording turns it
        // by 90 degrees into the camera's landscape frame; REVERSE_LANDSCAPE the other way round.
        Matrix.setIdentityM(mCameraMatrix, 0);
        if (expand) {
            Matrix.rotateM(mCameraMatrix, 0,
                    orientation == Camera2Fragment.Orientation.REVERSE_LANDSCAPE ? -90.0f : 90.0f, 0, 0, 1);
        }
        GLES20.glUseProgram(mCameraProgram);
        GLES20.glUniformMatrix4fv(mCameraMVPMatrixHandle, 1, false, mCameraMatrix, 0);
        GLES20.glUniformMatrix4fv(mCameraTexMatrixHandle, 1, false, mSTMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTextureId);
        GLES20.glUniform1i(mCameraTextureHandle, 0);
        GLES20.glEnableVertexAttribArray(mCameraPositionHandle);
        GLES20.glVertexAttribPointer(mCameraPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mQuadVertices);
        GLES20.glEnableVertexAttribArray(mCameraTexCoordHandle);
        GLES20.glVertexAttribPointer(mCameraTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mQuadTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mCameraPositionHandle);
        GLES20.glDisableVertexAttribArray(mCameraTexCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // The overlay is laid out in view pixels around the centre, portrait with the short side
        // across, landscape with the long side across. For the view the landscape layout is
        // turned to the side the device is held; for the recording the portrait layout is turned
        // into the landscape frame.
        Matrix.setIdentityM(mProjectionMatrix, 0);
        if (expand) {
            Matrix.scaleM(mProjectionMatrix, 0, 2.0f / mFrameLong, 2.0f / mFrameShort, 1.0f);
            if (orientation == Camera2Fragment.Orientation.PORTRAIT) {
                Matrix.rotateM(mProjectionMatrix, 0, 90.0f, 0, 0, 1);
            }
        } else {
            Matrix.scaleM(mProjectionMatrix, 0, 2.0f / mFrameShort, 2.0f / mFrameLong, 1.0f);
            if (orientation == Camera2Fragment.Orientation.LANDSCAPE) {
                Matrix.rotateM(mProjectionMatrix, 0, -90.0f, 0, 0, 1);
            } else if (orientation == Camera2Fragment.Orientation.REVERSE_LANDSCAPE) {
                Matrix.rotateM(mProjectionMatrix, 0, 90.0f, 0, 0, 1);
            }
        }

        // Texture colours are premultiplied.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(mIndicatorProgram);
        GLES20.glUniformMatrix4fv(mProjectionMatrixHandle, 1, false, mProjectionMatrix, 0);
        GLES20.glUniform1f(mMixHandle, 0.0f);

        float fade = mFadeAlpha;
        mDecibelIndicator.draw(width, height, orientation, expand, fade);
        mHistoryIndicator.draw(width, height, orientation, expand, fade * mIndicatorAlpha);
        drawTextBox(orientation, fade * mIndicatorAlpha);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }

    /**
     * Left-aligned with the indicator, below the graph (portrait) or below the indicator
     * (landscape, where the graph sits to the right).
     */
    private void drawTextBox(Camera2Fragment.Orientation orientation, float alpha) {
        if (mTextBoxWidth == 0) {
            return;
        }
        boolean portrait = orientation == Camera2Fragment.Orientation.PORTRAIT;
        float across = portrait ? mFrameShort : mFrameLong;
        float down = portrait ? mFrameLong : mFrameShort;
        float scale = mFrameShort / 1080f;
        float width = mTextBoxWidth * scale;
        float height = mTextBoxHeight * scale;
        float maxWidth = across * (portrait ? TEXT_PORTRAIT_WIDTH : TEXT_LANDSCAPE_WIDTH);
        if (width > maxWidth) {
            height *= maxWidth / width;
            width = maxWidth;
        }
        float top;
        if (portrait) {
            top = (mGraphVisible ? mGraphPortraitBottom : mMainPortraitBottom) + TEXT_GAP;
        } else {
            top = mMainLandscapeBottom + TEXT_GAP;
        }
        float x = -across * 0.5f + across * (portrait ? TEXT_PORTRAIT_X : TEXT_LANDSCAPE_X);
        float y = down * 0.5f - top * down - height;

        Matrix.setIdentityM(mTextBoxMatrix, 0);
        Matrix.translateM(mTextBoxMatrix, 0, x, y, 0);
        Matrix.scaleM(mTextBoxMatrix, 0, width, height, 1.0f);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextTextureId);
        GLES20.glUniform1i(mTextureHandle, 2);
        GLES20.glUniform1f(mAlphaHandle, alpha);
        GLES20.glUniform1fv(mUVOffsetHandle, 8, mZeroUVOffset, 0);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mTextBoxMatrix, 0);
        GLES20.glVertexAttrib2f(mIndexHandle, 0, 0);
        mTextBoxVertices.position(0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mTextBoxVertices);
        mTextBoxVertices.position(2);
        GLES20.glEnableVertexAttribArray(mUVHandle);
        GLES20.glVertexAttribPointer(mUVHandle, 2, GLES20.GL_FLOAT, false, 16, mTextBoxVertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mUVHandle);
        mTextBoxVertices.position(0);
    }

    /**
     * Draws the text lines on a translucent box into the text texture.
     */
    private void updateTextBox(String text) {
        mShownTextBoxString = text;
        ArrayList<String> lines = new ArrayList<>();
        for (String line : text.replace(DIVIDER, "|").split("\\|")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        if (lines.isEmpty()) {
            mTextBoxWidth = 0;
            mTextBoxHeight = 0;
            return;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TEXT_SIZE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        int width = Math.min(TEXT_MAX_WIDTH, (int) Math.ceil(textWidth + 2 * TEXT_PADDING));
        int height = (int) Math.ceil(lines.size() * lineHeight + 2 * TEXT_PADDING);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(0x66000000);
        canvas.drawRoundRect(new RectF(0, 0, width, height), TEXT_PADDING, TEXT_PADDING, background);
        float y = TEXT_PADDING - metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, TEXT_PADDING, y, paint);
            y += lineHeight;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        mTextBoxWidth = width;
        mTextBoxHeight = height;
    }

    /**
     * Renders the recording layout at the size of the visible picture into a framebuffer, reads it
     * and hands it to SnapshotSaveTask, which turns a PORTRAIT frame upright.
     */
    private void takeSnapshot(Uri uri) {
        mEglCore.makeCurrent(mWindowSurface);
        applyChanges();
        mPreviewTexture.updateTexImage();
        mPreviewTexture.getTransformMatrix(mSTMatrix);

        Camera2Fragment.Orientation orientation = mOrientation;
        int width = Math.round(mFrameLong);
        int height = Math.round(mFrameShort);

        int[] framebuffer = new int[1];
        int[] texture = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);

        drawScene(width, height, true, orientation);

        // Array-backed, as SnapshotSaveTask uses array().
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteTextures(1, texture, 0);
        GLUtil.checkGlError("Camera2Renderer.takeSnapshot");

        if (mSnapshotSaveTask == null) {
            mSnapshotSaveTask = new SnapshotSaveTask();
        }
        mSnapshotSaveTask.saveSnapshot(mContext.getContentResolver(), pixels,
                orientation == Camera2Fragment.Orientation.PORTRAIT, width, height, uri, mListener);
    }

    /**
     * An H.264 encoder fed through its input surface, and a muxer writing the temp file.
     */
    private void startEncoder() {
        if (mTempVideoFile == null) {
            mRecording = false;
            return;
        }
        try {
            int width = mResolution.getWidth();
            int height = mResolution.getHeight();
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mQuality.getBitrate(mResolution));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoderInputSurface = mEncoder.createInputSurface();
            mEncoder.start();

            mMuxer = new MediaMuxer(mTempVideoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackIndex = -1;
            mMuxerStarted = false;

            mEncoderSurface = mEglCore.createWindowSurface(mEncoderInputSurface);
        } catch (IOException | RuntimeException e) {
            Log.e("SPLCam", "video encoder start failed", e);
            releaseEncoder();
            mRecording = false;
        }
    }

    /**
     * Ends the stream, writes what is left and finishes the file.
     */
    private void stopEncoder() {
        if (mEncoder != null) {
            try {
                drainEncoder(true);
            } catch (RuntimeException e) {
                Log.e("SPLCam", "video encoder drain failed", e);
            }
        }
        releaseEncoder();
    }

    /**
     * Moves encoded frames to the muxer. While recording it takes what is ready; at the end it
     * waits up to a second for the end of the stream.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        int waits = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added from the encoder's actual format, which carries the codec
                // configuration; samples can only be written after this.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted && data != null) {
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void releaseEncoder() {
        if (mEncoderSurface != null) {
            mEglCore.makeCurrent(mWindowSurface);
            mEglCore.releaseSurface(mEncoderSurface);
            mEncoderSurface = null;
        }
        if (mEncoderInputSurface != null) {
            mEncoderInputSurface.release();
            mEncoderInputSurface = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (RuntimeException e) {
                Log.e("SPLCam", "video encoder stop failed", e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (RuntimeException e) {
                    // A muxer that got no sample cannot stop cleanly.
                    Log.e("SPLCam", "video muxer stop failed", e);
                }
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    private void shutdown() {
        if (mEncoder != null) {
            stopEncoder();
        }
        mRecording = false;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Destroying the context frees the GL objects with it.
     */
    private void releaseGL() {
        mRenderHandler = null;
        mDecibelIndicator.deInitGL();
        mHistoryIndicator.deInitGL();
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
        }
        if (mEglCore != null) {
            mEglCore.releaseSurface(mWindowSurface);
            mWindowSurface = null;
            mEglCore.release();
            mEglCore = null;
        }
    }
}
