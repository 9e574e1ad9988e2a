/*
 * Removes extracts either from a workbook, chosen by name or URL, or from a data source. execute
 * logs in, resolves the project name and parent path through ProjectUtils, and then one of two
 * prepare methods fills the request body and returns the endpoint to post to. A single POST
 * follows. A workbook request must also carry either --include-all or a list of embedded data
 * sources. The option groups set up in getOptions let at most one target option and at most one of
 * those two selectors through.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ProjectUtils;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;
import com.elverel.utils.StringUtils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class DeleteExtracts extends TabcmdCommand
{
    private static final String S_COMMAND_NAME = "deleteextracts";

    @Override
    public String getName()
    {
        return S_COMMAND_NAME;
    }

    @Override
    public String getUsage()
    {
        return String.format("tabcmd %s [options]", S_COMMAND_NAME);
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("deleteextracts.short_description");
    }

    @Override
    public String getDescription()
    {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs)
    {
        // Logs in before the project is resolved, since getProjectName is handed the session.
        session.login();

        String projectName = ProjectUtils.getProjectName(session, commandLine);
        String parentProjectPath = ProjectUtils.getParentProjectPath(commandLine);

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");

        ServerApi serverApi;

        // A URL or workbook name takes precedence over --datasource; the else branch throws when
        // no target option is present.
        if (commandLine.hasOption("url") || (commandLine.hasOption("workbook")))
        {
            serverApi = prepareDeleteExtractForWorkbook(bodyParams, commandLine, projectName, parentProjectPath);
        }
        else if (commandLine.hasOption("datasource"))
        {
            serverApi = prepareDeleteExtractForDatasource(bodyParams, commandLine, projectName, parentProjectPath);
        }
        else
        {
            throw new ReportableException(m_i18n.getString("deleteextracts.errors.required_argument"));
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
        // Required and exclusive at parse time, so the parser itself rejects a command with none
        // or several of workbook, url and datasource.
        OptionGroup pGroup = new OptionGroup();
        pGroup.setRequired(true);

        OptionBuilder.withLongOpt("workbook");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.workbook"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("WORKBOOK_NAME");
        pGroup.addOption(OptionBuilder.create('w'));

        OptionBuilder.withLongOpt("url");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.url"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("WORKBOOK_URL");
        pGroup.addOption(OptionBuilder.create('U'));

        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.datasource"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("DATASOURCE_NAME");
        pGroup.addOption(OptionBuilder.create('d'));

        options.addOptionGroup(pGroup);

        OptionBuilder.withLongOpt("project");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.project",
                                                       "--workbook", "--datasource", "Default"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PROJECT_NAME");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("parent-project-path");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.parent-project-path"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());

        // Makes --include-all and --embedded-datasources mutually exclusive; the group is optional
        // at parse time, but the workbook path enforces one of them.
        OptionGroup dssGroup = new OptionGroup();
        dssGroup.setRequired(false);

        OptionBuilder.withLongOpt("include-all");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.include-all"));
        OptionBuilder.hasArg(false);
        dssGroup.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("embedded-datasources");
        OptionBuilder.withDescription(m_i18n.getString("deleteextracts.options.embedded-datasources"));
        // hasArgs lets --embedded-datasources take several values, which getOptionValues later
        // returns as an array.
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("EMBEDDED_DATASOURCES");
        dssGroup.addOption(OptionBuilder.create());

        options.addOptionGroup(dssGroup);

        return options;
    }

    private ServerApi prepareDeleteExtractForWorkbook(DataParams bodyParams,
                                                      CommandLine commandLine,
                                                      String projectName,
                                                      String parentProjectPath)
    {
        // A URL identifies the workbook on its own, so no project or parent path is sent in that
        // branch.
        if (commandLine.hasOption("url"))
        {
            m_logger.info(m_i18n.getString("deleteextracts.for.workbook_url",
                                           commandLine.getOptionValue("url")));
            bodyParams.putStringPart("url", commandLine.getOptionValue("url"));
        }
        else if (commandLine.hasOption("workbook"))
        {
            m_logger.info(m_i18n.getString("deleteextracts.for.workbook_name",
                                           commandLine.getOptionValue("workbook")));
            bodyParams.putStringPart("name", commandLine.getOptionValue("workbook"));
            bodyParams.putStringPart("project", projectName);
            if (parentProjectPath != null) {
                bodyParams.putStringPart("parent_project_path", parentProjectPath);
            }
        }

        if (commandLine.hasOption("include-all"))
        {
            m_logger.info(m_i18n.getString("deleteextracts.workbook.include-all"));
            // include_all is always sent, as TRUE or FALSE, for workbook requests.
            bodyParams.putStringPart("include_all", "TRUE");
        }
        else
        {
            bodyParams.putStringPart("include_all", "FALSE");

            if (!commandLine.hasOption("embedded-datasources"))
            {
                // Without --include-all, the embedded data source names are mandatory for a
                // workbook.
                throw new ReportableException(m_i18n.getString("extracts.workbook.errors.requires_datasources_or_include_all", S_COMMAND_NAME));
            }

            String[] dss = commandLine.getOptionValues("embedded-datasources");
            // Joins the names into one string with StringUtils, and the same string is both sent
            // and logged.
            String dssStr = StringUtils.encodeArrayToString(dss);
            bodyParams.putStringPart("embedded_datasources", dssStr);
            m_logger.info(m_i18n.getString("deleteextracts.workbook.embedded-datasource-names", dssStr));
        }
        return ServerApi.DELETE_EXTRACT_WORKBOOK;
    }

    private ServerApi prepareDeleteExtractForDatasource(DataParams bodyParams,
                                                        CommandLine commandLine,
                                                        String projectName,
                                                        String parentProjectPath)
    {
        // The include-all and embedded-datasources options play no part for a data source; only
        // name, project and optional parent path are sent.
        m_logger.info(m_i18n.getString("deleteextracts.for.datasource",
                                       commandLine.getOptionValue("datasource")));
        bodyParams.putStringPart("name", commandLine.getOptionValue("datasource"));
        bodyParams.putStringPart("project", projectName);
        if (parentProjectPath != null) {
            bodyParams.putStringPart("parent_project_path", parentProjectPath);
        }

        return ServerApi.DELETE_EXTRACT_DATASOURCE;
    }
}
