/*
 * A RedirectException subtype with no added state, so callers can catch this case apart from other
 * redirects.
 */
package com.elverel.tabcmd;

import com.elverel.tabcmd.http.HttpRequest;

import java.net.URL;

public class RedirectToSSLException extends RedirectException {

    public RedirectToSSLException(URL redirectUrl, HttpRequest request) {
        super(redirectUrl, request);
    }
}
