/*
 * Counts app launches in private shared preferences on a repeating cycle and uses that count so
 * the interstitial ad is requested only on one launch in five. It also loads the banner found in
 * an activity's layout. showInterstitial does nothing unless loadInterstitial created an ad on
 * that launch and the ad has finished loading.
 */
package com.melnerex.radiomusicbox.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melnerex.radiomusicbox.R;

public class AdManager {
    private InterstitialAd interstitial;
    private AdView adView;
    private final Context context;
    private int launchCount;

    public AdManager(Context context) {
        this.context = context;

        SharedPreferences mPrefs = context.getSharedPreferences("PREFS_RUN", Context.MODE_PRIVATE);
        // Missing value defaults to 1, so the first launch stores 2. A stored 5 becomes 6 and
        // wraps to 1, giving the cycle 2, 3, 4, 5, 1.
        launchCount = mPrefs.getInt("nbRun", 1);
        launchCount++;
        if (launchCount > 5)
            launchCount = 1;
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt("nbRun", launchCount);
        // apply writes in the background, so the constructor does not block on disk.
        mEditor.apply();
    }

    public void pause() {
        // Only a loaded banner is paused, and nothing happens before loadBanner.
        if (adView != null)
            adView.pause();
    }

    public void showInterstitial() {
        if (interstitial != null && interstitial.isLoaded())
            interstitial.show();
    }

    public void loadBanner(Activity activity)
    {
        // The activity's layout must contain the adView view, because the result is used without a
        // null check.
        adView = activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest
                .Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    public void loadInterstitial() {
        // The interstitial is only shown on every fifth launch.
        if (launchCount == 5) {
            // Create an ad.
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest
                    .Builder()
                    .build();
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
            });
        }
    }
}
