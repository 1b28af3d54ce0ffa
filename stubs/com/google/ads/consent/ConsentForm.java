// Stand-in for the Google ad-consent library (com.google.ads.consent): not the real library; plain
// and local, only the members this program calls. Nothing is asked of any server.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Loads at once; show() reports the form opened and then closed with the status ConsentInformation
 * holds and no wish for the ad-free version.
 */
public class ConsentForm {

    private final Context mContext;
    private final ConsentFormListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
    }

    public void load() {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onConsentFormOpened();
                mListener.onConsentFormClosed(ConsentInformation.getInstance(mContext).mConsentStatus, false);
            }
        });
    }

    public static class Builder {

        private final Context mContext;
        private ConsentFormListener mListener;

        public Builder(Context context, URL privacyPolicyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
