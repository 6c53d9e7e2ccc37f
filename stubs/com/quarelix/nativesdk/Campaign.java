/*
 * Stand-in for the ad SDK's campaign (not served here): the data of one ad, as ADUtils reads it.
 */
package com.quarelix.nativesdk;

public class Campaign {

    private String id;
    private String appName;
    private String appDesc;
    private String packageName;
    private String iconUrl;
    private String imageUrl;
    private String dataUrl;
    private String imageSize;

    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }
}
