package com.pribezo.splcam.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test-side stand-in for GLES20: it draws nothing. Robolectric's ShadowGLES20 hands out texture,
 * framebuffer, shader and program ids and reports successful compiles and links; this adds buffer
 * ids and notes the sizes of glViewport and glReadPixels, so a test can see what the code asked
 * for. Every other call does nothing; glReadPixels leaves the buffer as it was (zeros).
 */
@Implements(GLES20.class)
public class GlShadowGLES20 extends ShadowGLES20 {

    private static final AtomicInteger nextBuffer = new AtomicInteger(0);
    private static final List<int[]> viewports = new CopyOnWriteArrayList<>();
    private static final List<int[]> readPixelsSizes = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        viewports.clear();
        readPixelsSizes.clear();
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = nextBuffer.incrementAndGet();
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewports.add(new int[]{width, height});
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        readPixelsSizes.add(new int[]{width, height});
    }

    /**
     * Width and height of every glViewport call so far, in order.
     */
    public static List<int[]> getViewports() {
        return new ArrayList<>(viewports);
    }

    /**
     * Width and height of every glReadPixels call so far, in order.
     */
    public static List<int[]> getReadPixelsSizes() {
        return new ArrayList<>(readPixelsSizes);
    }
}
