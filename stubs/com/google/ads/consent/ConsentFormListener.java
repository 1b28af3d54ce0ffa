// Stand-in for the Google ad-consent library (com.google.ads.consent): not the real library; plain
// and local, only the members this program calls. Nothing is asked of any server.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
