/*
 * Stand-in for the ad SDK's resolved link (not served here): the link with its title and
 * description.
 */
package com.quarelix.nativesdk.download.link.apk;

public class ApkInfo {

    private final String url;
    private final String title;
    private final String description;

    public ApkInfo(String url, String title, String description) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
