package com.pribezo.splcam;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Class to centralize AdMob ad layouts and sizes
 */
public final class AdUtils {

    private AdUtils() {
    }

    /**
     * @param activity Activity
     * @return AdSize
     */
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive banner expects its width in dp, so pixels are divided by density and
        // truncated. For example, 1080 px at density 3.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * @param activity   Activity
     * @param adViewHolder FrameLayout with loaded banner
     * @param adSize     AdSize
     * @return AdView
     */
    public static AdView loadBannerAd(Activity activity, FrameLayout adViewHolder, AdSize adSize, String adUnitId,boolean isAllowed) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        // With a null holder the ad is still created and loaded, but it is not attached to any
        // layout.
        if (adViewHolder != null) {
            adViewHolder.removeAllViews();
            adViewHolder.addView(adView);
        }
        // The unit id and size are both set before loadAd is called.
        adView.setAdSize(adSize);
        AdRequest adRequest=null;
        // Request non-personalized ads when personalization is not allowed
        if (!isAllowed){
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }else {
            adRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(adRequest);
        return adView;
    }
}
