/*
 * Implements the "syncgroup" command, which POSTs each named group to the server's sync-group
 * endpoint and follows the job each request starts. execute reads every option once into the
 * instance fields, rejects the server-administrator role, logs in, then calls syncGroup once per
 * group name in the order given. syncGroup builds a request body from those shared fields, runs
 * it, passes it to monitorJob and logs the job status unless silent. Only the last group's request
 * is returned. getOptions declares the options that execute reads.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class SyncGroup extends TabcmdCommand {
  private boolean m_silent = false;
  /**
   * Boxed so that --no-complete can set it to null rather than false; the value is sent as the
   * with_transaction part.
   */
  private Boolean m_allRowsValid = true;
  /**
   * Stays null unless --role is given; after execute it holds the current name, never a legacy
   * one.
   */
  private String m_siteRole = null;
  private boolean m_overwriteSiteRole = false;
  /**
   * Raw value of --grant-license-mode, or null when absent; it is not checked against the values
   * listed in the help text.
   */
  private String m_grantLicenseMode = null;

  @Override
  public String getName() {
    return "syncgroup";
  }

  @Override
  public String getUsage() {
    return "tabcmd syncgroup <GROUPNAME> [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("syncgroup.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public HttpRequest execute(final Session session, final CommandLine commands,
      final List<String> args) {
    // At least one group name is required, and the error is raised before login.
    if (args.isEmpty()) {
      throw new ReportableException(m_i18n.getString(
          "common.errors.requires_group_name", "syncgroup"));
    }

    // Reads --role against ALLOWED_SITE_ROLES, with null as the default when the option is absent.
    m_siteRole =
        CommandLineUtils.getMultiStringOption(commands, "role", ALLOWED_SITE_ROLES, null);
    // Legacy names are translated and other names are kept as they are, e.g. "Publisher" becomes
    // "ExplorerCanPublish" while "Viewer" stays "Viewer".
    m_siteRole =
        OLD_TO_NEW_SITE_ROLE.get(m_siteRole) == null ? m_siteRole : OLD_TO_NEW_SITE_ROLE
            .get(m_siteRole);

    // util: if role is server admin, report error.
    if (SERVER_ADMINISTRATOR.equalsIgnoreCase(m_siteRole)) {
      // ServerAdministrator is in ALLOWED_SITE_ROLES, so it passes the parse above and has to be
      // refused here; the comparison ignores case.
      throw new ReportableException(m_i18n.getString("syncgroup.errors.server_admin"));
    }

    if (commands.hasOption("overwritesiterole")) {
      m_overwriteSiteRole = true;
    }

    if (commands.hasOption("silent-progress")) {
      m_silent = true;
    }

    if (commands.hasOption("no-complete")) {
      // The negated form of the "complete" group clears the transaction flag to null instead of
      // setting it to false.
      m_allRowsValid = null;
    }

    m_grantLicenseMode = commands.getOptionValue("grant-license-mode");

    // Login comes after all option checks, so a bad option is reported without contacting the
    // server.
    session.login();
    HttpRequest response = null;

    // Every group uses the same settings, and each iteration overwrites response, so the caller
    // sees only the final group's request.
    for (final String name : args) {
      response = syncGroup(session, commands, name);
    }
    return response;
  }

  /**
   * Builds a fresh default body for each group from the shared fields, POSTs it to SYNC_GROUP,
   * then hands the executed request to monitorJob together with the silent flag. It returns
   * whatever monitorJob gives back.
   */
  private HttpRequest syncGroup(final Session session, final CommandLine commands,
      final String name) {
    final DataParams bodyParams = session.getDefaultBodyParams();
    bodyParams.putStringPart("group", name);
    bodyParams.putStringPart("format", "xml");
    bodyParams.putStringPart("site_role", m_siteRole);
    bodyParams.putStringPart("overwrite_site_role", m_overwriteSiteRole);
    bodyParams.putStringPart("with_transaction", m_allRowsValid);
    bodyParams.putStringPart("grant_license_mode", m_grantLicenseMode);
    HttpRequest request =
        session.createRequest(Session.RequestType.POST, ServerApi.SYNC_GROUP, null, bodyParams);

    m_logger.info(m_i18n.getString("syncgroup.status", name));
    request = session.execute(request);
    request = session.monitorJob(request, m_silent);
    // In silent mode even the final job status is not logged.
    if (!m_silent) {
      m_logger.info(HttpUtils.getJobStatusFromResponse(request));
    }
    return request;
  }

  @Override
  public Options getOptions(final Options options) {
    OptionBuilder.withLongOpt("silent-progress");
    OptionBuilder.withDescription(m_i18n.getString("common.options.silent-progress"));
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("role");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ROLE");
    // Help text lists every allowed role except ServerAdministrator, joined by ", ", e.g.
    // "SiteAdministratorCreator, SiteAdministratorExplorer, …, Unlicensed", and also passes
    // UNLICENSED as a separate argument.
    OptionBuilder.withDescription(m_i18n.getString("syncgroup.options.role", "ROLE", Joiner.on(
        ", ").join(
        ImmutableList.copyOf(Collections2.filter(ALLOWED_SITE_ROLES,
            Predicates.not(Predicates.equalTo(SERVER_ADMINISTRATOR))))), UNLICENSED));
    // Only the role option gets a short name, -r; the other options are long-only.
    options.addOption(OptionBuilder.create("r"));

    OptionBuilder.withLongOpt("overwritesiterole");
    OptionBuilder.withDescription(m_i18n.getString("syncgroup.options.overwritesiterole"));
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("grant-license-mode");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("GRANT_LICENSE_MODE");
    OptionBuilder.withDescription(m_i18n.getString("syncgroup.options.grantlicensemode",
        "on-login, on-sync"));
    options.addOption(OptionBuilder.create());

    // The group is registered as "complete", and execute tests for "no-complete".
    options.addOptionGroup(new TabNegatedOptionGroup("complete", m_i18n.getString("common.options.complete", "--complete")));

    return options;
  }
}
