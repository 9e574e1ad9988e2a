/*
 * Holds the named parts of a request body in insertion order. Each put method wraps the value in a
 * StringPart or FilePart under its name. Putting the same name again replaces the earlier part but
 * keeps its original place in the order.
 */
package com.elverel.tabcmd.http;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The parts of a request body, by name, in the order they were put.
 */
@SuppressWarnings("serial")
public class DataParams extends LinkedHashMap<String, BasePart> {

    public BasePart putStringPart(String name, String value) {
        return put(name, new StringPart(name, value));
    }

    public BasePart putStringPart(String name, Boolean value) {
        // A null Boolean becomes a null string; true and false become "true" and "false".
        return putStringPart(name, value == null ? null : Boolean.toString(value));
    }

    public BasePart putStringPart(String name, String filename, String contentType, String value) {
        return put(name, new StringPart(name, filename, contentType, value));
    }

    public BasePart putFilePart(String name, String filename, String contentType, File file) {
        return put(name, new FilePart(name, filename, contentType, file));
    }
}
