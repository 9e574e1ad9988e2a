/*
 * Builds a PUT request that shares POST's URL-parameter handling and single-part raw body writing,
 * overriding only the method, which is set after the parent constructor chose POST and before
 * connecting; getNewRequest keeps copies as PUT.
 */
package com.elverel.tabcmd.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpPutRequest extends HttpPostRequest {

    public HttpPutRequest(CookieManager cookieManager, URL url, Proxy proxy, StringParams urlParams,
            DataParams bodyParams) throws IOException, URISyntaxException {
        super(cookieManager, url, proxy, urlParams, bodyParams);
        m_conn.setRequestMethod("PUT");
    }

    @Override
    protected HttpRequest getNewRequest(URL url, Proxy proxy,
            StringParams urlParams, DataParams bodyParams) throws IOException,
            URISyntaxException {
        return new HttpPutRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
    }
}
