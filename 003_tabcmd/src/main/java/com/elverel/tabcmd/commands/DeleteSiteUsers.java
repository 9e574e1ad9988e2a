/*
 * Command that uploads one or more CSV files to the site-user deletion endpoint as multipart POST
 * requests and logs the server's message for each. execute requires at least one path, logs in
 * once, and hands each file to deleteSiteUsers in argument order. It returns only the last
 * request.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FilenameUtils;

public class DeleteSiteUsers extends TabcmdCommand {
    @Override
    public String getName() {
        return "deletesiteusers";
    }

    @Override
    public String getUsage() {
        return "tabcmd deletesiteusers <FILENAME.CSV> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("deletesiteusers.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("deletesiteusers.description");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("common.errors.requires_csv_file", "deletesiteusers"));
        }

        session.login();

        HttpRequest lastRequest = null;
        for (String fileArg : remainingArgs) {
            // An unreadable file throws out of the loop, so files after it are not sent, while
            // earlier uploads have already been posted.
            lastRequest = deleteSiteUsers(session, commandLine, new File(fileArg));
        }

        return lastRequest;
    }

    private HttpRequest deleteSiteUsers(Session session, CommandLine commandLine, File csvFile) {
        if (!csvFile.canRead()) {
            throw new ReportableException(m_i18n.getString("common.errors.file_not_found", csvFile.getAbsolutePath()));
        }
        // The base name drops the directory and extension: for /tmp/users.csv it is users, while
        // the filename field below carries users.csv.
        String basename = FilenameUtils.getBaseName(csvFile.getAbsolutePath());
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("filename", csvFile.getName());
        bodyParams.putFilePart("uploaded_file", basename, "application/vnd.ms-excel", csvFile);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.DELETE_SITE_USERS, null, bodyParams);
        // The status line is logged before the request runs, so it appears even if execution
        // throws.
        m_logger.info(m_i18n.getString("deletesiteusers.status", csvFile.getName()));
        request = session.execute(request);

        // The response text goes through the error-XML message extractor whatever the outcome, and
        // the extracted message is what gets logged.
        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        return request;
    }
}
