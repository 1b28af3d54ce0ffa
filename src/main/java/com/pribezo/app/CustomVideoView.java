/*
 * VideoView that notifies an optional StartPauseListener after each start or pause call has passed
 * through to the platform VideoView.
 */
package com.pribezo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    public interface StartPauseListener {
        void onStart();
        void onPause();
    }

    private StartPauseListener mListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(StartPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if(mListener != null) {
            mListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if(mListener != null) {
            mListener.onPause();
        }
    }
}
