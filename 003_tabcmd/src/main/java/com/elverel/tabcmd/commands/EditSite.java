/*
 * Edits one or more existing sites from the command line by turning parsed options into form
 * fields and POSTing them to the server's edit-site endpoint. getOptions declares the accepted
 * options. execute checks the positional site arguments, normalises every option once into
 * instance fields, then logs in. After that it calls editSite once per site argument. editSite
 * reads those shared fields, so they must be set before the loop runs, and every site in one
 * invocation gets the same settings.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * The fields carry parsed option values from execute to each editSite call, and execute resets
 * them on every invocation.
 */
public class EditSite extends TabcmdCommand {

    /**
     * These are the new name and new URL namespace, not the site being edited, which comes from
     * the positional arguments instead.
     */
    private String m_siteName;
    private String m_siteNamespace;
    private String m_userQuota;
    private String m_contentAdminMode;
    private String m_storageQuota;
    private String m_status;
    private String m_metricsLevel;
    private String m_email;
    private String m_footer;
    /**
     * These flags are tri-state: null means neither the option nor its "no-" form was given, false
     * means "no-" was given, and true means the positive form was given.
     */
    private Boolean m_allowSubscriptions;
    private Boolean m_webAuthoringEnabled;
    private Boolean m_sheetImageEnabled;
    private Boolean m_liveDBConnectionsWhitelistEnabled;

    public String getName() {
        return "editsite";
    }

