package com.pribezo.splcam.gl;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-side stand-in for an encoder fed through an input surface. Robolectric's ShadowMediaCodec
 * encodes queued input buffers (it copies them); this adds the surface: createInputSurface answers
 * a Surface of the configured size, each eglSwapBuffers on it (GlShadowEGL14) queues one small
 * frame buffer with the surface's presentation time, and signalEndOfInputStream queues the end of
 * the stream. The muxer then gets real samples through Robolectric's ShadowMediaMuxer.
 */
@Implements(MediaCodec.class)
public class GlShadowMediaCodec extends ShadowMediaCodec {

    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};
    private static final Map<Surface, MediaCodec> inputSurfaces = new ConcurrentHashMap<>();
    private static volatile MediaFormat lastInputSurfaceFormat;

    @RealObject
    private MediaCodec codec;

    @Resetter
    public static void resetInputSurfaces() {
        inputSurfaces.clear();
        lastInputSurfaceFormat = null;
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        lastInputSurfaceFormat = format;
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT));
        Surface surface = new Surface(texture);
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(codec, new byte[0], 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * The format the last input surface was made for (size, bitrate, frame rate, ...).
     */
    public static MediaFormat getLastInputSurfaceFormat() {
        return lastInputSurfaceFormat;
    }

    static void frameSwapped(Object window, long presentationTimeNanos) {
        MediaCodec target = window == null ? null : inputSurfaces.get(window);
        if (target != null) {
            queue(target, FRAME, presentationTimeNanos / 1000, 0);
        }
    }

    private static void queue(MediaCodec target, byte[] data, long presentationTimeUs, int flags) {
        int index = target.dequeueInputBuffer(1000000);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = target.getInputBuffer(index);
        buffer.clear();
        buffer.put(data);
        target.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
    }
}
