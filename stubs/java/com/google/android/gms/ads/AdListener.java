// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads), an ad service. The
// stand-in never loads an ad, so onAdLoaded is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
