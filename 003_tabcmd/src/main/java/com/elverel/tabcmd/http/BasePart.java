package com.elverel.tabcmd.http;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One named part of a request: written either as a part of a multipart form or, alone, as the
 * whole body.
 */
public abstract class BasePart {
    /**
     * Also the key the part is stored under in DataParams.
     */
    protected String m_name;

    protected BasePart(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public abstract void writeMultiPart(DataOutputStream ds, String end) throws IOException;

    public abstract boolean hasData();

    /**
     * Writes the part alone as the whole body, with no multipart framing.
     */
    public abstract void write(DataOutputStream ds) throws IOException;
}
