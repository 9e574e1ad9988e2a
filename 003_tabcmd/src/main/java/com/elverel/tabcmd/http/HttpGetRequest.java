/*
 * Sends a request whose parameters travel only in the URL query: the constructor appends them to
 * the URL and opens the connection with the GET method. copy() clones the request with selected
 * parameter values replaced and builds the new instance through getNewRequest, so subclasses get
 * copies of their own type.
 */
package com.elverel.tabcmd.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class HttpGetRequest extends HttpRequest {
    protected StringParams m_urlParams;

    public HttpGetRequest(CookieManager cookieManager, URL url, Proxy proxy, StringParams urlParams)
            throws IOException, URISyntaxException {
        super(cookieManager, url, proxy);
        m_urlParams = urlParams;
        url = HttpUtils.addParamsToUrl(url, urlParams);

        m_conn = (HttpURLConnection) url.openConnection(proxy);
        m_conn.setRequestMethod("GET");
    }

    public StringParams getUrlParams() {
        return m_urlParams;
    }

    @Override
    public HttpRequest copy(StringParams updateParams, URL url)
            throws IOException, URISyntaxException {
        // Only keys already present are replaced and new keys are dropped: params {a=1, b=2} with
        // updates {b=3, c=4} give {a=1, b=3}; with no original params, updates are ignored.
        StringParams copyParams = null;
        if (url != null) {
            // A non-null URL replaces this request's stored URL as well as being used for the
            // copy.
            m_url = url;
        }
        if (m_urlParams != null) {
            copyParams = new StringParams();
            copyParams.putAll(m_urlParams);
        }
        if ((copyParams != null) && (updateParams != null)) {
            for (Map.Entry<String, StringPart> entry : updateParams.entrySet()) {
                StringPart part = entry.getValue();
                if (copyParams.containsKey(entry.getKey())) {
                    copyParams.put(entry.getKey(), part);
                }
            }
        }
        HttpRequest newRequest = getNewRequest(m_url, m_proxy, copyParams);
        newRequest.setHeaders(m_headers);
        return newRequest;
    }

    protected HttpRequest getNewRequest(URL url, Proxy proxy,
            StringParams urlParams) throws IOException, URISyntaxException {
        return new HttpGetRequest(m_cookieManager, url, proxy, urlParams);
    }
}
