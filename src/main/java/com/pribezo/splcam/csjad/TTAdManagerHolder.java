package com.pribezo.splcam.csjad;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one Pangle ad manager. init must run before get.
 */
public class TTAdManagerHolder {

    private static TTAdManager sManager;

    public static TTAdManager get() {
        if (sManager == null) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return sManager;
    }

    /** Only the first call makes the manager. */
    public static void init(Context context) {
        if (sManager == null) {
            sManager = new TTAdManager();
        }
    }
}
