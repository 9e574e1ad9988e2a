package com.elverel.commandline.commons;

/**
 * An error whose message is meant for the user; it is printed as is, without a stack trace.
 */
@SuppressWarnings("serial")
public class ReportableException extends RuntimeException {
    public ReportableException(String message) {
        super(message);
    }

    /**
     * cause keeps the underlying error, e.g. a commons-cli MissingOptionException, which tests
     * read with getCause.
     */
    public ReportableException(String message, Throwable cause) {
        super(message, cause);
    }
}
