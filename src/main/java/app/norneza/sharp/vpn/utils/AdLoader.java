/*
 * Global slot for the latest loaded interstitial, null until one loads.
 */
package app.norneza.sharp.vpn.utils;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class AdLoader {
    public static InterstitialAd interstitialAd;
}
