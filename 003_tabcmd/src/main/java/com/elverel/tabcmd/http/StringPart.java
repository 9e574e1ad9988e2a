/*
 * Writes one named text value as a part of a multipart/form-data body, either as a plain form
 * field or, when both a filename and a content type are set, as a file-style part with its own
 * headers. writeMultiPart emits the part headers, a blank line, the UTF-8 value and a trailing
 * terminator passed in by the caller, while write emits only the raw value bytes. Equality and
 * hashing cover the value, filename and content type but not the part name.
 */
package com.elverel.tabcmd.http;

import com.google.common.base.Objects;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;

public class StringPart extends BasePart
{
    private String m_val;
    private String m_filename;
    private String m_contentType;

    public StringPart(String name, String val)
    {
        super(name);
        m_val = val;
    }

    public StringPart(String name, String filename, String contentType, String val)
    {
        super(name);
        m_filename = filename;
        m_contentType = contentType;
        m_val = val;
    }

    /**
     * The caller supplies the line terminator as end and writes the boundary lines itself; this
     * method only produces the headers and body of one part.
     */
    @Override
    public void writeMultiPart(DataOutputStream ds, String end)
        throws IOException
    {
        // If a filename and contenttype are specified, generate the matching headers
        if(m_filename != null && m_contentType != null)
        {
            // The disposition line goes through getBytesUtf8, so non-ASCII field names and
            // filenames keep their UTF-8 bytes, whereas writeBytes below keeps only the low byte
            // of each char.
            ds.write(StringUtils.getBytesUtf8(
                String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", m_name, m_filename, end)));
            ds.writeBytes("Content-Transfer-Encoding: binary" + end);
            ds.writeBytes("Content-Type: " + m_contentType + end);
            // The empty line ends the header block; the body follows it directly.
            ds.writeBytes(end);
            ds.write(StringUtils.getBytesUtf8(m_val));
            ds.writeBytes(end);
        }
        else
        {
            // Reached when either the filename or the content type is null. The two end
            // terminators close the disposition header and the header block in one write.
            ds.write(StringUtils.getBytesUtf8("Content-Disposition: form-data; name=\"" + m_name+ "\"" + end + end));
            ds.write(StringUtils.getBytesUtf8(m_val));
            ds.writeBytes(end);
        }
    }

    public String getValue()
    {
        return m_val;
    }

    @Override
    public boolean hasData() {
        // A part built with a null value reports no data.
        return m_val != null;
    }

    @Override
    public void write(DataOutputStream ds) throws IOException {
        ds.write(StringUtils.getBytesUtf8(m_val));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof StringPart)) return false;

        StringPart that = (StringPart) o;

        return Objects.equal(m_val, that.m_val) &&
                Objects.equal(m_filename, that.m_filename) &&
                Objects.equal(m_contentType, that.m_contentType);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_val, m_filename, m_contentType);
    }
}
