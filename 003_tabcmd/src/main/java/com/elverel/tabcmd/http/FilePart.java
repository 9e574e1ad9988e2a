/*
 * Serializes one file as a request body part, either as a multipart form-data section with its own
 * headers or as raw bytes. Both paths stream the file through writeFileData, and hasData lets
 * callers skip parts whose file is missing, is not a regular file, or is empty.
 */
package com.elverel.tabcmd.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;

public class FilePart extends BasePart {
    private String m_filename;
    private String m_contentType;
    private File m_file;

    public FilePart(String name, String filename, String contentType, File file) {
        super(name);
        m_filename = filename;
        m_contentType = contentType;
        m_file = file;
    }

    @Override
    public void writeMultiPart(DataOutputStream ds, String end)
            throws IOException {
        // The disposition line goes out as UTF-8 bytes instead of through writeBytes, which keeps
        // only the low byte of each char, so a non-ASCII field or file name is preserved.
        ds.write(StringUtils.getBytesUtf8(String.format(
                "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
                m_name, m_filename, end)));
        ds.writeBytes("Content-Transfer-Encoding: binary" + end);
        ds.writeBytes("Content-Type: " + m_contentType + end);
        // This is a blank line which signals that the actual data is coming.
        ds.writeBytes(end);
        writeFileData(ds);
        ds.writeBytes(end);
    }

    @Override
    public boolean hasData() {
        // A valid file must:
        // 1) exist
        // 2) have data
        return m_file.isFile() && m_file.length() > 0;
    }

    @Override
    public void write(DataOutputStream ds) throws IOException {
        writeFileData(ds);
    }

    private void writeFileData(DataOutputStream ds) throws IOException {
        // Read in the file data and stick it in the output stream.
        try (FileInputStream fstream = new FileInputStream(m_file)) {
            // Reads in 1024-byte chunks and writes only the count each read returned, so a
            // 2500-byte file goes out as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fstream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
        }
    }
}
