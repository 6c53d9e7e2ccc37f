/*
 * Stand-in for the ad SDK's click listener (not served here).
 */
package com.quarelix.nativesdk;

public interface ClickListener {

    void onAdClicked(Campaign campaign, String msg, int code);

    void onAdClickFailed(Campaign campaign, String msg);
}
