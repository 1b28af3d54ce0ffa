/*
 * Checks the ad request that AdUtils.loadBannerAd builds for each value of its last argument:
 * false must put npa = "1" into the AdMob extras, and true must leave the AdMob extras out.
 */
package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The request AdUtils builds: non-personalised ads are asked for with npa = "1". */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Test
    public void bannerRequestCarriesNpaOnlyForUserWithoutPersonalisedAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout holder = new FrameLayout(activity);
        // The same size and holder are used for both loads, so only the flag differs between the
        // two requests.
        AdSize size = AdUtils.getAdSize(activity);

        AdRequest nonPersonalised = AdUtils.loadBannerAd(activity, holder, size, "unit", false).getAdRequest();
        assertEquals("1", nonPersonalised.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        AdRequest personalised = AdUtils.loadBannerAd(activity, holder, size, "unit", true).getAdRequest();
        // The personalised request has no AdMob extras bundle at all, not one with npa set to
        // another value.
        assertNull(personalised.getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
