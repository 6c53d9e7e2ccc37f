/*
 * Stand-in for the ad SDK's download callback (not served here): DownloadTask leaves the
 * classified link in state and then sends message 1 to handler.
 */
package com.quarelix.nativesdk.download;

import android.os.Handler;

public class DownloadCallback {

    public DownloadState state;

    public Handler handler;
}
