/*
 * Concrete GET/POST client: both methods delegate to doRequest, and POST sends content as the
 * body. parse returns the instance itself. The static block runs once when the class loads.
 */
package com.quarelix.nativesdk.download.http;

import android.os.Build;

import com.quarelix.nativesdk.download.http.data.model.HttpResult;

import java.net.CookieHandler;
import java.net.CookieManager;

public class DefaultHttpRequest extends HttpRequest implements HttpApi {

    private static final String DEFAULT_TAG = null;

    static {
        HttpSetup.init();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // This is process-wide and replaces any existing default CookieHandler, so cookies
            // from every HttpURLConnection go to this manager.
            CookieHandler.setDefault(new CookieManager());
        }
    }

    @Override
    public final Object parse() {
        return this;
    }

    private HttpApi asHttpApi() {
        return this;
    }

    @Override
    public final HttpResult get(String url) {
        return doRequest(url, "GET", null);
    }

    @Override
    public final HttpResult post(String url, String content) {
        return doRequest(url, "POST", content);
    }
}
