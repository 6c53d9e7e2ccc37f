/*
 * Sends one HTTP request per doRequest call and packs status, selected headers and an optional
 * body into an HttpResult instead of throwing. doRequest parses the URL, opens a connection and
 * applies the configured User-Agent, Referer, timeouts and redirect policy. It writes any POST
 * body, connects, copies headers into ResponseInfo, reads the body only when it should, and
 * disconnects. The setters return this for chaining. Their fields are shared by every later call
 * on the same instance, so changing them between calls changes later requests. Subclasses supply
 * parse.
 */
package com.quarelix.nativesdk.download.http;

import android.text.TextUtils;

import com.quarelix.nativesdk.download.http.data.model.HttpResult;
import com.quarelix.nativesdk.download.http.data.model.ResponseInfo;
import com.quarelix.nativesdk.download.http.status.HttpStatusCodes;
import com.quarelix.nativesdk.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public abstract class HttpRequest<T> {

    private final static String TAG = HttpRequest.class.getSimpleName();

    private static String METHOD_GET = "GET";

    private static String METHOD_POST = "POST";

    /**
     * 模拟返回内容
     */
    private static final String MOCK_RESPONSE = "{\n    \"interval\": 600,\n    \"platform\": 1,\n    \"ua\": \"\",\n    \"status\": 1,\n    \"msg\": \"success\",\n    \"data\": [{\n        \"id\": 91909,\n        \"title\": \"Sample App - Traffic Monitor\",\n        \"desc\": \" Sample App is a stunning app with intuitive reporting to help you understand how you use mobile data. It also lets you compare how much data you use in specific apps to other people.\",\n        \"package_name\": \"com.example.sampleapp\",\n        \"icon_url\": \"http:\\/\\/cdn.example\\/common\\/2015\\/06\\/26\\/ad5ebcc50482a3bfaa5ae21abad29255_201506261824291435314269408_128X128.png\",\n        \"image_url\": \"\",\n        \"impression_url\": \"http:\\/\\/203.0.113.10\\/impression?k=YOUR_APP_KEY&p=MXwxfDB8MzM5fDkxOTA5fDB8ZGV0ZWN0fGZpbmR8MTI4eDEyOHwzfDF8NS4xLjF8MjE3fFNNLUc5MjgwfHwxfENOfHpoLUNOfHVua25vd258NDYwMDd8fHx8fDU2Y2JlYWZiMWFlMDczYTgzNWJmODhlMXx8fHx8fDU2Y2JlYWZiMWFlMDczYTgzNWJmODhmMXwyMjMuMTA0LjEuMjUxfHx8NjdhMjIzODBlMTFhYzI3Nnx8fHx8fHwxLjB8fDIyMy4xMDQuMS4yNTF8NTZjYmVhZmIxYWUwNzNhODM1OGJmODhjfDU2Y2JlYWZiMWFlMDczYTgzNThiZjg4ZHx8fHx8fDB8fHx8&x=0\",\n        \"click_url\": \"http:\\/\\/203.0.113.10\\/click?k=YOUR_APP_KEY&p=MXwxfDB8MzM5fDkxOTA5fDB8ZGV0ZWN0fGZpbmR8MTI4eDEyOHwzfDF8NS4xLjF8MjE3fFNNLUc5MjgwfHwxfENOfHpoLUNOfHVua25vd258NDYwMDd8fHx8fDU2Y2JlYWZiMWFlMDczYTgzNWJmODhlMXx8fHx8MHw1NmNiZWFmYjFhZTA3M2E4MzViZjg4ZjF8MjIzLjEwNC4xLjI1MXx8fDY3YTIyMzgwZTExYWMyNzZ8fHx8fHx8MS4wfHwyMjMuMTA0LjEuMjUxfDU2Y2JlYWZiMWFlMDczYTgzNThiZjg4Y3w1NmNiZWFmYjFhZTA3M2E4MzU4YmY4OGR8fDB8fHx8MHx8fHw%3D\",\n        \"notice_url\": \"\"\n    }]\n}";

    /**
     * 网络连接超时
     */
    private int connectTimeout = 10 * 1000;

    /**
     * 网络等待数据超时
     */
    private int readTimeout = 10 * 1000;

    /**
     * 301/302 auto
     */
    private boolean followRedirects = true;

    /**
     * USER-AGENT
     */
    private String userAgent;

    /**
     * Referer
     */
    private ResponseInfo referer;

    /**
     * When true, a body that was actually read is swapped for the fixed JSON in MOCK_RESPONSE. The
     * network request still happens. It defaults to false.
     */
    private boolean mockEnabled = false;

    public abstract T parse();

    /**
     * A null or empty value means no User-Agent header is set, leaving the connection's default.
     */
    public final HttpRequest<T> setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
    /**
     * Takes seconds and stores milliseconds, multiplying in long before the cast: 15 becomes
     * 15000.
     */
    private HttpRequest<T> setConnectTimeout(int connectTimeoutSecond) {
        this.connectTimeout = (int) (connectTimeoutSecond * 1000L);
        return this;
    }
    private HttpRequest<T> setReadTimeout(int readTimeoutSecond) {
        this.readTimeout = (int) (readTimeoutSecond * 1000L);
        return this;
    }


    /**
     * Passing false does nothing; it does not undo an earlier init.
     */
    private HttpRequest<T> enableCookies(boolean enable) {
        if (enable)
            HttpSetup.init();
        return this;
    }

    private HttpRequest<T> setMockEnabled(boolean mockEnabled) {
        this.mockEnabled = mockEnabled;
        return this;
    }

    /**
     * Only the referer field of the given ResponseInfo is used. Passing an earlier response's info
     * forwards the Referer header that response carried.
     */
    public final HttpRequest<T> setReferer(ResponseInfo referer) {
        this.referer = referer;
        return this;
    }

    /**
     * With false, a redirect status is returned as is, and its body is read only if it has neither
     * Location nor Refresh.
     */
    public final HttpRequest<T> setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }
    /**
     * 非主线程调用
     */
    protected final HttpResult doRequest(String url, String method, String content) {
        // Url and method are filled in up front, so even a failed result says what was attempted.
        HttpResult result = new HttpResult();
        result.url = url;
        result.method = method;

        HttpURLConnection conn = null;

        // 地址
        URL realUrl = null;
        // A bad URL returns early with success false and a prefixed message; no connection is
        // opened.
        boolean urloknotice = true;
        try {
            realUrl = new URL(url);
        } catch (MalformedURLException e1) {
            result.exception = new Exception("MalformedURLException " + e1.getMessage());
            e1.printStackTrace();
            urloknotice = false;
        } catch (Throwable e2) {
            result.exception = new Exception("OtherURIException " + e2.getMessage());
            urloknotice = false;
        }
        if (!urloknotice) {
            result.success = false;
            return result;
        }

        boolean ok = false;
        // Every failure from here on is caught and turned into a prefixed Exception on the result,
        // so doRequest never throws.
        try {
            // 初始化connection
            conn = (HttpURLConnection) realUrl.openConnection();

            // 设置UA（User-Agent）
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // 设置相关属性
            conn.setRequestProperty("Accept-Encoding", "gzip");

            // 设置Referer
            if (referer != null && !TextUtils.isEmpty(referer.referer)) {
                conn.setRequestProperty("Referer", referer.referer);
            }

            // 超时控制
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // 301/302跳转
            conn.setInstanceFollowRedirects(followRedirects);

            // 请求方法
            conn.setRequestMethod(method);
            // POST needs doOutput before connecting. Null or empty content makes writePostBody
            // throw, which surfaces as "HttpIOException" with success false. getBytes uses the
            // platform default charset.
            if (TextUtils.equals(METHOD_POST, method)) {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                byte[] data = content != null ? content.getBytes() : null;
                writePostBody(conn, data);
            }

            // All request properties must be set before this point, because setting them after
            // connecting throws. For POST the output stream has already connected, so this call
            // does nothing more.
            conn.connect();

            // 取响应码
            result.statusCode = conn.getResponseCode();

            // 取响应头
            ResponseInfo responseInfo = new ResponseInfo();
            responseInfo.location = conn.getHeaderField("Location");
            responseInfo.referer = conn.getHeaderField("Referer");
            responseInfo.responseCode = conn.getResponseCode();
            responseInfo.contentType = conn.getContentType();
            responseInfo.contentLength = conn.getContentLength();
            responseInfo.contentEncoding = conn.getContentEncoding();
            responseInfo.refresh = conn.getHeaderField("Refresh");
            responseInfo.setHeaders(conn.getHeaderFields());
            result.responseInfo = responseInfo;

            // 成功，或跳转但没有跳转地址时，取网页内容
            if (HttpStatusCodes.isSuccessCode(result.statusCode)
                    || HttpStatusCodes.isRedirectCode(result.statusCode) && !hasRedirectHeader(result)) {
                // Decompression follows the response's Content-Encoding, matched
                // case-insensitively, after "gzip" was requested above.
                String body = readStream(conn.getInputStream(),
                        "gzip".equalsIgnoreCase(result.responseInfo.contentEncoding));
                result.body = mockEnabled ? MOCK_RESPONSE : body;
            }
            // Reached for any status, so success means a response arrived, not that it was 2xx.
            ok = true;

        } catch (SocketTimeoutException t) {
            result.exception = new Exception("HttpTimeOutException " + t.getMessage());
            ok = false;
        } catch (IOException e) {
            result.exception = new Exception("HttpIOException " + e.getMessage());
            ok = false;
        } catch (Throwable t) {
            result.exception = new Exception("HttpOtherException " + t.getMessage());
            ok = false;
        } finally {
            // Runs on every path after the URL parsed, releasing the connection even after an
            // exception.
            if (conn != null) conn.disconnect();
        }
        result.success = ok;

        return result;
    }

    private static ResponseInfo readResponseInfo(HttpURLConnection conn) throws IOException {
        ResponseInfo responseInfo = new ResponseInfo();
        responseInfo.location = conn.getHeaderField("Location");
        responseInfo.referer = conn.getHeaderField("Referer");
        responseInfo.responseCode = conn.getResponseCode();
        responseInfo.contentType = conn.getContentType();
        responseInfo.contentLength = conn.getContentLength();
        responseInfo.contentEncoding = conn.getContentEncoding();
        responseInfo.refresh = conn.getHeaderField("Refresh");
        Map<String, List<String>> map = conn.getHeaderFields();
        if (map != null && map.size() > 0) {
            // Flattens the headers into "key=v1,v2,;" per key, so {"A":["1","2"]} becomes
            // "A=1,2,;". The status line's null key appears as "null=".
            StringBuffer sb = new StringBuffer();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                sb.append(key + "=");
                List<String> list = map.get(key);
                for (String string : list) {
                    sb.append(string + ",");
                }
                sb.append(";");
            }
            responseInfo.headers = sb.toString();
        }
        return responseInfo;
    }

    /**
     * Decodes with the default charset and appends "\n" after every line, so line endings become
     * "\n" and a trailing newline is always added. Read errors are thrown to the caller, so a
     * truncated body is never returned. The stream is always closed.
     */
    private static String readStream(InputStream inputStream, boolean gzip) throws IOException {
        String line;
        StringBuilder builder = new StringBuilder("");
        InputStream is = inputStream;
        try {
            // The wrap happens inside try: if the GZIP header is bad, the constructor throws while
            // is still points at the raw stream, and finally closes it.
            if (gzip) {
                is = new GZIPInputStream(inputStream);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } finally {
            // Closing the outermost stream also closes the connection's stream beneath it.
            IoUtils.close(is);
        }
        return builder.toString();
    }

    private static void writePostBody(URLConnection conn, byte[] data) throws IOException {
        // Empty data is rejected before getOutputStream, which would otherwise connect the
        // request.
        if (data == null || data.length <= 0) {
            throw new IOException("post content empty");
        }
        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Either a non-empty Location or a non-empty Refresh counts as a redirect target. A null
     * responseInfo gives false.
     */
    private static boolean hasRedirectHeader(HttpResult httpResult) {
        boolean ok = false;
        if (httpResult.responseInfo != null) {
            if (!TextUtils.isEmpty(httpResult.responseInfo.location)) {
                ok = true;
            } else if (!TextUtils.isEmpty(httpResult.responseInfo.refresh)) {
                ok = true;
            } else {
                ok = false;
            }
        }
        return ok;
    }

}
