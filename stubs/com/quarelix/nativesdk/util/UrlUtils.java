/*
 * Stand-in for the ad SDK's URL helper (not served here).
 */
package com.quarelix.nativesdk.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static boolean isHttp(String url) {
        return url != null && url.regionMatches(true, 0, "http://", 0, 7);
    }

    public static boolean isHttps(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Whether the link parses as a URI and can be normalized.
     */
    public static boolean normalize(String url) {
        if (url == null) {
            return false;
        }
        try {
            new URI(url).normalize();
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
