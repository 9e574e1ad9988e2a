/*
 * Implements the createsite command by turning command-line options into a site-creation POST for
 * each site name given. execute first checks the positional names, then reads options into the
 * instance fields, scaling the storage quota and resolving the paired on/off options. It then logs
 * in once and calls createSite per name. createSite copies the fields into a multipart body, posts
 * it to the create-site endpoint and returns the executed request. The fields are shared state, so
 * execute must fill them before any createSite call. getOptions declares the option names that
 * execute reads.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Strings;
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

public class CreateSite extends TabcmdCommand {

    /**
     * URL namespace for the next site to be created; it holds the --url value or null, and
     * createSite replaces null with the site name.
     */
    private String m_siteNamespace;
    private String m_userQuota;
    private String m_contentAdminMode;
    private String m_storageQuota;
    private String m_metricsLevel;
    private String m_email;
    private String m_footer;
    /**
     * These Boolean fields stay null until an option or a fixed default in execute assigns them,
     * so a flag that was not given reaches the request body as null rather than false.
     */
    private Boolean m_allowSubscriptions;
    private Boolean m_webAuthoringEnabled;
    private Boolean m_sheetImageEnabled;
    private Boolean m_liveDBConnectionsWhitelistEnabled;
    private Boolean m_refreshTokenEnabled;

    public String getName() {
        return "createsite";
    }

    @Override
    public String getUsage() {
        return "tabcmd createsite <SITENAME> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("createsite.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine,
            List<String> remainingArgs) {
        // At least one site name is needed, because every request is driven by the loop over
        // remainingArgs.
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString(
                "common.errors.requires_site_name", "createsite"));
        }

        m_siteNamespace = commandLine.getOptionValue("url");
        m_userQuota = commandLine.getOptionValue("user-quota");
        // A single --url namespace cannot be shared by several sites, so it is only accepted when
        // exactly one site name is given.
        if ((m_siteNamespace != null) && (remainingArgs.size() > 1)) {
          throw new ReportableException(m_i18n.getString("createsite.errors.invalid_url_option"));
        }
        m_storageQuota = commandLine.getOptionValue("storage-quota");
        // The value is scaled by 1024*1024; for example "500" becomes 500 * 1048576 = 524288000.
        // The cast to long keeps large quotas from overflowing int: 4096 * 1048576 is past
        // Integer.MAX_VALUE. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (m_storageQuota != null && !m_storageQuota.isEmpty()) {
            final int oneMB = 1024*1024;
            m_storageQuota = String.valueOf((long) oneMB * Integer.parseInt(m_storageQuota));
        }
        // The field is reset to null for the case where neither form is given. Because site-mode
        // is tested first, "2" wins if both forms appear; otherwise --no-site-mode gives "1".
        m_contentAdminMode = null;
        if (commandLine.hasOption("site-mode")) {
            m_contentAdminMode = "2";
        } else if (commandLine.hasOption("no-site-mode")) {
            m_contentAdminMode = "1";
        }
        m_metricsLevel = commandLine.getOptionValue("metrics-level");
        m_email = commandLine.getOptionValue("subscription-email");
        m_footer = commandLine.getOptionValue("subscription-footer");
        // The negated form is tested first, so it takes precedence when both forms are present;
        // with neither, the field keeps its previous value.
        if (commandLine.hasOption("no-allow-subscriptions")) {
            m_allowSubscriptions = false;
        } else if (commandLine.hasOption("allow-subscriptions")) {
            m_allowSubscriptions = true;
        }
        if (commandLine.hasOption("no-allow-mobile-snapshots")) {
            m_sheetImageEnabled = false;
        } else if (commandLine.hasOption("allow-mobile-snapshots")) {
            m_sheetImageEnabled = true;
        }
        // Web authoring is enabled unless explicitly turned off.
        m_webAuthoringEnabled = true;
        // No option changes these two values; they are sent as fixed settings on every site.
        m_liveDBConnectionsWhitelistEnabled = false;
        m_refreshTokenEnabled = true;
        if (commandLine.hasOption("no-allow-web-authoring")) {
            m_webAuthoringEnabled = false;
        }
        // The login happens once, before the loop, so all sites are created in the same session.
        session.login();
        HttpRequest lastRequest = null;
        for (String siteName : remainingArgs) {
            lastRequest = createSite(session, commandLine, siteName);
            // createSite fills a null namespace with the site name, so without this reset later
            // sites would reuse the first site's namespace. For "createsite A B", A gets namespace
            // A and B gets namespace B.
            m_siteNamespace = null;
        }
        // Only the last site's request is returned; it is never null here, because the empty case
        // was rejected above.
        return lastRequest;
    }

    /**
     * Builds and sends one create-site POST from the current field values, falling back to the
     * site name when no --url namespace is set.
     */
    private HttpRequest createSite(Session session, CommandLine commandLine, String siteName) {
        if (m_siteNamespace == null) {
            m_siteNamespace = siteName;
        }
        m_logger.info(m_i18n.getString("createsite.status", siteName));
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("site_name", siteName);
        bodyParams.putStringPart("url_namespace", m_siteNamespace);
        bodyParams.putStringPart("user_quota", m_userQuota);
        // Each has_* flag is true only when its value is non-null and non-empty; for example, no
        // --user-quota sends user_quota as null with has_user_quota false.
        bodyParams.putStringPart("has_user_quota", !Strings.isNullOrEmpty(m_userQuota));
        bodyParams.putStringPart("content_admin_mode", m_contentAdminMode);
        bodyParams.putStringPart("storage_quota", m_storageQuota);
        bodyParams.putStringPart("has_storage_quota", !Strings.isNullOrEmpty(m_storageQuota));
        bodyParams.putStringPart("metrics_level", m_metricsLevel);
        bodyParams.putStringPart("custom_subscription_email", m_email);
        bodyParams.putStringPart("has_custom_email", !Strings.isNullOrEmpty(m_email));
        bodyParams.putStringPart("custom_subscription_footer", m_footer);
        bodyParams.putStringPart("has_custom_footer", !Strings.isNullOrEmpty(m_footer));
        bodyParams.putStringPart("allow_subscriptions", m_allowSubscriptions);
        bodyParams.putStringPart("authoring_enabled", m_webAuthoringEnabled);
        bodyParams.putStringPart("sheet_image_enabled", m_sheetImageEnabled);
        bodyParams.putStringPart("livedb_connections_whitelist_enabled", m_liveDBConnectionsWhitelistEnabled);
        bodyParams.putStringPart("refresh_token_enabled", m_refreshTokenEnabled);
        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.CREATE_SITE, null, bodyParams);
        // The executed request is returned to execute, which keeps only the last one.
        request = session.execute(request);
        m_logger.info(m_i18n.getString("common.output.succeeded"));
        return request;
    }

    @Override
    @SuppressWarnings("AccessStaticViaInstance")
    public Options getOptions(Options options) {
        // OptionBuilder collects settings in static state that each create() call consumes, so
        // every withLongOpt/withDescription/hasArg sequence must come directly before its
        // create(). Options created without a short name, such as user-quota and storage-quota,
        // are long-only.
        OptionBuilder.withLongOpt("url");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.url"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("URL");
        options.addOption(OptionBuilder.create("r"));
        OptionBuilder.withLongOpt("user-quota");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.user-quota"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NUM_USERS");
        options.addOption(OptionBuilder.create());
        // The group is given only the positive name, yet execute reads both "site-mode" and
        // "no-site-mode"; the same pattern holds for the other negated groups below.
        options.addOptionGroup(new TabNegatedOptionGroup("site-mode",
                m_i18n.getString("createsite.options.site-mode")));
        OptionBuilder.withLongOpt("storage-quota");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.storage-quota"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("STORAGE_QUOTA");
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("metrics-level");
        OptionBuilder.withDescription(m_i18n.getString("createsite.options.metrics-level"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("METRICS_LEVEL");
        options.addOption(OptionBuilder.create("m"));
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
        options.addOptionGroup(new TabNegatedOptionGroup("allow-subscriptions",
                m_i18n.getString("createsite.options.allow-subscriptions")));
        options.addOptionGroup(new TabNegatedOptionGroup("allow-web-authoring",
                m_i18n.getString("createsite.options.allow-web-authoring")));
        options.addOptionGroup(new TabNegatedOptionGroup("allow-mobile-snapshots",
                m_i18n.getString("createsite.options.allow-mobile-snapshots")));

        return options;
    }
}
