/*
 * Writes a captured RGBA frame to an image file as PNG on a background thread, then reports the
 * outcome on the main thread. Each saveSnapshot call queues one job. The job flips the pixel rows
 * top to bottom inside the given buffer, builds an ARGB_8888 bitmap from it, turns it a quarter
 * turn when portraitMode is set, and compresses it into the stream for imageUri. The executor has
 * a single thread, so snapshots are written one after another in call order. The listener, if
 * given, receives the success flag and the Uri through the main-looper handler.
 */
package com.pribezo.splcam;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SnapshotSaveTask {

    private final ExecutorService mExecutor;
    private final Handler mHandler;

    public SnapshotSaveTask() {
        // With one worker thread, jobs run strictly one at a time in the order they were
        // submitted.
        mExecutor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so listener callbacks run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    void saveSnapshot(final ContentResolver resolver,
                            final ByteBuffer buffer,
                            final boolean portraitMode,
                            final int width,
                            final int height,
                            final Uri imageUri,
                            final Camera2Renderer.OnRendererStatusListener listener) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Holds exactly one row of pixels, at four bytes per pixel.
                final byte[] tmpBuf = new byte[width * 4];
                // Swaps row i with row height-1-i in place, working on the array behind the
                // buffer. This assumes position 0, array offset 0 and a limit of width*height*4.
                // After get(), position is the end of row i, so limit-position is the start of the
                // mirrored row. Example with height 5: i runs over 0 and 1, swapping rows 0/4 and
                // 1/3, and row 2 stays where it is.
                for (int i = 0; i < height / 2; i++) {
                    buffer.get(tmpBuf);
                    System.arraycopy(buffer.array(), buffer.limit() - buffer.position(),
                            buffer.array(), buffer.position() - width * 4, width * 4);
                    System.arraycopy(tmpBuf, 0, buffer.array(),
                            buffer.limit() - buffer.position(), width * 4);
                }
                // copyPixelsFromBuffer reads from the current position, so the position must be
                // back at 0 after the flip loop moved it.
                buffer.rewind();
                boolean result = false;
                BufferedOutputStream bos = null;
                try {
                    // From Android Q the Uri is opened through the ContentResolver. On earlier
                    // versions its path is used as a plain file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        bos = new BufferedOutputStream(
                                resolver.openOutputStream(imageUri));
                    } else {
                        bos = new BufferedOutputStream(new FileOutputStream(imageUri.getPath()));
                    }
                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(buffer);
                    if (portraitMode) {
                        Matrix matrix = new Matrix();
                        // Rotates 90 degrees clockwise, so the saved image has its width and
                        // height swapped.
                        matrix.postRotate(90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                            bmp.getHeight(), matrix, false);
                    }
                    // PNG is lossless, so the quality argument has no effect. A failed compress
                    // or write makes the snapshot count as failed.
                    boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
                    bmp.recycle();
                    result = compressed;
                } catch (Exception e) {
                    // Any exception while opening, decoding or compressing leaves result false.
                    Log.e("SPLCam", "snapshot creation failed", e);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception e) {
                            // A failed close can mean buffered bytes never reached the file, so it
                            // also counts as a failure.
                            result = false;
                            Log.e("SPLCam", "snapshot save task: output stream close failed", e);
                        }
                    }
                }
                if (listener != null) {
                    // Copied into a final local because result is reassigned above and the
                    // anonymous Runnable can only capture final values.
                    final boolean successOut = result;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSnapshotFinished(successOut, imageUri);
                        }
                    });
                }
            }
        });
    }
}
