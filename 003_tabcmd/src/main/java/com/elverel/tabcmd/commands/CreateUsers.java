/*
 * Uploads one or more CSV files of users to the server's user-import endpoint, sending one
 * multipart POST per file. execute parses the options once into the instance fields: wait or not,
 * quiet or not, site role, system-admin flag and transaction flag. It then logs in and calls
 * createUsers for each path in argument order. Every upload reads those fields, so execute must
 * set them before the first upload. After each POST the job is optionally monitored and its status
 * logged, and only the request for the last file is returned.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.elverel.commandline.commons.CommandLineUtils;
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

/**
 * Implementation of Tabcmd "createusers" command
 */
public class CreateUsers extends TabcmdCommand
{
    /**
     * Set by --silent-progress; it is passed to monitorJob and suppresses the final status line.
     */
    private boolean m_silent = false;
    /**
     * Cleared by --nowait, in which case the upload is only queued and its job is not monitored.
     */
    private boolean m_monitor = true;
    /**
     * Sent as with_transaction; it is Boolean rather than boolean so that --no-complete can set it
     * to null instead of false.
     */
    private Boolean m_allRowsValid = true;
    /**
     * Stays null unless --role is given, and is forced back to null when the role is
     * ServerAdministrator.
     */
    private String m_siteRole = null;
    /**
     * Null unless the resolved role is ServerAdministrator, then true; it is sent as system_admin.
     */
    private Boolean m_systemAdmin = null;


    @Override
    public String getName()
    {
        return "createusers";
    }

    @Override
    public String getUsage()
    {
        return "tabcmd createusers <CSV FILE> [options]";
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("createusers.short_description");
    }

    @Override
    public String getDescription()
    {
        // Indexes five entries of ALLOWED_LICENSE_LEVELS_FULL, so that list must hold at least
        // five elements or get throws IndexOutOfBoundsException.
        return m_i18n.getString("createusers.description",
             m_nl, ALLOWED_LICENSE_LEVELS_FULL.get(0), ALLOWED_LICENSE_LEVELS_FULL.get(1), ALLOWED_LICENSE_LEVELS_FULL.get(2), ALLOWED_LICENSE_LEVELS_FULL.get(3), ALLOWED_LICENSE_LEVELS_FULL.get(4),
             "system", "site", "content", "none",
             "yes", "true", "no", "false",
             "createusers", "--nowait");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine,
                               List<String> remainingArgs)
    {
        // At least one CSV path is required, and this check runs before any login or network
        // traffic.
        if (remainingArgs.isEmpty())
        {
            throw new ReportableException(m_i18n.getString("common.errors.requires_csv_file",
                                                           "createusers"));
        }

        if (commandLine.hasOption("nowait"))
        {
            m_monitor = false;
        }
        if (commandLine.hasOption("silent-progress"))
        {
            m_silent = true;
        }

        // Reads --role against ALLOWED_SITE_ROLES, passing null as the fallback value.
        m_siteRole = CommandLineUtils.getMultiStringOption(commandLine, "role", ALLOWED_SITE_ROLES, null);
        // Replaces a legacy role name with its current name through OLD_TO_NEW_SITE_ROLE; a name
        // with no mapping is kept as given.
        m_siteRole = OLD_TO_NEW_SITE_ROLE.get(m_siteRole) == null? m_siteRole : OLD_TO_NEW_SITE_ROLE.get(m_siteRole);
        // ServerAdministrator is sent as the system admin flag instead of a site role
        if ("ServerAdministrator".equalsIgnoreCase(m_siteRole)) {
            m_siteRole = null;
            m_systemAdmin = true;
        }
        if (commandLine.hasOption("no-complete"))
        {
            m_allRowsValid = null;
        }

        // Logs in once, so every file in the loop below shares this session.
        session.login();

        HttpRequest lastRequest = null;
        // Files are processed in order; an exception on one file stops the rest, while earlier
        // uploads have already been sent.
        for (String fileArg : remainingArgs)
        {
            lastRequest = createUsers(session, commandLine, new File(fileArg));
        }
        return lastRequest;
    }

    private HttpRequest createUsers(Session session,
                                    CommandLine commandLine,
                                    File csvFile)
    {
        // canRead is false both for a missing file and for an unreadable one, and both cases
        // report file_not_found.
        if (!csvFile.canRead())
        {
            throw new ReportableException(m_i18n.getString("common.errors.file_not_found",
                                                           csvFile.getAbsolutePath()));
        }

        // 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in int arithmetic; a file of
        // exactly that size passes and one byte more is rejected.
        final long max_file_size = 100 * 1024 * 1024;

        if (csvFile.length() > max_file_size)
        {
            m_logger.error("createUsers: CsvFile exceeds size limit of " + max_file_size);

            throw new ReportableException(m_i18n.getString("common.errors.csv_sizelimit"));
        }

        // Takes the last path component, e.g. /tmp/users.csv gives users.csv, and uses it as the
        // uploaded part's file name.
        String basename = FilenameUtils.getName(csvFile.getAbsolutePath());

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("reason", "import");
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("filename", csvFile.getName());
        bodyParams.putStringPart("site_role", m_siteRole);
        bodyParams.putStringPart("system_admin", m_systemAdmin);
        bodyParams.putStringPart("with_transaction", m_allRowsValid);
        // The CSV is attached with an Excel content type under the part name uploaded_file.
        bodyParams.putFilePart("uploaded_file", basename, "application/vnd.ms-excel", csvFile);

        HttpRequest request = session.createRequest(Session.RequestType.POST, 
                                                    ServerApi.CREATE_USERS,
                                                    null,
                                                    bodyParams);

        m_logger.info(m_i18n.getString("createusers.status", csvFile.getName()));

        request = session.execute(request);

        if (m_monitor)
        {
            // Replaces the request with the monitored one, so the status below is read from the
            // job's final response.
            request = session.monitorJob(request, m_silent);
        }

        if (!m_silent)
        {
            String statusString = HttpUtils.getJobStatusFromResponse(request);
            // An empty status string is reported as a successfully queued job.
            m_logger.info(statusString.isEmpty() ? m_i18n.getString("common.output.job_queued_success") : statusString);
        }

        return request;
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public Options getOptions(Options options)
    {
        // OptionBuilder is a static builder; each option's properties are set first and then
        // consumed by create(), which resets the builder for the next option.
        OptionBuilder.withLongOpt("nowait");
        OptionBuilder.withDescription(m_i18n.getString("common.options.nowait"));
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("silent-progress");
        OptionBuilder.withDescription(m_i18n.getString("common.options.silent-progress"));
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("role");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ROLE");
        OptionBuilder.withDescription(m_i18n.getString("common.options.role",
                 "ROLE", Joiner.on(", ").join(ALLOWED_SITE_ROLES), "Unlicensed"));
        options.addOption(OptionBuilder.create("r"));
        
        // Adds a negatable option group named complete, which is how --no-complete reaches
        // execute.
        options.addOptionGroup(new TabNegatedOptionGroup(
                "complete", m_i18n.getString("common.options.complete", "--complete")));

        return options;
    }
}
