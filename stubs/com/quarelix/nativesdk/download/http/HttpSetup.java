/*
 * Stand-in for the ad SDK's HTTP setup (not served here): installs a cookie store for
 * HttpURLConnection once.
 */
package com.quarelix.nativesdk.download.http;

import java.net.CookieHandler;
import java.net.CookieManager;

public final class HttpSetup {

    private HttpSetup() {
    }

    public static synchronized void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
