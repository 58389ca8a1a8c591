/*
 * Stand-in for Google Mobile Ads, an ad service not served here: an empty view that shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Does nothing, unlike the real AdView, which fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
