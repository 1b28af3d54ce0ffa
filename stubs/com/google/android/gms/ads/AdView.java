// Stand-in for Google Mobile Ads (com.google.android.gms.ads): not the real library; plain and
// local, only the members this program calls. Nothing is fetched: a load shows a placeholder
// with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner view; loadAd shows a placeholder of the set size reading "Ad". */
public class AdView extends FrameLayout {

    private AdSize mAdSize;
    private AdRequest mAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(placeholder, new LayoutParams(Math.round(mAdSize.mWidth * density),
                Math.round(mAdSize.mHeight * density), Gravity.CENTER));
    }

    /** Stand-in only (the real AdView has no such reader): the request last passed to loadAd. */
    public AdRequest getAdRequest() {
        return mAdRequest;
    }

    /** Nothing refreshes, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
