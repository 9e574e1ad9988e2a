/*
 * An unchecked exception that keeps the HTTP request a response belongs to, readable through
 * getRequest; it sets no message.
 */
package com.elverel.tabcmd;

import com.elverel.tabcmd.http.HttpRequest;

public class ResponseException extends RuntimeException {
    private HttpRequest m_request;

    public ResponseException(HttpRequest request) {
        m_request = request;
    }

    public HttpRequest getRequest() {
        return m_request;
    }
}
