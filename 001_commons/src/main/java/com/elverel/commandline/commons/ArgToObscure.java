package com.elverel.commandline.commons;

import java.util.Optional;

/**
 * A switch whose value must not be logged: its full form, the shortest prefix of it that is
 * accepted, and an optional short form.
 */
public final class ArgToObscure {
    private final String m_fullArg;
    private final String m_minArg;
    private final Optional<String> m_shortArg;

    /**
     * Per CommandLineUtilsTest, any prefix of fullArg at least as long as minArg, such as
     * "--pass", counts as this switch; shortArg must match whole.
     */
    public ArgToObscure(String fullArg, String minArg, Optional<String> shortArg) {
        m_fullArg = fullArg;
        m_minArg = minArg;
        m_shortArg = shortArg;
    }

    public String getFullArg() {
        return m_fullArg;
    }

    public String getMinArg() {
        return m_minArg;
    }

    public Optional<String> getShortArg() {
        return m_shortArg;
    }
}
