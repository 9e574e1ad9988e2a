/*
 * Command that removes the users listed in CSV files by uploading each file to the user deletion
 * endpoint as a multipart POST. execute requires at least one path, works out the with_transaction
 * value from the options, logs in once, and calls deleteUsers for each file in argument order,
 * returning the last request. getOptions registers the complete option group that execute reads
 * back.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;

public class DeleteUsers extends TabcmdCommand {

    @Override
    public String getName() {
        return "deleteusers";
    }

    @Override
    public String getUsage() {
        return "tabcmd deleteusers <FILENAME.CSV> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("deleteusers.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("deleteusers.description");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("common.errors.requires_csv_file", "deleteusers"));
        }

        // A boxed Boolean is used so the value can be null. It is true by default and null when
        // no-complete is present. Only no-complete is checked, so --complete leaves the value
        // true.
        Boolean allRowsValid = true;
        if (commandLine.hasOption("no-complete")) {
            allRowsValid = null;
        }

        session.login();

        HttpRequest lastRequest = null;
        // One unreadable file aborts the remaining files, and earlier files have already been
        // sent.
        for (String fileArg : remainingArgs) {
            lastRequest = deleteUsers(session, commandLine, allRowsValid, new File(fileArg));
        }

        return lastRequest;
    }
    
    private HttpRequest deleteUsers(Session session, CommandLine commandLine, Boolean allRowsValid, File csvFile) {
        if (!csvFile.canRead()) {
            throw new ReportableException(m_i18n.getString("common.errors.file_not_found", csvFile.getAbsolutePath()));
        }

        String basename = FilenameUtils.getBaseName(csvFile.getAbsolutePath());
        DataParams bodyParams = session.getDefaultBodyParams();
        // reason and do_remove are the same for every upload. Only filename, with_transaction and
        // the file itself differ between calls.
        bodyParams.putStringPart("reason", "delete");
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("do_remove", true);
        bodyParams.putStringPart("filename", csvFile.getName());
        bodyParams.putStringPart("with_transaction", allRowsValid);
        // The part name is the base name without directory or extension, for example users for
        // /data/users.csv.
        bodyParams.putFilePart("uploaded_file", basename, "application/vnd.ms-excel", csvFile);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.DELETE_USERS, null, bodyParams);
        m_logger.info(m_i18n.getString("deleteusers.status", csvFile.getName()));
        request = session.execute(request);

        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        // The group is registered under the name complete, while execute looks for no-complete on
        // the parsed command line.
        options.addOptionGroup(new TabNegatedOptionGroup("complete", m_i18n.getString("common.options.complete", "--complete")));

        return options;
    }
}
