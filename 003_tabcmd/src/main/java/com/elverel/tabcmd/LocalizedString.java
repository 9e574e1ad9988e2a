package com.elverel.tabcmd;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.LogFactory;

/**
 * Singleton class used to produce localized strings to the user. Strings may include
 * substitution parameters, e.g. {0}, {1}, ... that will be filled in using the MessageFormat
 * class.
 */
public final class LocalizedString {
    private static LocalizedString s_instance = null;
    private ResourceBundle m_resourceBundle;

    private LocalizedString() {
        try {
            // Uses the default locale; if no bundle is found, the fallback asks explicitly for
            // English.
            m_resourceBundle = PropertyResourceBundle.getBundle("com/elverel/tabcmd/tabcmd_messages");
        } catch (MissingResourceException exc) {
            LogFactory.getLog(LocalizedString.class).error(exc.getMessage());

            // No appropriate translation exists; use our default.
            m_resourceBundle = PropertyResourceBundle.getBundle("com/elverel/tabcmd/tabcmd_messages",
                    Locale.forLanguageTag("en"));
        }
    }

    public static LocalizedString getInstance() {
        // Created on first use, then reused.
        if (s_instance == null) {
            s_instance = new LocalizedString();
        }
        return s_instance;
    }

    public String getString(String key, Object... args) {
        // Throws MissingResourceException for an unknown key; a literal apostrophe must be doubled
        // under MessageFormat rules.
        return MessageFormat.format(m_resourceBundle.getString(key), args);
    }
}
