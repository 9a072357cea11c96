// Stand-in for the ads SDK's InterstitialAdLoadCallback (not served here).
package com.google.android.gms.ads.interstitial;

/**
 * Unlike the SDK class, which extends AdLoadCallback and also has onAdFailedToLoad, this stub
 * offers only an empty onAdLoaded.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
