package com.elverel.server.status.reporting;

/**
 * A number that tells where in the code an error was raised.
 */
public final class TableauErrorCode {
    private final int m_code;

    public TableauErrorCode(int code) {
        m_code = code;
    }

    @Override
    public String toString() {
        // Only the number is shown; there is no getter, equals or hashCode.
        return String.valueOf(m_code);
    }
}
