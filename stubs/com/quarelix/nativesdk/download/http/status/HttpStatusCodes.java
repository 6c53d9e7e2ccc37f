/*
 * Stand-in for the ad SDK's HTTP status classes (not served here).
 */
package com.quarelix.nativesdk.download.http.status;

public final class HttpStatusCodes {

    private HttpStatusCodes() {
    }

    public static boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    public static boolean isRedirectCode(int statusCode) {
        return statusCode >= 300 && statusCode < 400;
    }
}
