// Stand-in for the Google ad-consent library (com.google.ads.consent): not the real library; plain
// and local, only the members this program calls. Nothing is asked of any server.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
