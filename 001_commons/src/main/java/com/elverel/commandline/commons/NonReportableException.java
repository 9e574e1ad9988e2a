package com.elverel.commandline.commons;

/**
 * Special exceptional condition that we don't want to report to the user as an error.
 */
@SuppressWarnings("serial")
public class NonReportableException extends RuntimeException {
}
