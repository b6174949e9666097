// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), an ad service: an empty
// banner that only shows where the ad would be; it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private static final int BANNER_HEIGHT_DP = 50;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Full width as the parent allows, a banner's 50dp high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed 50dp here; the library takes the banner's height from the AdSize it is given.
        int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Loads nothing: the banner stays empty.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Nothing runs, so there is nothing to pause.
     */
    public void pause() {
    }
}
