/*
 * Lazily created singleton that builds a banner AdView for an activity and loads an interstitial,
 * storing it in AdLoader.interstitialAd for other code to use.
 */
package app.norneza.sharp.vpn.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class AdController {
    private static AdController instance;
    private AdView adView;

    public static AdController getInstance() {
        if (instance == null) instance = new AdController();
        return instance;
    }

    public void loadAds(Activity activity) {
        // Each call replaces the banner; getAdView is null before the first call.
        adView = new AdView(activity);
        adView.loadAd(new AdRequest.Builder().build());
        loadInterstitial(activity);
    }

    public void loadInterstitial(Activity activity) {
        // Only a successful load is handled, so a failure keeps whatever AdLoader held.
        InterstitialAd.load(activity, "interstitial", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdLoader.interstitialAd = interstitialAd;
            }
        });
    }

    public AdView getAdView() {
        return adView;
    }
}
