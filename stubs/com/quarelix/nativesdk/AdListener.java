/*
 * Stand-in for the ad SDK's load listener (not served here).
 */
package com.quarelix.nativesdk;

import java.util.List;

public interface AdListener {

    void onPreLoadFinish(Campaign campaign);

    void onLoadFinish(List<Campaign> campaigns);

    void onLoadFailed(String msg);
}
