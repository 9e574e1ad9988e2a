/*
 * Unchecked error for an option whose value is not in its allowed list. It keeps the option, the
 * rejected value and the allowed list, and the getters return them unchanged.
 */
package com.elverel.commandline.commons;

import java.util.List;

/**
 * An option was given a value outside its allowed list.
 */
@SuppressWarnings("serial")
public class BadValueException extends RuntimeException {
    private final String m_option;
    private final String m_value;
    private final List<String> m_allowedValues;

    public BadValueException(String option, String value, List<String> allowedValues) {
        // The value comes first in the message: value "frozen" for option "status" gives "'frozen'
        // is not an allowed value for option 'status'".
        super(String.format("'%s' is not an allowed value for option '%s'", value, option));
        m_option = option;
        m_value = value;
        m_allowedValues = allowedValues;
    }

    public String getOption() {
        return m_option;
    }

    public String getValue() {
        return m_value;
    }

    public List<String> getAllowedValues() {
        return m_allowedValues;
    }
}
