/*
 * Creates one project from --name, with an optional description and parent project path. execute
 * logs in first, then builds a POST body with format js, the project name and the description. It
 * adds parent_project_path only when --parent-project-path was given. The combined name built here
 * is used only for the status message.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class CreateProject extends TabcmdCommand {

  @Override
  public String getName() {
    return "createproject";
  }

  @Override
  public String getUsage() {
    return "tabcmd createproject -n <NAME> [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("createproject.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(Options options) {
    
    // isRequired makes Commons CLI reject the command without -n, so execute reads the name
    // without checking for it.
    OptionBuilder.withLongOpt("name");
    OptionBuilder.isRequired();
    OptionBuilder.withDescription(m_i18n.getString("createproject.options.name"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("NAME");
    options.addOption(OptionBuilder.create("n"));

    OptionBuilder.withLongOpt("description");
    OptionBuilder.withDescription(m_i18n.getString("createproject.options.description"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("DESCRIPTION");
    options.addOption(OptionBuilder.create("d"));

    OptionBuilder.withLongOpt("parent-project-path");
    OptionBuilder.withDescription(m_i18n.getString("createproject.options.parent-project-path"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("PATH");
    options.addOption(OptionBuilder.create());

    return options;
  }

  @Override
  public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
    session.login();

    String projectName = commandLine.getOptionValue("name");
    // description is null when -d is omitted, and it is passed to putStringPart as it is.
    String description = commandLine.getOptionValue("description");
    String parentProjectPath = null;
    String fullProjectName = projectName;
    // For --parent-project-path Sales and --name Q1, fullProjectName becomes Sales\Q1; the server
    // still receives the name and the parent path as separate parts.
    if (commandLine.hasOption("parent-project-path")) {
      parentProjectPath = commandLine.getOptionValue("parent-project-path");
      fullProjectName = parentProjectPath + "\\" + fullProjectName;
    }

    m_logger.info(m_i18n.getString("createproject.status", fullProjectName));
    DataParams bodyParams = session.getDefaultBodyParams();
    bodyParams.putStringPart("format", "js");
    bodyParams.putStringPart("project", projectName);
    bodyParams.putStringPart("description", description);
    if (parentProjectPath != null) {
      bodyParams.putStringPart("parent_project_path", parentProjectPath);
    }

    HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.CREATE_PROJECT, null, bodyParams);
    request = session.execute(request);
    // Success is logged once session.execute returns; the js response is not read here.
    m_logger.info(m_i18n.getString("common.output.succeeded"));

    return request;
  }
}
