/*
 * Sends up to a fixed number of bytes from a RandomAccessFile, starting at the file's current
 * pointer. The bytes go either as raw body data or as one binary part of a multipart form. Both
 * paths share writeFileData, and each call advances the file pointer, so a second write continues
 * where the first stopped.
 */
package com.elverel.tabcmd.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFilePart extends BasePart {
    private RandomAccessFile m_raFile;
    private int m_length;
    private String m_contentType;

    public RandomAccessFilePart(String name, RandomAccessFile raFile, int length, String contentType) {
	super(name);
	this.m_raFile = raFile;
	this.m_length = length;
	this.m_contentType = contentType;
    }

    public RandomAccessFilePart(RandomAccessFile raFile, int length) {
	super("randomAccessData");
	this.m_raFile = raFile;
	this.m_length = length;
	this.m_contentType = null;
    }

    @Override
    public void writeMultiPart(DataOutputStream ds, String end) throws IOException {
	if (this.m_contentType == null) {
	    throw new IllegalArgumentException("Can't write to multipart request. No Content-Type set");
	}
	ds.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", this.m_name, this.m_name, end));
	ds.writeBytes("Content-Transfer-Encoding: binary" + end);
	ds.writeBytes("Content-Type: " + this.m_contentType + end);
	ds.writeBytes(end);
	writeFileData(ds);
	ds.writeBytes(end);
    }

    @Override
    public boolean hasData() {
	return this.m_raFile != null;
    }

    @Override
    public void write(DataOutputStream ds) throws IOException {
	writeFileData(ds);
    }

    private void writeFileData(DataOutputStream ds) throws IOException {
	byte[] buffer = new byte[8192];
	int read = 0;
	int bytesRead = 0;
	// Stops after m_length bytes or at end of file, and each read is capped at the bytes still
	// owed, so 20000 bytes go out as 8192, 8192 and 3616.
	while ((read != -1) && (bytesRead < this.m_length)) {
	    read = this.m_raFile.read(buffer, 0, Math.min(buffer.length, this.m_length - bytesRead));
	    if (read > 0) {
		bytesRead += read;
		ds.write(buffer, 0, read);
	    }
	}
    }
}
