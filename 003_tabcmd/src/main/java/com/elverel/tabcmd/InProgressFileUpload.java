package com.elverel.tabcmd;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Class that tracks an in progress file upload, so that users can resume it if necessary */
public class InProgressFileUpload {

    private static final Log LOGGER = LogFactory.getLog(InProgressFileUpload.class);

    private File m_inprogressFile;

    public InProgressFileUpload(String dir, File uploadFile) {
        // Get crc32 hash of the file name and file size
        CRC32 hash = new CRC32();
        hash.update(StringUtils.getBytesUtf8(uploadFile.getAbsolutePath()));
        hash.update(StringUtils.getBytesUtf8(String.valueOf(uploadFile.length())));
        String crc32 = String.valueOf(hash.getValue());
        // The marker name comes only from the absolute path and the size, so re-running the same
        // upload finds the same marker, while a changed size gives a new one.
        m_inprogressFile = new File(dir + "/" + crc32 + "_upload_progress.txt");
    }

    public boolean delete() {
        return m_inprogressFile.delete();
    }

    public String getUploadId() {
        try {
            return FileUtils.readFileToString(m_inprogressFile);
        } catch (IOException e) {
            // Null means no upload id is recorded, including when no marker exists yet.
            return null;
        }
    }

    public void updateUploadId(String uploadId) {
        try {
            FileUtils.writeStringToFile(m_inprogressFile, uploadId);
        } catch (IOException exc) {
            // Ignore if we couldn't create a progress marker...
            LOGGER.debug("Couldn't update progress file: " + m_inprogressFile.getAbsolutePath(), exc);
        }
    }

    // Remove the old in progress uploads after two days
    public static void cleanInProgressUploadDir(String dirName) {
        // 2*24*60*60*1000 = 172,800,000 ms, which fits in an int before it widens to long.
        long twoDaysAgo = new Date().getTime() - (2*24*60*60*1000);
        for (File file : new File(dirName).listFiles() ) {
            // Only markers older than two days are removed; a failed delete is logged and the loop
            // goes on.
            if ( file.getName().endsWith("_upload_progress.txt") &&
                    FileUtils.isFileOlder(file, twoDaysAgo) &&
                    !file.delete() ) {
                LOGGER.debug("Couldn't delete old in progress file: " + file.getAbsolutePath());
            }
        }
    }
}
