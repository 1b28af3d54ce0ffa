/*
 * Loads preview thumbnails off the main thread and passes each result, tagged with the caller's
 * id, to a listener on the main thread. Loads run on a pool of two threads, so results may arrive
 * in a different order than requested. Each load first decodes the file at path. If that fails and
 * a Uri is given, it falls back to a 480x480 thumbnail from the ContentResolver on Android Q and
 * later, or to a video thumbnail from the Uri's path before that.
 */
package com.pribezo.splcam;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {

    interface BitmapLoaderListener {

        void bitmapLoaded(final long id, final Bitmap bmp);
    }

    /**
     * Held weakly so pending loads do not keep the listener alive. Once it has been collected,
     * results are dropped.
     */
    private final WeakReference<BitmapLoaderListener> mListener;

    private final ExecutorService mExecutor;
    private final Handler mHandler;

    ThumbnailLoader(final BitmapLoaderListener listener) {
        mListener = new WeakReference<>(listener);
        mExecutor = Executors.newFixedThreadPool(2);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * load preview thumbnail, either from internal storage via {@link BitmapFactory}, or {@link MediaStore}
     *
     * @param resolver  used to load image from {@link MediaStore}, required for Q devices
     * @param imageUri  uri, used when the file at path cannot be decoded
     * @param path      internal storage file path
     * @param id        image id reference, passed to {@link BitmapLoaderListener}
     */
    void loadBitmap(final ContentResolver resolver, final Uri imageUri,
                    final String path, final long id) {
        mExecutor.execute(() -> {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            // The fallback runs only when the file could not be decoded and a Uri exists.
            // Otherwise bmp, possibly null, is delivered as it is.
            if (bmp == null && imageUri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        bmp = resolver.loadThumbnail(imageUri, new Size(480, 480), null);
                        if (bmp != null) {
                            // Centre-crops to exactly 480x480 and recycles the uncropped bitmap,
                            // because loadThumbnail may return a different size.
                            bmp = ThumbnailUtils.extractThumbnail(bmp,
                                    480,
                                    480,
                                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        }
                    } catch (IOException e) {
                        Log.d("SPLCam", "Thumbnail loading failed (MediaStore)");
                    }
                } else {
                    // Before Q the Uri's path is treated as a video file.
                    bmp = ThumbnailUtils.createVideoThumbnail(imageUri.getPath(),
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bmp != null) {
                        bmp = ThumbnailUtils.extractThumbnail(bmp,
                                480,
                                480,
                                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                }
            }
            // The listener is looked up only after loading finishes. A null bitmap is still
            // delivered when every source fails.
            final BitmapLoaderListener listener = mListener.get();
            if (listener != null) {
                final Bitmap loadedBmp = bmp;
                mHandler.post(() -> listener.bitmapLoaded(id, loadedBmp));
            }
        });
    }
}
