// Stand-in for the Google ad-consent library (com.google.ads.consent): not the real library; plain
// and local, only the members this program calls. Nothing is asked of any server.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers from its own state: no consent given yet (UNKNOWN), and the request's location unknown,
 * since nothing is asked.
 */
public class ConsentInformation {

    private static ConsentInformation sInstance;

    ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConsentInformation();
        }
        return sInstance;
    }

    /** Reports the held status on the main thread. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(mConsentStatus));
    }

    /** The location is never looked up, so it is unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
