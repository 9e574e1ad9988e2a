/*
 * Holds form or query parameters keyed by name, in insertion order, with each value wrapped in a
 * StringPart. Boolean, Integer and Long values are turned into strings, and a null value gives a
 * part whose value is null.
 */
package com.elverel.tabcmd.http;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class StringParams extends LinkedHashMap<String, StringPart> {

    public BasePart putStringPart(String name, String value) {
        Preconditions.checkNotNull(name);
        // A repeated name replaces the earlier part but keeps its original position; the replaced
        // part, or null, is returned.
        return put(name, new StringPart(name, value));
    }

    public BasePart putStringPart(String name, Boolean value) {
        Preconditions.checkNotNull(name);
        return put(name, new StringPart(name, value == null ? null : Boolean.toString(value)));
    }

    public BasePart putStringPart(String name, Integer value) {
        Preconditions.checkNotNull(name);
        return put(name, new StringPart(name, value == null ? null : String.valueOf(value)));
    }

    public BasePart putStringPart(String name, Long value) {
        Preconditions.checkNotNull(name);
        return put(name, new StringPart(name, value == null ? null : String.valueOf(value)));
    }

    /**
     * Copies entries in the iteration order of the given map, which for a plain HashMap is not
     * insertion order.
     */
    public void putStringParts(HashMap<String, String> params) {
        Set<String> keys = params.keySet();
        for(String key : keys) {
            putStringPart(key, params.get(key));
        }
    }
}