    @Override
    public String getUsage() {
        return "tabcmd editsite <SITENAME> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("editsite.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("common.errors.requires_site_name", "editsite"));
        }
        m_siteNamespace = commandLine.getOptionValue("site-id");
        m_siteName = commandLine.getOptionValue("site-name");
        // A rename or a namespace change can only apply to one site, so either option alongside
        // two or more site arguments is rejected before any request is made.
        if (remainingArgs.size() > 1) {
            if (m_siteNamespace != null) {
                throw new ReportableException(m_i18n.getString("editsite.errors.invalid_site-id", "--site-id"));
            }
            if (m_siteName != null) {
                throw new ReportableException(m_i18n.getString("editsite.errors.invalid_site-name", "--site-name"));
            }
        }

        m_userQuota = commandLine.getOptionValue("user-quota");
        m_storageQuota = commandLine.getOptionValue("storage-quota");
        // The value is read as megabytes and converted to bytes in long arithmetic: "5" becomes 5
        // × 1048576 = 5242880. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, and an empty string is left as it is.
        if (m_storageQuota != null && !m_storageQuota.isEmpty()) {
             int oneMB = 1048576;
             m_storageQuota = String.valueOf(oneMB * Long.parseLong(m_storageQuota));
        }

        // The positive form is tested first, so if both forms were present "site-mode" would win
        // and give "2". With neither present the value stays null.
        m_contentAdminMode = null;
        if (commandLine.hasOption("site-mode")) {
            m_contentAdminMode = "2";
        } else if (commandLine.hasOption("no-site-mode")) {
            m_contentAdminMode = "1";
        }

        // Process status option.
        final List<String> allowedStatusValues = Lists.newArrayList("active", "suspended");
        // Only "active" or "suspended" are offered as permitted values, and the final argument
        // gives a default of null for when the option is absent.
        m_status = CommandLineUtils.getMultiStringOption(commandLine, "status", allowedStatusValues, null);
        m_metricsLevel = commandLine.getOptionValue("metrics-level");
        m_email = commandLine.getOptionValue("subscription-email");
        m_footer = commandLine.getOptionValue("subscription-footer");

        // For this flag and the three below, the "no-" form is tested first, so it takes
        // precedence if both forms appear.
        m_allowSubscriptions = null;
        if (commandLine.hasOption("no-allow-subscriptions")) {
            m_allowSubscriptions = false;
        } else if (commandLine.hasOption("allow-subscriptions")) {
            m_allowSubscriptions = true;
        }

        m_webAuthoringEnabled = null;
        if (commandLine.hasOption("no-allow-web-authoring")) {
            m_webAuthoringEnabled = false;
        } else if (commandLine.hasOption("allow-web-authoring")) {
            m_webAuthoringEnabled = true;
        }

        m_sheetImageEnabled = null;
        if (commandLine.hasOption("no-allow-mobile-snapshots")) {
            m_sheetImageEnabled = false;
        } else if (commandLine.hasOption("allow-mobile-snapshots")) {
            m_sheetImageEnabled = true;
        }

        m_liveDBConnectionsWhitelistEnabled = null;
        if (commandLine.hasOption("no-allow-livedb-connections-whitelist")) {
            m_liveDBConnectionsWhitelistEnabled = false;
        } else if (commandLine.hasOption("allow-livedb-connections-whitelist")) {
            m_liveDBConnectionsWhitelistEnabled = true;
        }

        // Login happens only after all options are parsed and validated, so bad input is reported
        // without contacting the server.
        session.login();

        // We allow multiple edits at once
        HttpRequest request = null;
        // Each site gets its own request, and only the last response is kept. An exception from
        // one site stops the loop, so any later sites are not edited.
        for (final String existingSiteNamespace : remainingArgs) {
            request = editSite(session, commandLine, existingSiteNamespace);
        }
        return request;
    }

    /**
     * Builds the POST body for one site from the default body parameters plus the shared fields,
     * executes it, and logs success once execute returns.
     */
    private HttpRequest editSite(final Session session, final CommandLine commandLine, final String existingSiteNamespace) {
        m_logger.info(m_i18n.getString("editsite.status", existingSiteNamespace));

        // if a site name is provided, we can't have multiple sites renamed.
        final DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        // Note that we set the site_uid to the site we are being asked to edit.
        bodyParams.putStringPart("site_uid", existingSiteNamespace);
        // When the rename options are absent, these two values are null, like the other optional
        // values passed unconditionally below.
        bodyParams.putStringPart("site_name", m_siteName);
        bodyParams.putStringPart("url_namespace", m_siteNamespace);

        // Quota fields are sent only when the option was given. An empty value still sends the
        // fields, with the has_ flag false, for example "--user-quota ''" gives user_quota "" and
        // has_user_quota false.
        if (m_userQuota != null) {
            bodyParams.putStringPart("user_quota", m_userQuota);
            bodyParams.putStringPart("has_user_quota", !Strings.isNullOrEmpty(m_userQuota));
        }
        bodyParams.putStringPart("content_admin_mode", m_contentAdminMode);
        bodyParams.putStringPart("status", m_status);
        if (m_storageQuota != null) {
            bodyParams.putStringPart("storage_quota", m_storageQuota);
            bodyParams.putStringPart("has_storage_quota", !Strings.isNullOrEmpty(m_storageQuota));
        }
        bodyParams.putStringPart("metrics_level", m_metricsLevel);
        bodyParams.putStringPart("custom_subscription_email", m_email);
        // Unlike the quotas, the email and footer has_ flags are always sent and are false when
        // the option is missing or empty.
        bodyParams.putStringPart("has_custom_email", !Strings.isNullOrEmpty(m_email));
        bodyParams.putStringPart("custom_subscription_footer", m_footer);
        bodyParams.putStringPart("has_custom_footer", !Strings.isNullOrEmpty(m_footer));
        // The Boolean fields are passed as they are, so a null here means the option was not
        // given.
        bodyParams.putStringPart("allow_subscriptions", m_allowSubscriptions);
        bodyParams.putStringPart("authoring_enabled", m_webAuthoringEnabled);
        bodyParams.putStringPart("sheet_image_enabled", m_sheetImageEnabled);
        bodyParams.putStringPart("livedb_connections_whitelist_enabled", m_liveDBConnectionsWhitelistEnabled);
        // The request goes to ServerApi.EDIT_SITE with no extra argument in the third position, so
        // all data travels in the body parameters.
        HttpRequest request = session.createRequest(Session.RequestType.POST,  ServerApi.EDIT_SITE, null, bodyParams);
        request = session.execute(request);

        m_logger.info(m_i18n.getString("common.output.succeeded"));
        return request;
    }

    @Override
    public Options getOptions(final Options options) {

        // OptionBuilder keeps its settings in static state until create() is called, so each group
        // of calls must finish with create() before the next option starts.
        OptionBuilder.withLongOpt("site-name");
        OptionBuilder.withDescription(m_i18n.getString("editsite.options.site-name"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("site-id");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.url"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ID");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("user-quota");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.user-quota"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NUM_USERS");
        options.addOption(OptionBuilder.create());

        // The negated group supplies both "site-mode" and "no-site-mode", which execute tests
        // through hasOption.
        options.addOptionGroup(new TabNegatedOptionGroup("site-mode", m_i18n.getString("createsite.options.site-mode")));

        OptionBuilder.withLongOpt("storage-quota");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.storage-quota"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("STORAGE_QUOTA");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("metrics-level");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.metrics-level"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("METRICS_LEVEL");
        // metrics-level, subscription-email and subscription-footer also get the short forms "m",
        // "e" and "f". The other options have long names only.
        options.addOption(OptionBuilder.create("m"));

        OptionBuilder.withLongOpt("status");
        // The permitted status values are passed into the description text and match the list
        // execute validates against.
        OptionBuilder.withDescription(m_i18n.getString("editsite.options.status", "active", "suspended"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("STATUS");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("subscription-email");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.subscription-email"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("EMAIL");
        options.addOption(OptionBuilder.create("e"));

        OptionBuilder.withLongOpt("subscription-footer");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.subscription-footer"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("FOOTER");
        options.addOption(OptionBuilder.create("f"));

        // Each group provides the positive and "no-" options that execute maps onto the tri-state
        // Boolean fields.
        options.addOptionGroup(new TabNegatedOptionGroup("allow-subscriptions", m_i18n.getString("editsite.options.allow-subscriptions")));
        options.addOptionGroup(new TabNegatedOptionGroup("allow-web-authoring", m_i18n.getString("editsite.options.allow-web-authoring")));
        options.addOptionGroup(new TabNegatedOptionGroup("allow-mobile-snapshots", m_i18n.getString("editsite.options.allow-mobile-snapshots")));
        options.addOptionGroup(new TabNegatedOptionGroup("allow-livedb-connections-whitelist", m_i18n.getString("editsite.options.allow-livedb-connections-whitelist")));

        return options;
    }
}
