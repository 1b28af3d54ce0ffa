package com.pribezo.splcam.gl;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for EGLExt: remembers the presentation time set for a surface, which the next
 * eglSwapBuffers on it passes on (see GlShadowEGL14).
 */
@Implements(EGLExt.class)
public class GlShadowEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long time) {
        GlShadowEGL14.presentationTimes.put(surface.getNativeHandle(), time);
        return true;
    }
}
