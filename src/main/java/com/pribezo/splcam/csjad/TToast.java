/*
 * Holds one shared Toast in a static field. show without a duration forwards with
 * Toast.LENGTH_SHORT, and reset drops the shared instance.
 */
package com.pribezo.splcam.csjad;

import android.content.Context;
import android.widget.Toast;

public final class TToast {

    private static Toast sToast;

    public static void show(Context context, String msg) { show(context, msg, Toast.LENGTH_SHORT); }

    public static void show(Context context, String msg, int duration) {
    }

    private static Toast getToast(Context context) {
        // A null context reuses the last toast built, which is null before the first build or
        // after reset.
        if (context == null) {
            return sToast;
        }
        sToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        return sToast;
    }

    public static void reset() {
        sToast = null;
    }
}
