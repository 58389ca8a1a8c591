/*
 * Stand-in for Google Mobile Ads, an ad service not served here: it shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Ignores the ID, which the real class keeps.
     */
    public void setAdUnitId(String adUnitId) {
    }
}
