package com.pribezo.app;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Asynchronous task for mixing audio + video.
 */

public class VideoMuxTask extends AsyncTask<FileDescriptor, Void, Uri> {
    /**
     * Handles the result on the UI thread
     */
    public interface ResultHandler {
        void onMuxingFinished(Uri savedVideoUri);
    }

    /**
     * Held weakly so a closed activity's context can be collected while muxing runs; get() may
     * then return null.
     */
    private WeakReference<Context> mContext;
    private ResultHandler mResultListener;

    VideoMuxTask(Context context, ResultHandler resultListener) {
        mContext = new WeakReference<>(context);
        mResultListener = resultListener;
    }

    @Override
    public Uri doInBackground(FileDescriptor... params) {
        // two file descriptors are in this array: params[0] for video, params[1] for audio
        return VideoMuxer.muxVideo(mContext.get(), params[0], params[1]);
    }

    @Override
    public void onPostExecute(Uri result) {
        // Runs on the UI thread; a null result means muxing failed and is still passed to the
        // handler.
        if (mResultListener != null) {
            mResultListener.onMuxingFinished(result);
        }
    }
}
