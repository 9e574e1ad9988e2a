package com.elverel.commandline.commons;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.LogFactory;

/**
 * Singleton class used to produce localized strings to the user. Strings may include
 * substitution parameters, e.g. {0}, {1}, ... that will be filled in using the MessageFormat
 * class. There is one instance per resource bundle name.
 */
public final class LocalizedString {
    private static final Map<String, LocalizedString> s_instances = new HashMap<>();
    private ResourceBundle m_resourceBundle;

    private LocalizedString(String bundleName) {
        try {
            // Uses the default locale; if no bundle is found, the fallback asks explicitly for
            // English.
            m_resourceBundle = PropertyResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException exc) {
            LogFactory.getLog(LocalizedString.class).error(exc.getMessage());

            // No appropriate translation exists; use our default.
            m_resourceBundle = PropertyResourceBundle.getBundle(bundleName,
                    Locale.forLanguageTag("en"));
        }
    }

    public static synchronized LocalizedString getInstance(String bundleName) {
        // Created on first use, then reused.
        return s_instances.computeIfAbsent(bundleName, LocalizedString::new);
    }

    public String getString(String key, Object... args) {
        // Throws MissingResourceException for an unknown key; a literal apostrophe must be doubled
        // under MessageFormat rules.
        return MessageFormat.format(m_resourceBundle.getString(key), args);
    }
}
