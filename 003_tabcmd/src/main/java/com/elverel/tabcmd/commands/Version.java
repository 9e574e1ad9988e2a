/*
 * Prints the local tool's build string to standard output. needsSession returns false so no server
 * session is required, and execute always returns null.
 */
package com.elverel.tabcmd.commands;

import com.elverel.productversion.ProductVersion;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Version extends TabcmdCommand {
  @Override
  public String getName() {
    return "version";
  }

  @Override
  public String getUsage() {
    return "tabcmd version";
  }

  @Override
  public String getShortDescription() {
    // Unlike the other commands, the short description is derived from the full description.
    return getDescription();
  }

  @Override
  public String getDescription() {
    return m_i18n.getString("version.description");
  }

  @Override
  public boolean needsSession() {
    return false;
  }

  @Override
  public HttpRequest execute(final Session session, final CommandLine commands,
      final List<String> args) {
    // The build string comes from ProductVersion locally; no server call is made.
    System.out.println(String.format("Tableau Server Command Line Utility -- %s",
        ProductVersion.getBuildString()));

    return null;
  }
}
