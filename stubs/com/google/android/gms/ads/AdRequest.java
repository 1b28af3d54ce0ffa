// Stand-in for Google Mobile Ads (com.google.android.gms.ads): not the real library; plain and
// local, only the members this program calls.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A request; it keeps the network extras bundles it was built with. */
public class AdRequest {

    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    /** The extras bundle added for the adapter class, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static class Builder {

        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
