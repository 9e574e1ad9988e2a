/*
 * Builds a DELETE request by reusing the GET setup, including URL-parameter encoding, then
 * switching the method before any connection is made; overriding getNewRequest keeps copies made
 * by copy() as DELETE requests.
 */
package com.elverel.tabcmd.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpDeleteRequest extends HttpGetRequest {

    public HttpDeleteRequest(CookieManager cookieManager, URL url, Proxy proxy, StringParams urlParams)
            throws IOException, URISyntaxException {
        super(cookieManager, url, proxy, urlParams);
        m_conn.setRequestMethod("DELETE");
    }

    @Override
    protected HttpRequest getNewRequest(URL url, Proxy proxy,
            StringParams urlParams) throws IOException, URISyntaxException {
        return new HttpDeleteRequest(m_cookieManager, url, proxy, urlParams);
    }
}
