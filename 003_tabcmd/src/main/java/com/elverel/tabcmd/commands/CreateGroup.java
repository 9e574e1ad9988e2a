/*
 * Creates one server group for each name given on the command line, all with the same site role.
 * execute checks that a name was given, reads --role into the m_siteRole field, and swaps it for
 * its newer name when OLD_TO_NEW_SITE_ROLE has an entry for it. It then logs in once and calls
 * createGroup for each name. createGroup reads the field, so execute must set it first.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class CreateGroup extends TabcmdCommand {
  
  /**
   * Holds the resolved role between execute and createGroup; it can stay null when --role is not
   * given, since null is the default passed to getMultiStringOption.
   */
  private String m_siteRole = null;

  @Override
  public String getName() {
    return "creategroup";
  }

  @Override
  public String getUsage() {
    return "tabcmd creategroup <GROUPNAME> [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("creategroup.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(Options options) {
    OptionBuilder.withLongOpt("role");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ROLE");
    OptionBuilder.withDescription(m_i18n.getString("creategroup.options.role", "ROLE", Joiner.on(", ").join(ALLOWED_SITE_ROLES), "Unlicensed"));
    options.addOption(OptionBuilder.create("r"));

    return options;
  }

  @Override
  public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
    if (remainingArgs.isEmpty()) {
      throw new ReportableException(m_i18n.getString("common.errors.requires_group_name", "creategroup"));
    }
    
    m_siteRole = CommandLineUtils.getMultiStringOption(commandLine, 
        "role", ALLOWED_SITE_ROLES, null);
    // A role with no entry in the map is kept unchanged; a mapped role is replaced by its mapped
    // value.
    m_siteRole = (OLD_TO_NEW_SITE_ROLE.get(m_siteRole) == null) 
        ? m_siteRole : OLD_TO_NEW_SITE_ROLE.get(m_siteRole);
    
    session.login();

    HttpRequest lastRequest = null;
    // Only the request for the last group name is returned.
    for (String groupName : remainingArgs) {
      lastRequest = createGroup(session, commandLine, groupName);
    }

    return lastRequest;
  }

  private HttpRequest createGroup(Session session, CommandLine commandLine, String groupName) {
    m_logger.info(m_i18n.getString("creategroup.status", groupName));
    DataParams bodyParams = session.getDefaultBodyParams();
    bodyParams.putStringPart("format", "xml");
    bodyParams.putStringPart("group", groupName);
    bodyParams.putStringPart("site_role", m_siteRole);

    HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.CREATE_GROUP, null, bodyParams);
    request = session.execute(request);
    // Success is logged whenever session.execute returns, without reading the response.
    m_logger.info(m_i18n.getString("common.output.succeeded"));

    return request;
  }
}
