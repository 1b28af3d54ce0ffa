// Stand-in for Google Mobile Ads' AdMob adapter (com.google.ads.mediation.admob): not the real
// library; the program only names this class as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
