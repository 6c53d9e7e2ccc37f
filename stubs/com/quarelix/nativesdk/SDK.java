/*
 * Stand-in for the ad SDK's entry point (not served here): no ads are served, so every load
 * answers onLoadFailed and every click answers onAdClickFailed.
 */
package com.quarelix.nativesdk;

import android.content.Context;

public class SDK {

    private static final String NO_AD = "no ads are served";

    private static SDK sInstance;

    private SDK() {
    }

    public static synchronized SDK getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SDK();
        }
        return sInstance;
    }

    public void preLoadAd(String pubId, String appId, String extra, AdListener listener) {
        if (listener != null) {
            listener.onLoadFailed(NO_AD);
        }
    }

    public void clickAd(Campaign campaign, boolean jump, ClickListener listener) {
        if (listener != null) {
            listener.onAdClickFailed(campaign, NO_AD);
        }
    }
}
