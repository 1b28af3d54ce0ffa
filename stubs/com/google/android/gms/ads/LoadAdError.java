// Stand-in for Google Mobile Ads (com.google.android.gms.ads): not the real library; plain and
// local, only the members this program calls. The stand-in never fails, so no error is made.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
