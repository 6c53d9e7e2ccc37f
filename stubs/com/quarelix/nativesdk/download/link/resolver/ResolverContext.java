/*
 * Stand-in for the ad SDK's resolver context (not served here).
 */
package com.quarelix.nativesdk.download.link.resolver;

import android.content.Context;

public class ResolverContext {

    private final Context context;

    public ResolverContext(Context context) {
        this.context = context;
    }
}
