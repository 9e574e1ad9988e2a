package com.elverel.tabcmd.http;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class StringParams extends LinkedHashMap<String, StringPart> {

    public BasePart putStringPart(String name, String value) {
        com.google.common.base.Preconditions.checkNotNull(name);
        StringPart stringPart;
        stringPart = new StringPart(name, value);
        return put(name, stringPart);
    }

    public BasePart putStringPart(String name, Boolean value) {
        com.google.common.base.Preconditions.checkNotNull(name);
        StringPart stringPart;
        stringPart = new StringPart(name, value == null ? null : Boolean.toString(value.booleanValue()));
        return put(name, stringPart);
    }

    public BasePart putStringPart(String name, Integer value) {
        com.google.common.base.Preconditions.checkNotNull(name);
        StringPart stringPart;
        stringPart = new StringPart(name, value == null ? null : String.valueOf(value));
        return put(name, stringPart);
    }

    public BasePart putStringPart(String name, Long value) {
        com.google.common.base.Preconditions.checkNotNull(name);
        StringPart stringPart;
        stringPart = new StringPart(name, value == null ? null : String.valueOf(value));
        return put(name, stringPart);
    }

    public void putStringParts(HashMap<String, String> params) {
        Set<String> keys = params.keySet();
        for(String key : keys) {
            putStringPart(key, (String)params.get(key));
        }
    }
}
