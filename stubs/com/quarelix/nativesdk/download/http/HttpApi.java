/*
 * Stand-in for the ad SDK's HTTP interface (not served here): the blocking calls that
 * DefaultHttpRequest serves.
 */
package com.quarelix.nativesdk.download.http;

import com.quarelix.nativesdk.download.http.data.model.HttpResult;

public interface HttpApi {

    HttpResult get(String url);

    HttpResult post(String url, String content);
}
