/*
 * Uploads a local file to the server in sequential chunks under one server-side upload id and
 * returns that id. upload first calls createUpload to get the id, then loops: each chunk is read
 * from one shared RandomAccessFile, checksummed with MD5 and posted with its offset, and the
 * server's reply gives the next offset. Chunk size starts at 1 MiB and is doubled or halved after
 * each chunk according to its response time. A failing chunk is retried before its error is passed
 * on, and progress is logged from the second chunk onward.
 */
package com.elverel.tabcmd;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.RandomAccessFilePart;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;

public class FileUploader {
    private final Log m_logger = LogFactory.getLog(getClass());

    /**
     * Chunk sizes in bytes: start at 1 MiB and stay between 512 KiB and 64 MiB, which keeps every
     * chunk length within int range for the cast in uploadChunk.
     */
    private static final long INITIAL_UPLOAD_SIZE = 1024 * 1024;
    private static final long MAX_CHUNK_SIZE = 64 * 1024 * 1024;
    private static final long MIN_CHUNK_SIZE = 512 * 1024;
    /**
     * Retries per chunk after its first failure, so one chunk is tried at most four times; the
     * count resets after each success.
     */
    static final int MAX_RETRY_COUNT = 3;

    private Session m_session;
    private File m_file;

    public FileUploader(Session session, File file) {
        m_session = session;
        m_file = file;
    }

    /**
     * Returns the upload id once the server has reported every byte. An empty file skips the loop,
     * so only the upload is created and nothing is logged.
     */
    public String upload() {
        long offset = 0;
        long endOffset = m_file.length();
        long chunkSize = INITIAL_UPLOAD_SIZE;
        boolean multiChunkUpload = false;
        boolean statusPrinted = false;

        // createUpload is called outside the try, so its TableauRuntimeException passes through
        // unwrapped.
        String uploadId = createUpload();

        try (RandomAccessFile raFile = new RandomAccessFile(m_file, "r")) {
            int retries = 0;
            while (offset < endOffset) {
                // Sends a full chunk or whatever remains: for a 2.5 MiB file at offset 2 MiB with
                // chunkSize 2 MiB, contentLength is 0.5 MiB.
                long contentLength = endOffset <= offset + chunkSize ? endOffset - offset : chunkSize;
                long startTime = new Date().getTime();
                long nextOffset;

                try {
                    nextOffset = uploadChunk(uploadId, raFile, offset, contentLength);
                    retries = 0; // reset retry count.
                } catch (RuntimeException | IOException exc) {
                    // if the chunk uploads did not succeed and retries < MAX_RETRY count attempts another upload
                    if (retries < MAX_RETRY_COUNT) {
                        retries++;
                        m_logger.debug("Error uploading chunk, retry attempt " + retries, exc);
                        // continue retries the same offset and chunk size, because both change
                        // only after a success; a failure is rethrown once the count is used up.
                        continue;
                    }
                    // once the max retry count is reached, the original exception is thrown.
                    throw exc;
                }

                long stopTime = new Date().getTime();
                long responseInterval = stopTime - startTime;

                // Nothing is logged for the first chunk, and the percentage uses offset before it
                // advances: at offset 1 MiB of a 10 MiB file the line reads 10.00.
                if (multiChunkUpload) {
                  statusPrinted = true;
                  m_logger.info(TabcmdLocalizedString.getString("fileuploader.progress",
                      String.format("%.2f", 100D * offset / endOffset)));
                }
                // Takes the server's reported total rather than offset plus contentLength, so the
                // server decides where the next chunk starts.
                offset = nextOffset;

                // adjust chunk size based on current response times.
                chunkSize = getNextChunkSize(chunkSize, responseInterval);
                multiChunkUpload = true;
            }
        } catch (IOException | NoSuchAlgorithmException exc) {
            // Wraps IOException, including one rethrown after the last retry, and a missing MD5
            // algorithm; a RuntimeException from a chunk is not caught here and leaves upload as
            // it is.
            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(0xE9B96DD3),
                                              TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }

        // The closing 100 line appears only if a progress line was already logged, that is, after
        // at least two chunks.
        if (statusPrinted) {
          m_logger.info(TabcmdLocalizedString.getString("fileuploader.progress", "100"));
        }

        return uploadId;
    }

