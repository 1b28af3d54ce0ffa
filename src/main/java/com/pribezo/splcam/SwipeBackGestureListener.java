/*
 * Recognises a swipe-back gesture: a fling that starts near the left edge and travels far enough
 * to the right.
 */
package com.pribezo.splcam;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final float mDetectionThreshold;
    private final float mDetectionDistance;

    SwipeBackGestureListener(final float detectionThreshold, final float detectionDistance) {
        mDetectionThreshold = detectionThreshold;
        mDetectionDistance = detectionDistance;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("SPLCam", "on down");
        // Claiming the down event lets a touch handler that returns the detector's result keep
        // receiving the gesture, so onFling can fire.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            final float delta = e2.getX() - e1.getX();
            // Both limits are in pixels. Example with threshold 50 and distance 200: a fling from
            // x=30 to x=260 has delta 230 and matches, while one starting at x=80 does not.
            if (e1.getX() < mDetectionThreshold && delta >= mDetectionDistance) {
                Log.d("SPLCam", "on fling");
                return true;
            }
        }
        return false;
    }
}
