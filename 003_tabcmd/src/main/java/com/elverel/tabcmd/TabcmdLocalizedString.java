/*
 * Gives tabcmd code one way to look up its messages. Both methods go to LocalizedString for the
 * fixed tabcmd bundle, and getString passes the key and format arguments on.
 */
package com.elverel.tabcmd;

import com.elverel.commandline.commons.LocalizedString;

/**
 * The localized strings of tabcmd, from the bundle com/elverel/tabcmd/tabcmd_messages.
 */
public final class TabcmdLocalizedString {
    private static final String BUNDLE = "com/elverel/tabcmd/tabcmd_messages";

    private TabcmdLocalizedString() {
    }

    public static LocalizedString getInstance() {
        return LocalizedString.getInstance(BUNDLE);
    }

    public static String getString(String key, Object... args) {
        return getInstance().getString(key, args);
    }
}
