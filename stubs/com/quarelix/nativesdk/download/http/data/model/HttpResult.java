/*
 * Stand-in for the ad SDK's HTTP result (not served here): what HttpRequest.doRequest fills in.
 */
package com.quarelix.nativesdk.download.http.data.model;

public class HttpResult {

    public String url;

    public String method;

    public boolean success;

    public int statusCode;

    public ResponseInfo responseInfo;

    public String body;

    public Exception exception;
}
