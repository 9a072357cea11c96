// Stand-in for the ads SDK's MobileAds (not served here): initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, unlike the real SDK.
        listener.onInitializationComplete();
    }
}
