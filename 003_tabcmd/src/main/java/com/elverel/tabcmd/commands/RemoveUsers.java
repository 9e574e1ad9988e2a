/*
 * Removes the users listed in a file from each group named on the command line. execute first
 * checks for at least one group token and a readable, non-empty --users file, then logs in once.
 * It calls removeUsers for each group; each call uploads the same file as a multipart POST and
 * logs the server's message. Only the last group's request is returned.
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
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;

public class RemoveUsers extends TabcmdCommand {
    @Override
    public String getName() {
        return "removeusers";
    }

    @Override
    public String getUsage() {
        return "tabcmd removeusers <GROUPNAME> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("removeusers.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine cmdline, List<String> tokens) {
        if (tokens.isEmpty()) {
            throw new ReportableException(
                    m_i18n.getString("common.errors.requires_group_name", "removeusers"));
        }

        // getOptions registers --users as required; a relative path is resolved against the
        // process working directory.
        File usersFile = new File(cmdline.getOptionValue("users"));
        if (!usersFile.canRead()) {
            throw new ReportableException(m_i18n.getString("common.errors.file_not_found", usersFile.getAbsolutePath()));
        }

        // An empty file is rejected before login, so no request is sent at all.
        if (usersFile.length() == 0) {
            throw new ReportableException(m_i18n.getString("common.errors.empty_file", usersFile.getAbsolutePath()));
        }

        // This value is sent as with_transaction; only --no-complete turns it off.
        Boolean complete = true;
        if (cmdline.hasOption("no-complete")) {
            complete = false;
        }

        session.login();
        HttpRequest request = null;
        // Validation and login happen once, then each group gets its own POST in token order;
        // request is overwritten each time, so the caller sees only the last one.
        for (String group : tokens) {
            request = removeUsers(session, cmdline, usersFile, complete, group);
        }
        return request;
    }

    private HttpRequest removeUsers(
            Session session, CommandLine cmdline, File usersFile, Boolean complete, String group) {

        // Only the base name is sent as the upload file name, for example "/tmp/users.csv" becomes
        // "users", while the status log uses "users.csv".
        String filename = FilenameUtils.getBaseName(usersFile.getAbsolutePath());

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("group", group);
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("do_remove", true);
        bodyParams.putStringPart("with_transaction", complete);
        bodyParams.putFilePart("uploaded_file", filename, "application/vnd.ms-excel", usersFile);
        HttpRequest request =
                session.createRequest(Session.RequestType.POST, ServerApi.REMOVE_USERS, null, bodyParams);

        m_logger.info(m_i18n.getString("removeusers.status", usersFile.getName(), group));
        request = session.execute(request);
        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        OptionBuilder.withLongOpt("users");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(m_i18n.getString("removeusers.options.users"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("FILENAME.CSV");
        options.addOption(OptionBuilder.create());

        options.addOptionGroup(new TabNegatedOptionGroup("complete", m_i18n.getString("common.options.complete", "--complete")));

        return options;
    }
}
