package com.pribezo.splcam.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test-side stand-in for the device's EGL: it draws nothing, it only answers. Display, config and
 * context come from Robolectric's ShadowEGL14. Each window surface gets its own handle and
 * remembers its native window, so eglQuerySurface answers the window's size (the default buffer
 * size of its SurfaceTexture, see GlShadowSurfaceTexture), and eglSwapBuffers on a video encoder's
 * input surface hands the encoder one frame (see GlShadowMediaCodec), stamped with the time given
 * to eglPresentationTimeANDROID (GlShadowEGLExt).
 */
@Implements(EGL14.class)
public class GlShadowEGL14 extends ShadowEGL14 {

    private static final AtomicLong nextHandle = new AtomicLong(1000);
    private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
    static final Map<Long, Long> presentationTimes = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        windows.clear();
        presentationTimes.clear();
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, android.opengl.EGLConfig config,
                                                       Object win, int[] attribList, int offset) {
        long handle = nextHandle.incrementAndGet();
        windows.put(handle, win);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute,
                                             int[] value, int offset) {
        int[] size = getWindowSize(windows.get(surface.getNativeHandle()));
        if (attribute == EGL14.EGL_WIDTH) {
            value[offset] = size[0];
        } else if (attribute == EGL14.EGL_HEIGHT) {
            value[offset] = size[1];
        }
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        Object window = windows.get(surface.getNativeHandle());
        Long time = presentationTimes.get(surface.getNativeHandle());
        GlShadowMediaCodec.frameSwapped(window, time == null ? 0 : time);
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        windows.remove(surface.getNativeHandle());
        presentationTimes.remove(surface.getNativeHandle());
        return true;
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
        return true;
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        return true;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay dpy) {
        return true;
    }

    @Implementation
    protected static int eglGetError() {
        return EGL14.EGL_SUCCESS;
    }

    /**
     * Width and height of a SurfaceTexture, or of a Surface made from one; 0 x 0 otherwise.
     */
    public static int[] getWindowSize(Object window) {
        SurfaceTexture texture = null;
        if (window instanceof SurfaceTexture) {
            texture = (SurfaceTexture) window;
        } else if (window instanceof Surface) {
            ShadowSurface shadowSurface = Shadow.extract(window);
            texture = shadowSurface.getSurfaceTexture();
        }
        if (texture == null) {
            return new int[]{0, 0};
        }
        GlShadowSurfaceTexture shadowTexture = Shadow.extract(texture);
        return new int[]{shadowTexture.getDefaultBufferWidth(), shadowTexture.getDefaultBufferHeight()};
    }
}
