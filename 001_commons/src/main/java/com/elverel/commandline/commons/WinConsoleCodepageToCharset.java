package com.elverel.commandline.commons;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Maps a Windows console code page number, such as 437 or 65001, to a Java charset.
 */
public final class WinConsoleCodepageToCharset {
    private static final Map<String, String> NAMED_CODEPAGES = Map.of(
            "65001", "UTF-8",
            "932", "windows-31j",
            "936", "GBK",
            "949", "x-windows-949",
            "950", "x-windows-950");

    private WinConsoleCodepageToCharset() {
    }

    /**
     * @return the charset, or null when the code page is absent or unknown
     */
    public static Charset getCharset(String codepage) {
        if (codepage == null) {
            return null;
        }
        // Trimmed for both lookups; code pages outside the table become "cp" plus the number, e.g.
        // "437" gives "cp437".
        String name = NAMED_CODEPAGES.getOrDefault(codepage.trim(), "cp" + codepage.trim());
        try {
            return Charset.isSupported(name) ? Charset.forName(name) : null;
        } catch (IllegalArgumentException exc) {
            // Charset.isSupported throws IllegalCharsetNameException, a subclass, for a malformed
            // name such as one holding a space; that also gives null.
            return null;
        }
    }
}