    /**
     * Keeps response times between 5 and 30 seconds: under 5 s the size doubles (1 MiB to 2 MiB,
     * at most 64 MiB), over 30 s it halves (at least 512 KiB), and otherwise it stays the same.
     */
    private long getNextChunkSize(long chunkSize, long responseInterval) {
        // if the response interval was too short, try doubling the chunk size (up to a limit)
        if (responseInterval < 5000) {
            return Math.min(chunkSize * 2, MAX_CHUNK_SIZE);
        } else if (responseInterval > 30000) {
            // if the response interval was too long, try halving the chunk size (down to a limit)
            return Math.max(chunkSize / 2, MIN_CHUNK_SIZE);
        }
        return chunkSize;
    }

    /**
     * Returns the offset the server reports after the append and throws if the reply has no total
     * attribute.
     */
    private long uploadChunk(String uploadId, RandomAccessFile raFile, long offset, long contentLength) throws NoSuchAlgorithmException, IOException {
        raFile.seek(offset);
        String md5 = computeMD5(raFile, contentLength);
        // Hashing moves the file pointer, so seeking back to offset makes the body part send the
        // same bytes that were hashed.
        raFile.seek(offset);

        StringParams urlParams = new StringParams();
        urlParams.putStringPart("format", "xml");
        urlParams.putStringPart("offset", String.valueOf(offset));
        urlParams.putStringPart("md5", md5);
        DataParams bodyParams = new DataParams();

        // The int cast keeps the value because a chunk never exceeds MAX_CHUNK_SIZE, which is 64
        // MiB.
        RandomAccessFilePart bodyPart = new RandomAccessFilePart(raFile, (int)contentLength);
        bodyParams.put(bodyPart.getName(), bodyPart);

        // The upload id goes along with FILE_UPLOAD_APPEND, whose default path has a %s slot;
        // offset and md5 travel in the URL and the raw bytes in the body.
        HttpRequest request = m_session.createRequest(Session.RequestType.POST, ServerApi.FILE_UPLOAD_APPEND, urlParams, bodyParams, uploadId);
        request.setRequestProperty("Content-Type", "application/octet-stream");
        request.setFixedLengthStreamingMode(contentLength);
        request = m_session.execute(request, false);

        Document doc = request.getXMLResponse();
        Attribute totalAttr = doc.getRootElement().attribute("total");
        if (totalAttr != null) {
            return Long.parseLong(totalAttr.getText());
        }

        throw new TableauRuntimeException("Couldn't parse response: " + doc.asXML(), new ServerStatusInfo(new TableauErrorCode(0x2307DA13),
                                          TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
    }

    /**
     * Reads up to length bytes from the current position in 8 KiB pieces and hashes only what was
     * read; it stops early at end of file, so a short file gives the digest of the bytes present.
     */
    private String computeMD5(RandomAccessFile raFile, long length) throws NoSuchAlgorithmException, IOException {
        // copy the next chunk of data into a buffer and compute the checksum
        byte[] buffer = new byte[8192];
        MessageDigest hash = MessageDigest.getInstance("MD5");

        int read = 0;
        int bytesRead = 0;
        while (read != -1 && bytesRead < length) {
            read = raFile.read(buffer, 0, Math.min(buffer.length, (int)length - bytesRead));

            if (read > 0) {
                bytesRead += read;
                hash.update(buffer, 0, read);
            }
        }

        return Hex.encodeHexString(hash.digest());
    }

    /**
     * Asks the server for a new upload and returns the guid attribute of the XML reply's root
     * element, throwing if it is absent.
     */
    private String createUpload() {
        StringParams urlParams = new StringParams();
        urlParams.putStringPart("format", "xml");

        HttpRequest request = m_session.createRequest(Session.RequestType.POST, ServerApi.FILE_UPLOAD_CREATE, urlParams, null);
        request = m_session.execute(request);

        Document doc = request.getXMLResponse();
        Attribute guidAttr = doc.getRootElement().attribute("guid");
        if (guidAttr != null) {
            String uploadId = guidAttr.getText();
            m_logger.debug("Created upload: " + uploadId);
            return uploadId;
        }

        throw new TableauRuntimeException("Can't find guid attribute in XML response",
                                          new ServerStatusInfo(new TableauErrorCode(0x8F5AF8D4),
                                          TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
    }
}
