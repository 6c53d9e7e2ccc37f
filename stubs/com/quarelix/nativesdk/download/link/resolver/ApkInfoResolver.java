/*
 * Stand-in for the ad SDK's link resolver (not served here): no ad server resolves links here,
 * so a link comes back as given, with no title or description.
 */
package com.quarelix.nativesdk.download.link.resolver;

import com.quarelix.nativesdk.download.link.apk.ApkInfo;

public class ApkInfoResolver {

    private final ResolverContext resolverContext;

    public ApkInfoResolver(ResolverContext resolverContext) {
        this.resolverContext = resolverContext;
    }

    public ApkInfo resolve(String url) {
        return new ApkInfo(url, null, null);
    }
}
