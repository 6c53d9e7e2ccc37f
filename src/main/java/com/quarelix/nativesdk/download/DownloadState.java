/*
 * Carries the outcome of resolving one download link as a serializable value. DownloadTask creates
 * a fresh instance on each run and fills in the resolved URL, title, description and a numeric
 * status. The public getters then expose those values to whoever holds the callback.
 */
package com.quarelix.nativesdk.download;

import java.io.Serializable;

/**
 * APK下载状态
 */
public final class DownloadState implements Serializable {

    /**
     * Fixing the id stops Java serialization from deriving one from the class shape. Changing it
     * makes previously serialized states fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static int STATE_1 = 1;
    private static int STATE_2 = 2;
    private static int STATE_3 = 3;
    private static int STATE_4 = 4;

    private long contentLength;
    private boolean resumable;
    private String mimeType;
    private String localPath;
    private String title;
    private String description;
    private String url;
    private int status;//1-http(s)地址；2-其他地址；3-.apk地址
    private boolean success;
    private String packageName;

    private void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    private void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    private long getContentLength() {
        return contentLength;
    }

    private String getMimeType() {
        return mimeType;
    }

    private String getLocalPath() {
        return localPath;
    }

    private boolean isResumable() {
        return resumable;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final String getTitle() {
        return title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final int getStatus() {
        return status;
    }

    public final String getUrl() {
        return url;
    }
}
