/*
 * HTTP status codes used in status reporting, each with the numeric code that getCode returns.
 */
package com.elverel.server.status.reporting;

/**
 * The HTTP status codes that ServerStatusInfo maps status codes to.
 */
public enum HttpStatusCode {
    SC_OK(200),
    SC_BAD_REQUEST(400),
    SC_UNAUTHORIZED(401),
    SC_FORBIDDEN(403),
    SC_NOT_FOUND(404),
    SC_CONFLICT(409),
    SC_TOO_MANY_REQUESTS(429),
    SC_CLIENT_CLOSED_REQUEST(499),
    SC_INTERNAL_SERVER_ERROR(500),
    SC_NOT_IMPLEMENTED(501),
    SC_SERVICE_UNAVAILABLE(503),
    SC_GATEWAY_TIMEOUT(504);

    /**
     * The number sent as the HTTP status; SC_NOT_FOUND gives 404.
     */
    private final int m_code;

    HttpStatusCode(int code) {
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }
}
