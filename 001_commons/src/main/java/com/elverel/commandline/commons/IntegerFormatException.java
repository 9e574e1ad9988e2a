/*
 * Unchecked error for an option that needs a whole number but got other text; it keeps both.
 */
package com.elverel.commandline.commons;

/**
 * An option that takes a whole number was given something else.
 */
@SuppressWarnings("serial")
public class IntegerFormatException extends RuntimeException {
    private final String m_option;
    private final String m_intString;

    public IntegerFormatException(String option, String intString) {
        // For example ("width", "wide") gives "'wide' is not an integer for option 'width'".
        super(String.format("'%s' is not an integer for option '%s'", intString, option));
        m_option = option;
        m_intString = intString;
    }

    public String getOption() {
        return m_option;
    }

    public String getIntString() {
        return m_intString;
    }
}
