/*
 * Starts or cancels a thumbnail upgrade job on the server. With --stop it sends stopJob=true at
 * once. Otherwise it prompts on the console and sends stopJob=false only if the user types "1";
 * "0" or any other answer is just logged. Login happens inside sendRequest, so declining the
 * prompt never contacts the server, and execute always returns null.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.util.List;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class UpgradeThumbnails extends TabcmdCommand {

  @Override
  public HttpRequest execute(final Session session, final CommandLine commands,
      final List<String> args) {
    if (commands.hasOption("stop")) {
      m_logger.info(m_i18n.getString("upgradethumbnails.status.cancelling"));
      sendRequest(session, "true");
    } else {
      final Scanner scn = new Scanner(System.in);
      System.out.println(m_i18n.getString("upgradethumbnails.short_description"));
      System.out.println(m_i18n.getString("upgradethumbnails.continue_promt"));
      // Scanner.next blocks for the next whitespace-separated token, so "1 extra" counts as "1".
      final String response = scn.next();
      // For these digit strings equalsIgnoreCase behaves exactly like equals.
      if (response.equalsIgnoreCase("1")) {
        m_logger.info(m_i18n.getString("upgradethumbnails.status.running"));
        sendRequest(session, "false");
      } else if (response.equalsIgnoreCase("0")) {
        m_logger.info(m_i18n.getString("upgradethumbnails.status.not_running"));
      } else {
        m_logger.info(m_i18n.getString("upgradethumbnails.invalid_response"));
      }
    }
    return null;
  }

  @Override
  public String getName() {
    return "upgradethumbnails";
  }

  @Override
  public String getUsage() {
    return "tabcmd upgradethumbnails [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("upgradethumbnails.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(final Options o) {
    OptionBuilder.withLongOpt("stop");
    OptionBuilder.withDescription(m_i18n.getString("upgradethumbnails.options.stop"));
    o.addOption(OptionBuilder.create());

    return o;
  }

  /**
   * arg becomes the stopJob URL parameter: "true" cancels and "false" starts. The message taken
   * from the response by getMessageFromErrorXml is logged whether the call succeeded or failed.
   */
  private void sendRequest(final Session session, final String arg) {
    session.login();

    final StringParams urlParams = session.getDefaultUrlParams();
    urlParams.putStringPart("format", "xml");
    urlParams.putStringPart("stopJob", arg);
    final HttpRequest request =
        session.createRequest(Session.RequestType.POST, ServerApi.UPGRADE_THUMBNAILS, urlParams,
            null);
    final HttpRequest response = session.execute(request);
    m_logger.info(HttpUtils.getMessageFromErrorXml(response.getResponseString()));
  }
}
