/*
 * Implements the createsiteusers command, which uploads CSV files of users to the
 * create-site-users endpoint. execute reads options that must come from fixed value lists, turns
 * the ServerAdministrator role into the system-admin flag and rejects --role combined with
 * license, admin or publisher options. It then logs in once and calls createSiteUsers for each
 * file path. createSiteUsers checks that the file is readable, posts it with the option fields,
 * optionally waits on the resulting job and logs its status. The instance fields are shared state
 * that execute fills before any upload.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;

public class CreateSiteUsers extends TabcmdCommand {

    /**
     * Maps the user-facing auth type to the value sent as auth_type. ImmutableMap keeps insertion
     * order, so "TableauId" comes first in keySet and serves as the default in execute.
     */
    private static final Map<String, String> AUTH_TYPE_VALUES =
        ImmutableMap.of(
            "TableauId",    "DEFAULT",
            "SAML",         "SAML");

    private boolean m_silent = false;
    private boolean m_monitor = true;
    private String m_licenseLevel = null;
    private String m_adminType = null;
    private String m_authType;
    private Boolean m_publisher = null;
    /**
     * Sent as with_transaction; it is true by default, and --no-complete sets it to null rather
     * than false.
     */
    private Boolean m_allRowsValid = true;
    private String m_siteRole = null;
    private Boolean m_systemAdmin = null;
    /**
     * Accepted --role values; the same list is joined into the --role help text in getOptions.
     */
    private List<String> m_allowedRoles = Arrays.asList("ServerAdministrator",
        "SiteAdministrator", "Publisher", "Interactor", "ViewerWithPublish", "Viewer",
        "UnlicensedWithPublish", "Unlicensed");

    public String getName() {
        return "createsiteusers";
    }

    @Override
    public String getUsage() {
        return "tabcmd createsiteusers <CSV FILE> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("createsiteusers.short_description");
    }

    @Override
    public String getDescription() {
        // These literal values fill the placeholders of the localized description, after the line
        // separator m_nl.
        return m_i18n.getString("createsiteusers.description", m_nl,
          // Values
          "Interactor", "Viewer", "Unlicensed",
          "site", "none", "yes", "true", "no", "false",
          "createsiteusers", "--nowait", "createusers"
        );
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine,
            List<String> remainingArgs) {
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString(
                "common.errors.requires_csv_file", "createsiteusers"));
        }

        List<String> allowedLicenseLevels = Arrays.asList("interactor", "viewer", "unlicensed");
        // The allowed values and a null default are passed in, so an absent --license leaves
        // m_licenseLevel null and the "level" part null.
        m_licenseLevel = CommandLineUtils.getMultiStringOption(commandLine, "license", allowedLicenseLevels, null);

        List<String> allowedAdmintypes = Arrays.asList("site", "content", "none");
        m_adminType = CommandLineUtils.getMultiStringOption(commandLine, "admin-type", allowedAdmintypes, null);

        m_siteRole = CommandLineUtils.getMultiStringOption(commandLine, "role", m_allowedRoles, null);
        // ServerAdministrator is not sent as a site role but as system_admin=true. Clearing
        // m_siteRole here also means that this role never triggers the option-conflict check
        // below.
        if ("ServerAdministrator".equalsIgnoreCase(m_siteRole)) {
            m_siteRole = null;
            m_systemAdmin = true;
        }

        List<String> allowedAuthTypes = new ArrayList<String>(AUTH_TYPE_VALUES.keySet());
        // When --auth-type is absent, the first allowed key ("TableauId") is the default, which
        // maps to "DEFAULT" in the request.
        m_authType = CommandLineUtils.getMultiStringOption(commandLine, "auth-type", allowedAuthTypes, allowedAuthTypes.get(0));

        if (commandLine.hasOption("nowait")) {
            m_monitor = false;
        }
        if (commandLine.hasOption("silent-progress")) {
            m_silent = true;
        }
        if (commandLine.hasOption("publisher")) {
            m_publisher = true;
        } else if (commandLine.hasOption("no-publisher")) {
            m_publisher = false;
        }
        if (commandLine.hasOption("no-complete")) {
            m_allRowsValid = null;
        }
        // A specific role cannot be mixed with the older license, admin-type or publisher options.
        // For example, "--role Viewer --license viewer" is rejected, while "--role
        // ServerAdministrator --license viewer" passes, because the role was cleared above.
        if ((m_siteRole != null) && ((m_adminType != null)
                || (m_licenseLevel != null)
                || (m_publisher != null))) {
            throw new ReportableException(m_i18n.getString("common.errors.options_conflict"));
        }
        session.login();
        HttpRequest lastRequest = null;
        // Files are processed in order, and an unreadable file throws ReportableException, so no
        // later files are uploaded.
        for (String fileArg : remainingArgs) {
            lastRequest = createSiteUsers(session, commandLine, new File(fileArg));
        }
        return lastRequest;
    }

    private HttpRequest createSiteUsers(Session session, CommandLine commandLine,
            File csvFile) {
        if (!csvFile.canRead()) {
            throw new ReportableException(m_i18n.getString(
                "common.errors.file_not_found", csvFile.getAbsolutePath()));
        }
        // The base name has no extension: "/tmp/users.csv" gives "users" as the file part name,
        // while the "filename" field sends "users.csv".
        String basename = FilenameUtils.getBaseName(csvFile.getAbsolutePath());
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("reason", "import");
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("filename", csvFile.getName());
        bodyParams.putStringPart("level", m_licenseLevel);
        bodyParams.putStringPart("admin", m_adminType);
        bodyParams.putStringPart("publisher", m_publisher);
        bodyParams.putStringPart("site_role", m_siteRole);
        bodyParams.putStringPart("system_admin", m_systemAdmin);
        bodyParams.putStringPart("with_transaction", m_allRowsValid);
        // m_authType is always a key of the map, because execute restricts it to the map's keys.
        bodyParams.putStringPart("auth_type", AUTH_TYPE_VALUES.get(m_authType));
        // The CSV is sent with an Excel content type as the "uploaded_file" part, together with
        // the option fields above.
        bodyParams.putFilePart("uploaded_file", basename, "application/vnd.ms-excel", csvFile);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.CREATE_SITE_USERS, null, bodyParams);
        m_logger.info(m_i18n.getString("createsiteusers.status", csvFile.getName()));
        request = session.execute(request);
        // Unless --nowait was given, the call waits on the server job, with progress output
        // suppressed when --silent-progress is set.
        if (m_monitor) {
            request = session.monitorJob(request, m_silent);
        }
        // Only attempt to print this out if not using the silent-progress option
        if (!m_silent) {
            String statusString = HttpUtils.getJobStatusFromResponse(request);
            m_logger.info(statusString.isEmpty() ?
                          m_i18n.getString("common.output.job_queued_success") : statusString);
        }

        return request;
    }

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
    public Options getOptions(Options options) {
        // OptionBuilder holds static state that each create() consumes, so each option's settings
        // must be set just before its create() call. Here "r" is the short name for --role.
        OptionBuilder.withLongOpt("nowait");
        OptionBuilder.withDescription(m_i18n.getString("common.options.nowait"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("silent-progress");
        OptionBuilder.withDescription(m_i18n.getString("common.options.silent-progress"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("license");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("LEVEL");
        OptionBuilder.withDescription(m_i18n.getString(
            "common.options.license", "LEVEL", "Interactor", "Viewer", "Unlicensed"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("admin-type");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("TYPE");
        OptionBuilder.withDescription(m_i18n.getString("common.options.admin-type", "TYPE",
              "site", "content", "none"));
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("auth-type");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("TYPE");
        OptionBuilder.withDescription(m_i18n.getString("createsiteusers.options.auth-type","TYPE", "TableauID", "SAML"));
        options.addOption(OptionBuilder.create());

        options.addOptionGroup(new TabNegatedOptionGroup(
            "publisher",
            m_i18n.getString("common.options.publisher")));
        OptionBuilder.withLongOpt("role");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ROLE");
        OptionBuilder.withDescription(m_i18n.getString("common.options.role", "ROLE",
                Joiner.on(", ").join(m_allowedRoles), "Unlicensed"));
        options.addOption(OptionBuilder.create("r"));

        // The "complete" group provides the --no-complete form, which execute uses to send
        // with_transaction as null.
        options.addOptionGroup(new TabNegatedOptionGroup(
            "complete",
            m_i18n.getString("common.options.complete", "--complete")));
        return options;
    }
}
