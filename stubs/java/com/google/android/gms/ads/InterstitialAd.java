// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads), an ad service: it
// never loads an ad, so it is never loaded and never shows anything.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing, so the listener is never called.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        // Always false here; the library reports true once an ad has loaded.
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
