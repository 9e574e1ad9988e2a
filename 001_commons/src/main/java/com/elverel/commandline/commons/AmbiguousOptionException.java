/*
 * Signals a parse failure where an abbreviated long option matches more than one option. It keeps
 * the text the user typed and the names it matched, and the getters return both as given.
 */
package com.elverel.commandline.commons;

import java.util.Collection;

import org.apache.commons.cli.ParseException;

/**
 * An abbreviated long option matches more than one option.
 */
@SuppressWarnings("serial")
public class AmbiguousOptionException extends ParseException {
    private final String m_arg;
    /**
     * Held as passed to the constructor; the class makes no copy.
     */
    private final Collection<String> m_matchedOptions;

    public AmbiguousOptionException(String arg, Collection<String> matchedOptions) {
        super(String.format("Ambiguous option %s: %s", arg, matchedOptions));
        m_arg = arg;
        m_matchedOptions = matchedOptions;
    }

    public String getArg() {
        return m_arg;
    }

    public Collection<String> getMatchedOptions() {
        return m_matchedOptions;
    }
}
