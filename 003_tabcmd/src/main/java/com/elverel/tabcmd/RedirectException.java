/*
 * An unchecked exception that carries the URL a response redirected to, together with the request
 * that received it.
 */
package com.elverel.tabcmd;

import com.elverel.tabcmd.http.HttpRequest;

import java.net.URL;

public class RedirectException extends ResponseException {
    private URL m_redirectUrl;

    public RedirectException(URL redirectUrl, HttpRequest request) {
        super(request);
        m_redirectUrl = redirectUrl;
    }

    public URL getRedirectUrl() {
        return m_redirectUrl;
    }
}
