package com.pribezo.splcam.gl;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Test-side stand-in for the native side of SurfaceTexture: remembers the default buffer size
 * (the size of an EGL window made from it, see GlShadowEGL14) and answers the identity as the
 * transform matrix. frameAvailable plays the producer: it delivers onFrameAvailable the way a
 * camera frame does.
 */
@Implements(SurfaceTexture.class)
public class GlShadowSurfaceTexture extends ShadowSurfaceTexture {

    private volatile int defaultBufferWidth;
    private volatile int defaultBufferHeight;

    @Implementation
    protected void nativeSetDefaultBufferSize(int width, int height) {
        defaultBufferWidth = width;
        defaultBufferHeight = height;
    }

    @Implementation
    protected void nativeGetTransformMatrix(float[] mtx) {
        Matrix.setIdentityM(mtx, 0);
    }

    public int getDefaultBufferWidth() {
        return defaultBufferWidth;
    }

    public int getDefaultBufferHeight() {
        return defaultBufferHeight;
    }

    /**
     * A new frame has arrived: the texture's OnFrameAvailableListener is called on its handler.
     */
    public static void frameAvailable(SurfaceTexture surfaceTexture) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
    }
}
