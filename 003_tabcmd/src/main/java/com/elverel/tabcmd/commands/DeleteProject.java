/*
 * Deletes each project named as a positional argument. execute requires at least one name, logs in
 * once, and reads the optional parent project path a single time. It then calls deleteProject per
 * name in order, each sending one POST, and returns the last request. Because the parent path is
 * shared, every project in one invocation is looked up under the same parent.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Delete a project
 */
public class DeleteProject extends TabcmdCommand
{
    @Override
    public String getName()
    {
        return "deleteproject";
    }

    @Override
    public String getUsage()
    {
        return "tabcmd deleteproject <PROJECTNAME> [options]";
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("deleteproject.short_description");
    }

    @Override
    public String getDescription()
    {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine,
                               List<String> remainingArgs)
    {
        // Fails before login when no project name is given.
        if (remainingArgs.isEmpty())
        {
            throw new ReportableException(m_i18n.getString("deleteproject.errors.requires_project_name",
                                                           "deleteproject"));
        }

        session.login();

        HttpRequest lastRequest = null;
        // Read once outside the loop, so the same parent path applies to every project deleted in
        // this run.
        String parentProjectPath = null;
        if (commandLine.hasOption("parent-project-path")) {
            parentProjectPath = commandLine.getOptionValue("parent-project-path");
        }
        // An exception on one project stops the deletion of the remaining ones.
        for (String projectName : remainingArgs)
        {
            lastRequest = deleteProject(session, commandLine, projectName, parentProjectPath);
        }

        return lastRequest;
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public Options getOptions(Options options)
    {
        OptionBuilder.withLongOpt("parent-project-path");
        OptionBuilder.withDescription(m_i18n.getString("deleteproject.options.parent-project-path"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());
        return options;
    }

    private HttpRequest deleteProject(Session session,
                                      CommandLine commandLine,
                                      String projectName,
                                      String parentProjectPath)
    {
        m_logger.info(m_i18n.getString("deleteproject.status", projectName));

        DataParams bodyParams = session.getDefaultBodyParams();
        // Requests the js format, whereas the other commands here send xml.
        bodyParams.putStringPart("format", "js");
        bodyParams.putStringPart("project", projectName);
        // parent_project_path is added only when the option was given, otherwise the project is
        // looked up without it.
        if (parentProjectPath != null) {
            bodyParams.putStringPart("parent_project_path", parentProjectPath);
        }

        HttpRequest request = session.createRequest(Session.RequestType.POST,
                                                    ServerApi.DELETE_PROJECT,
                                                    null,
                                                    bodyParams);

        request = session.execute(request);

        m_logger.info(m_i18n.getString("common.output.succeeded"));

        return request;
    }
}
