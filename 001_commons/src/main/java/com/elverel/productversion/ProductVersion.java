package com.elverel.productversion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version and build of this program, as the build wrote them into version.properties.
 */
public final class ProductVersion {
    private static final Properties s_properties = new Properties();

    static {
        // The stream is null when the file is absent; try-with-resources then skips close, and
        // load throws NullPointerException, caught below.
        try (InputStream input = ProductVersion.class.getResourceAsStream("version.properties")) {
            s_properties.load(input);
        } catch (IOException | NullPointerException exc) {
            // Left empty: the getters then report "unknown".
        }
    }

    private ProductVersion() {
    }

    public static String getVersionString() {
        return s_properties.getProperty("version", "unknown");
    }

    public static String getBuildString() {
        return s_properties.getProperty("build", "unknown");
    }
}
