/*
 * Deletes a single workbook or data source by name within a project. The target is taken from
 * --workbook, else the first positional argument, or from --datasource, and exactly one of the two
 * kinds must result. The project defaults to "Default", and an optional parent project path
 * narrows the lookup. All validation happens before login, and the choice of kind picks both the
 * log text and the delete endpoint for one POST.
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

public class Delete extends TabcmdCommand
{
    @Override
    public String getName()
    {
        return "delete";
    }

    @Override
    public String getUsage()
    {
        return "tabcmd delete <WORKBOOK | DATASOURCE> [options]";
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("delete.short_description");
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
        String workbookName = commandLine.getOptionValue("workbook");
        String datasourceName = commandLine.getOptionValue("datasource");
        String projectName = commandLine.getOptionValue("project");
        String parentProjectPath = null;
        if (commandLine.hasOption("parent-project-path")) {
            parentProjectPath = commandLine.getOptionValue("parent-project-path");
        }

        // A positional argument counts as the workbook name only when --workbook is absent;
        // arguments after the first are ignored. For example, "delete Sales --datasource X" sets
        // both names and fails the exclusivity check.
        if ((workbookName == null) && !remainingArgs.isEmpty())
        {
            workbookName = remainingArgs.get(0);
        }
        // Neither a workbook nor a data source was named.
        if ((workbookName == null) && (datasourceName == null))
        {
            throw new ReportableException(m_i18n.getString("delete.errors.requires_workbook_datasource",
                                                           "delete"));
        }
        // Both a workbook and a data source were named; only one object is deleted per call.
        if ((workbookName != null) && (datasourceName != null))
        {
            throw new ReportableException(m_i18n.getString("delete.errors.mutually_exclusive"));
        }

        String objectType;
        String objectName;
        ServerApi serverApi;

        // The workbook branch wins whenever a workbook name exists, and the else branch is reached
        // only with a data source name.
        if (workbookName != null)
        {
            objectType = "workbook";
            objectName = workbookName;
            serverApi = ServerApi.DELETE_WORKBOOK;
        }
        else
        {
            objectType = "datasource";
            objectName = datasourceName;
            serverApi = ServerApi.DELETE_DATASOURCE;
        }

        // A missing --project falls back to the project named Default.
        if (projectName == null)
        {
            projectName = "Default";
        }

        // Login happens only after argument checks pass, so bad input never contacts the server.
        session.login();

        m_logger.info(m_i18n.getString("delete.status", objectType, objectName));

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("name", objectName);
        bodyParams.putStringPart("project", projectName);
        // parent_project_path is sent only when the option was given.
        if (parentProjectPath != null) {
            bodyParams.putStringPart("parent_project_path", parentProjectPath);
        }
        HttpRequest request = session.createRequest(Session.RequestType.POST, serverApi, null, bodyParams);

        request = session.execute(request);

        m_logger.info(m_i18n.getString("common.output.succeeded"));

        return request;
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public Options getOptions(Options options)
    {
        OptionBuilder.withLongOpt("project");
        OptionBuilder.withDescription(m_i18n.getString("delete.options.project", "Default"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PROJECT");
        // --project also answers to the short form -r.
        options.addOption(OptionBuilder.create("r"));
        
        OptionBuilder.withLongOpt("parent-project-path");
        // The description text is borrowed from the publish command's resource key.
        OptionBuilder.withDescription(m_i18n.getString("publish.options.parent-project-path"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("workbook");
        OptionBuilder.withDescription(m_i18n.getString("delete.options.workbook"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("WORKBOOK");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription(m_i18n.getString("delete.options.datasource"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("DATASOURCE");
        options.addOption(OptionBuilder.create());

        return options;
    }
}
