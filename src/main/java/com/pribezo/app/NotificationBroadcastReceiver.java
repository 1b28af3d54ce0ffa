/*
 * Forwards two notification actions to a running Main3Activity. Recording stop calls
 * stopRecordingPressed with a null argument, and measuring stop finishes the activity.
 */
package com.pribezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles stop actions sent from the measuring notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Other contexts, a missing action and unknown actions are ignored.
        if (context instanceof Main3Activity && intentAction != null) {
            final Main3Activity activity = (Main3Activity)context;
            if (intentAction.equals("com.pribezo.app.measureservice.BROADCAST_RECORDING_STOP")) {
                activity.stopRecordingPressed(null);
            } else if (intentAction.equals("com.pribezo.app.measureservice.BROADCAST_MEASURING_STOP")) {
                activity.finish();
            }
        }
    }
}
