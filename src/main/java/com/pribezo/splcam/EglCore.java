/*
 * Owns one EGL display and one OpenGL ES 2 context, and makes the window surfaces that drawing
 * goes to. The constructor gets and initialises the default display, picks an RGB888 config
 * (recordable on request) and creates the context, which may share objects with another context.
 * Callers create a surface from a Surface or SurfaceTexture, make it current, draw, may set a
 * presentation time and then swap buffers. Surfaces are freed with releaseSurface and the core
 * with release; if release was never called, finalize warns and calls it.
 */
package com.pribezo.splcam;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

public final class EglCore {

    /**
     * Attribute key of the Android recordable extension, which asks for configs whose output can
     * feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig = null;

    /**
     * Bit for the constructor's flags; when it is set, getConfig asks for a recordable config.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(){
        this(null, 0);
    }

    public EglCore(EGLContext sharedContext, int flags){
        if(mEGLDisplay != EGL14.EGL_NO_DISPLAY){
            throw new RuntimeException("Egl already set up.");
        }

        // A null shared context means no sharing; the no-argument constructor takes this path with
        // no flags.
        if(sharedContext == null){
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if(mEGLDisplay == EGL14.EGL_NO_DISPLAY){
            throw new RuntimeException("Unable to get EGL14 display.");
        }

        int version[] = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if(!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)){
            mEGLDisplay = null;
            throw new RuntimeException("Unable to initialize EGL14");
        }

        EGLConfig config = getConfig(flags);
        if(config == null){
            throw  new RuntimeException("Unable to find suitable EGLConfig");
        }

        int[] attributeList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        // Client version 2 matches the ES2 renderable type that getConfig asks for.
        EGLContext context = EGL14.eglCreateContext(mEGLDisplay, config, sharedContext, attributeList, 0);

        mEGLConfig = config;
        mEGLContext = context;

        int[] values = new int[1];

        EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
    }

    private EGLConfig getConfig(int flags){
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;

        // Key/value pairs ending with EGL_NONE. The EGL_NONE,0 pair before the terminator ends the
        // list early unless the recordable flag replaces it with EGL_RECORDABLE_ANDROID,1 at
        // length-3 and length-2.
        int[] attributeList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,      // placeholder for recordable [@-3]
                EGL14.EGL_NONE
        };

        if((flags & FLAG_RECORDABLE) != 0){
            attributeList[attributeList.length - 3] = EGL_RECORDABLE_ANDROID;
            attributeList[attributeList.length - 2] = 1;
        }

        // Only one config is requested, and the first match is used.
        EGLConfig[] configList = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // A false return gives null, and the constructor turns a null config into an exception.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attributeList, 0, configList, 0, configList.length, numConfigs, 0)) {
            Log.w("SPLCam", "unable to find RGB888 EGLConfig");
            return null;
        }

        return configList[0];
    }

    /**
     * Unbinds the context and surfaces from this thread first, then destroys the context, drops
     * the thread's EGL state and terminates the display. The fields are reset either way, so a
     * second call skips the EGL calls.
     */
    public void release(){
        if(mEGLDisplay != EGL14.EGL_NO_DISPLAY){
            EGL14.eglMakeCurrent(mEGLDisplay,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);

            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);

            EGL14.eglReleaseThread();

            EGL14.eglTerminate(mEGLDisplay);
        }

        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
                Log.w("SPLCam",
                        "Warning: EglCore was not explicitly released -- state may be leaked");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Frees a surface made by createWindowSurface, so it must run while the display is still open,
     * before release.
     */
    public void releaseSurface(EGLSurface eglSurface){
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    /**
     * Takes Object because eglCreateWindowSurface accepts either window type; anything else is
     * rejected before EGL sees it.
     */
    public EGLSurface createWindowSurface(Object surface){
        if(!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)){
            throw new RuntimeException("Invalid surface: " + surface);
        }

        // Create a window surface, and attach it to the Surface we received.
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        // Uses the config chosen at construction, so the surface format matches the context.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);

        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Surface was null");
        }

        return eglSurface;
    }

    /**
     * Binds one surface for both drawing and reading. A missing display is only logged;
     * eglMakeCurrent then fails and the exception carries the error's name.
     */
    public void makeCurrent(EGLSurface eglSurface){
        if(mEGLDisplay == EGL14.EGL_NO_DISPLAY){
            Log.d("SPLCam", "makeCurrent without display");
        }

        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + getEGLErrorString(EGL14.eglGetError()));
        }
    }

    /**
     * Returns EGL's result instead of throwing, so callers must check it themselves.
     */
    public boolean swapBuffers(EGLSurface eglSurface){
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * Sets the timestamp, in nanoseconds, for the next frame posted by swapBuffers on this
     * surface, so it must come before that swap.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs){
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    /**
     * The query writes its result into a one-element array; if it writes nothing, the call returns
     * the array's initial 0.
     */
    public int querySurface(EGLSurface eglSurface, int what){
        int value[] = new int[1];
        EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    /**
     * Gives eglGetError codes readable names for exception messages; unknown codes keep their
     * number.
     */
    private String getEGLErrorString(int error){
        switch(error){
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
                return "EGL UNKNOWN ERROR: " + error;
        }
    }
}
