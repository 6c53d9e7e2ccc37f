/*
 * Resolves a link into app details on whatever thread runs it, then tells the callback. run
 * replaces callback.state with a new DownloadState and hands the input URL to ApkInfoResolver. It
 * copies the resolved title, URL and description, and classifies the resolved URL into a status.
 * Only after all of that does it post message 1 to the callback's handler.
 */
package com.quarelix.nativesdk.download;

import android.content.Context;
import android.text.TextUtils;

import com.quarelix.nativesdk.download.link.apk.ApkInfo;
import com.quarelix.nativesdk.download.link.resolver.ApkInfoResolver;
import com.quarelix.nativesdk.download.link.resolver.ResolverContext;
import com.quarelix.nativesdk.util.UrlUtils;

/**
 * 解析下载地址并通知结果
 */
final class DownloadTask implements Runnable {

    private DownloadCallback callback;
    private String url;
    private final Context context;

    public DownloadTask(final DownloadCallback callback, final Context context, final String url) {
        this.callback = callback;
        this.context = context;
        this.url = url;
    }

    private static boolean isUrl(final String url) {
        return UrlUtils.isHttp(url) || UrlUtils.isHttps(url);
    }

    private static boolean prepareFile(final String url) {
        return UrlUtils.normalize(url);
    }

    private static boolean isApk(final String url) {
        // The suffix check ignores case, so "Game.APK" matches. Null or empty input gives false.
        return !TextUtils.isEmpty(url) && url.toLowerCase().endsWith(".apk");
    }

    @Override
    public final void run() {
        // A new state per run means a callback reused across tasks only ever exposes the latest
        // result.
        callback.state = new DownloadState();
        // The input URL is recorded first and replaced at the next setUrl by the resolver's URL.
        callback.state.setUrl(this.url);
        final ApkInfoResolver resolver = new ApkInfoResolver(new ResolverContext(context));
        final ApkInfo apkInfo = resolver.resolve(this.url);
        final String url = apkInfo.getUrl();
        callback.state.setTitle(apkInfo.getTitle());
        callback.state.setUrl(url);
        callback.state.setDescription(apkInfo.getDescription());
        // Order matters: the http(s) test runs before the ".apk" test, so the .apk status applies
        // only to non-http links.
        if (isUrl(url)) {
            callback.state.setStatus(1);
        } else {
            if (isApk(url)) {
                callback.state.setStatus(3);
            } else {
                prepareFile(url);
                callback.state.setStatus(2);
            }
        }
        // The message is sent last, so the handler sees a fully filled state. If resolve throws,
        // no message is sent.
        callback.handler.sendEmptyMessage(1);
    }
}
