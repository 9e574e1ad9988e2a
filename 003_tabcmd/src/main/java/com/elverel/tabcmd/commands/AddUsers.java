/*
 * Adds the users listed in a CSV file to one or more groups on the server, with one upload per
 * group. getOptions declares the required --users file option and the complete/no-complete group.
 * execute checks the group names and the file before logging in, then calls addUsers once per
 * group name with the same file and transaction flag. Each addUsers call builds a multipart POST
 * with the file attached and logs the message the server sends back.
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

public class AddUsers extends TabcmdCommand {

  @Override
  public String getName() {
    return "addusers";
  }

  @Override
  public String getUsage() {
    return "tabcmd addusers <GROUPNAME> [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("addusers.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(Options options) {
    
    // OptionBuilder keeps its settings in static state until create() is called, so these calls
    // must stay together and end in create(); isRequired makes Commons CLI reject a command line
    // without --users.
    OptionBuilder.withLongOpt("users");
    OptionBuilder.isRequired();
    OptionBuilder.withDescription(m_i18n.getString("addusers.options.users"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("FILENAME.CSV");
    options.addOption(OptionBuilder.create());
 
    options.addOptionGroup(new TabNegatedOptionGroup("complete", m_i18n.getString("common.options.complete", "--complete")));

    return options;
  }

  @Override
  public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
    // All checks run before session.login(), so a missing group name or an unreadable, missing or
    // empty file fails without contacting the server.
    if (remainingArgs.isEmpty()) {
      throw new ReportableException(m_i18n.getString("common.errors.requires_group_name", "addusers"));
    }
    File csvFile = new File(commandLine.getOptionValue("users"));
    if (!csvFile.canRead()) {
      throw new ReportableException(m_i18n.getString("common.errors.file_not_found", csvFile.getAbsolutePath()));
    }
    if (csvFile.length() == 0) {
      throw new ReportableException(m_i18n.getString("common.errors.empty_file", csvFile.getAbsolutePath()));
    }
    // with_transaction is sent as true unless --no-complete is present, in which case it is false.
    Boolean allRowsValid = true;
    if (commandLine.hasOption("no-complete")) {
      allRowsValid = false;
    }

    session.login();

    HttpRequest lastRequest = null;
    // Each group name gets its own upload of the same file; only the last request is returned, so
    // earlier responses appear only in the log.
    for (String groupName : remainingArgs) {
      lastRequest = addUsers(session, commandLine, csvFile, allRowsValid, groupName);
    }

    return lastRequest;
  }

  private HttpRequest addUsers(Session session, CommandLine commandLine, File csvFile, Boolean allRowsValid, String groupName) {
    // For /data/new_users.csv the base name is new_users, which becomes the name of the uploaded
    // file part.
    String basename = FilenameUtils.getBaseName(csvFile.getAbsolutePath());
    DataParams params = session.getDefaultBodyParams();
    params.putStringPart("group", groupName);
    params.putStringPart("format", "xml");
    params.putStringPart("with_transaction", allRowsValid);
    params.putFilePart("uploaded_file", basename, "application/vnd.ms-excel", csvFile);

    HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.ADD_USER, null, params);
    m_logger.info(m_i18n.getString("addusers.status", csvFile.getName(), groupName));
    request = session.execute(request);
    m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));

    return request;
  }
}
