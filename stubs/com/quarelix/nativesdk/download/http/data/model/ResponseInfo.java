/*
 * Stand-in for the ad SDK's response information (not served here): the status and headers
 * HttpRequest reads from a connection.
 */
package com.quarelix.nativesdk.download.http.data.model;

import java.util.List;
import java.util.Map;

public class ResponseInfo {

    public String location;

    public String referer;

    public int responseCode;

    public String contentType;

    public int contentLength;

    public String contentEncoding;

    public String refresh;

    /**
     * Every header as "key=v1,v2,;", one after another.
     */
    public String headers;

    /**
     * Flattens the map as "key=v1,v2,;" per key; a null or empty map leaves headers unchanged.
     */
    public void setHeaders(Map<String, List<String>> map) {
        if (map != null && map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                sb.append(entry.getKey()).append("=");
                for (String value : entry.getValue()) {
                    sb.append(value).append(",");
                }
                sb.append(";");
            }
            headers = sb.toString();
        }
    }
}
