package com.elverel.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Joins the values with commas into one string; a backslash or comma inside a value is escaped
     * with a backslash, so the list can be split again. Null gives null.
     */
    public static String encodeArrayToString(String[] values) {
        if (values == null) {
            return null;
        }
        // Backslashes are doubled before commas are escaped, or the added ones would be doubled
        // too. An empty array gives "".
        return Arrays.stream(values)
                .map(value -> value.replace("\\", "\\\\").replace(",", "\\,"))
                .collect(Collectors.joining(","));
    }
}
