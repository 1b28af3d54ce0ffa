// Stand-in for Google Mobile Ads (com.google.android.gms.ads): not the real library; plain and
// local, only the members this program calls. Nothing is fetched: a load answers with a
// placeholder that shows the word "Ad".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** A full-screen placeholder reading "Ad"; a tap or back closes it. */
public final class InterstitialAd {

    private FullScreenContentCallback mCallback;

    private InterstitialAd() {
    }

    /** Answers on the main thread with a placeholder ad. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setTextSize(48);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(placeholder);
        dialog.setOnShowListener(d -> {
            if (mCallback != null) {
                mCallback.onAdShowedFullScreenContent();
            }
        });
        dialog.setOnDismissListener(d -> {
            if (mCallback != null) {
                mCallback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
    }
}
