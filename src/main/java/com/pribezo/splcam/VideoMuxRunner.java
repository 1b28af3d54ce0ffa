/*
 * Runs VideoMuxer2.muxVideo on a single background thread and delivers the resulting Uri, or null
 * on failure, to the callback on the main thread. Because the thread is single, muxing jobs run
 * one at a time in call order.
 */
package com.pribezo.splcam;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoMuxRunner {

    public interface MuxingCallback {

        void onMuxingFinished(final Uri contentUri);
    }

    private final ExecutorService mExecutor;
    private final Handler mHandler;

    public VideoMuxRunner() {
        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler(Looper.getMainLooper());
    }

    void muxVideo(final String outputPath,
                  final FileDescriptor videoFileDescriptor,
                  final FileDescriptor audioFileDescriptor,
                  final MuxingCallback callback,
                  final Camera2Fragment.Orientation orientation) {
        mExecutor.execute(() -> {
            final Uri muxedVideoUri = VideoMuxer2.muxVideo(
                    outputPath, videoFileDescriptor, audioFileDescriptor, orientation);
            // The callback is called in every case, so it must not be null. A null Uri means
            // muxing failed.
            mHandler.post(() -> callback.onMuxingFinished(muxedVideoUri));
        });
    }
}
