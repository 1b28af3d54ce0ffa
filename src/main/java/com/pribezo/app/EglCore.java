package com.pribezo.app;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * Core EGL state (display, context, config).
 * <p>
 * The EGLContext must only be attached to one thread at a time.  This class is not thread-safe.
 */
public final class EglCore {
    private final static String TAG = "PribeZo";
    // Android-specific flag, not part of the EXT spec
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // Values to use for FLAG_RECORDABLE option (Android-specific) in flags bitfield
    final static int FLAG_RECORDABLE = 0x01;
    // EGL display object
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    // EGL context object
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    // EGL config object
    private EGLConfig mEGLConfig;

    /**
     * Builds a context with no shared context and no flags, so the config has no recordable
     * attribute.
     */
    public EglCore() {
        this(null, 0);
    }

    /**
     * Asks for 8-bit RGBA that can render OpenGL ES 2. Returns the first match, or null if
     * eglChooseConfig fails; if no config matches, configs[0] stays null.
     */
    private EGLConfig getConfig(int flags) {
        int[] attribList = new int[]{EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0, EGL14.EGL_NONE};
        // Slots 10 and 11 are a placeholder for the recordable attribute.
        if ((flags & FLAG_RECORDABLE) != 0) {
            // The list is key/value pairs ending at the first EGL_NONE. Without the flag, the list
            // ends at index 10. With it, the recordable pair fills 10 and 11, and the EGL_NONE at
            // 12 ends the list.
            attribList[10] = EGL_RECORDABLE_ANDROID;
            attribList[11] = 1;
        }
        // Room for one config only, because only the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            Log.w(TAG, "unable to find RGB8888 EGLConfig");
            return null;
        }
        return configs[0];
    }

    /**
     * Constructor.
     *
     * @param sharedContext The context to share, or null if sharing is not desired.
     * @param flags         Configuration bit flags, e.g. FLAG_RECORDABLE.
     */
    EglCore(EGLContext sharedContext, int flags) {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Egl already set up.");
        }
        // Mapping null to EGL_NO_CONTEXT makes eglCreateContext build a context that shares with
        // nothing.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display.");
        }
        // eglInitialize writes the major version to version[0] and the minor version to
        // version[1].
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = null;
            throw new RuntimeException("Unable to initialize EGL14");
        }
        // Choosing a config needs an initialized display, so this must follow eglInitialize.
        EGLConfig config = getConfig(flags);
        if (config == null) {
            throw new RuntimeException("Unable to find suitable EGLConfig");
        }
        // Client version 2 matches the ES2 renderable bit requested in getConfig.
        EGLContext ctx = EGL14.eglCreateContext(mEGLDisplay, config, sharedContext, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (ctx == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + getEGLErrorString(EGL14.eglGetError()));
        }
        mEGLConfig = config;
        mEGLContext = ctx;
        int[] values = new int[1];
        EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
    }

    /**
     * Discards all resources held by this class, notably the EGL context.
     */
    public void release() {
        // Unbind the context from this thread first, so destroying it takes effect at once. Then
        // drop this thread's EGL state and terminate the display.
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Resetting the fields afterwards makes a second release() skip all EGL calls, and keeps
        // finalize from releasing again.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                // We're limited here -- finalizers don't run on the thread that holds
                // the EGL state, so if a surface or context is still current on another
                // thread we can't fully release it here.  Exceptions thrown from here
                // are quietly discarded.  Complain in the log file.
                Log.w(TAG, "Warning: EglCore was not explicitly released -- state may be leaked");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Destroys the specified surface.  Note the EGLSurface won't actually be destroyed if it's
     * still current in a context.
     */
    public void releaseSurface(EGLSurface eglSurface) {
        // Uses the current display, which is EGL_NO_DISPLAY after release().
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    /**
     * Creates an EGL surface associated with a Surface or SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        // Only Surface or SurfaceTexture are accepted; anything else throws before EGL is called.
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("Invalid surface: " + surface);
        }
        // Create a window surface, and attach it to the Surface we received.
        EGLSurface ret = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (ret == null || ret == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Surface was null");
        }
        return ret;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.d(TAG, "makeCurrent without display");
        }
        // The same surface is bound for both drawing and reading. A missing display is only logged
        // here, and the failure then surfaces as this exception.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + getEGLErrorString(EGL14.eglGetError()));
        }
    }

    /**
     * Calls eglSwapBuffers.
     *
     * @return true on success
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        // Failure is returned as false rather than thrown, so callers must check the result.
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * Sends the presentation time stamp to EGL.
     *
     * @param nsecs Timestamp, in nanoseconds.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    /**
     * Queries an integer surface attribute.
     */
    public int querySurface(EGLSurface eglSurface, int what) {
        // The array starts at 0, and EGL leaves it untouched when the query fails, so a failed
        // query returns 0.
        int receive[] = new int[1];
        EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, receive, 0);
        return receive[0];
    }

    /**
     * Returns a human-readable string with a brief description of an EGL error.
     */
    private String getEGLErrorString(int error) {
        switch (error) {
            case EGL14.EGL_SUCCESS:
                return "EGL SUCCESS";
            case EGL14.EGL_NOT_INITIALIZED:
                return "EGL NOT INITIALIZED";
            case EGL14.EGL_BAD_ACCESS:
                return "EGL BAD ACCESS";
            case EGL14.EGL_BAD_ALLOC:
                return "EGL BAD ALLOC";
            case EGL14.EGL_BAD_ATTRIBUTE:
                return "EGL BAD ATTRIBUTE";
            case EGL14.EGL_BAD_CONTEXT:
                return "EGL BAD CONTEXT";
            case EGL14.EGL_BAD_CURRENT_SURFACE:
                return "EGL BAD CURRENT SURFACE";
            case EGL14.EGL_BAD_DISPLAY:
                return "EGL BAD DISPLAY";
            case EGL14.EGL_BAD_SURFACE:
                return "EGL BAD SURFACE";
            case EGL14.EGL_BAD_MATCH:
                return "EGL BAD MATCH";
            case EGL14.EGL_BAD_PARAMETER:
                return "EGL BAD PARAMETER";
            case EGL14.EGL_BAD_NATIVE_PIXMAP:
                return "EGL BAD NATIVE PIXMAP";
            case EGL14.EGL_BAD_NATIVE_WINDOW:
                return "EGL BAD NATIVE WINDOW";
            case EGL14.EGL_CONTEXT_LOST:
                return "EGL CONTEXT LOST";
            default:
                // Codes not listed keep their raw number in the message.
                return "EGL UNKNOWN ERROR: " + error;
        }
    }
}
