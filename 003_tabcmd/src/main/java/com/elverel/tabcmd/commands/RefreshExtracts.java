/*
 * Sends a refresh request for one workbook or data source extract and reports the result. execute
 * logs in and resolves the project name. It then picks the target from the first positional token,
 * --url, --workbook or --datasource, in that order, and builds a multipart body.
 * handleAddOrRemoveCalculation runs only after the incremental flag is known, because it rejects
 * calculations combined with an incremental refresh. If the response holds a job_status node, the
 * job can be monitored until it finishes, and a failed job raises an error; otherwise the server's
 * message is logged.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.dom4j.Document;

public class RefreshExtracts extends TabcmdCommand {

    /**
     * Name of command line option used to add calculations to refresh extracts.
     */
    private final String m_addCalculationsOption = "addcalculations";

    /**
     * Name of command line option used to remove calculations.
     */
    private final String m_removeCalculationsOption = "removecalculations";

    @Override
    public String getName() {
        return "refreshextracts";
    }

    @Override
    public String getUsage() {
        return "tabcmd refreshextracts <WORKBOOK_URL> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("refreshextracts.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    /**
     * An explicit --project wins. Without it, the default project endpoint is queried if the
     * session reports that it exists; otherwise the literal "Default" is used. execute calls this
     * before choosing the target, so the GET can happen even when a URL target makes the project
     * name unused.
     */
    private String getProjectName(Session session, CommandLine cmdline) {
        String projectName;
        if (cmdline.hasOption("project")) {
            projectName = cmdline.getOptionValue("project");
        }

        // If the default project API exists, query the default project name
        // to use for a project option not provided.
        else if (session.doesApiUrlExist(ServerApi.DEFAULT_PROJECT)) {
            HttpRequest defaultProjectRequest =
                    session.createRequest(Session.RequestType.GET, ServerApi.DEFAULT_PROJECT, null, null);
            defaultProjectRequest = session.execute(defaultProjectRequest);
            Document defaultProjectDoc = defaultProjectRequest.getXMLResponse();
            // The project name is read from the text of the /project/name node in the XML returned
            // by the default project request.
            projectName = defaultProjectDoc.selectSingleNode("/project/name").getText();
        } else {
            // Default value for --project if not provided.
            projectName = "Default";
        }

        return projectName;
    }

    /**
     * Returns null when the option is absent, and execute adds the parent_project_path part only
     * for a non-null value.
     */
    private String getParentProjectPath(CommandLine cmdline) {
        String parentProjectPath = null;
        if (cmdline.hasOption("parent-project-path")) {
            parentProjectPath = cmdline.getOptionValue("parent-project-path");
        }
        return parentProjectPath;
    }

    /**
     * incremental is null unless --incremental was given, so the second check rejects, for
     * example, --addcalculations --incremental. With neither calculations flag, no calculations
     * part is added and the body is unchanged.
     */
    private void handleAddOrRemoveCalculation(CommandLine cmdline, DataParams bodyParams, Boolean incremental) {
        boolean addCalculations = cmdline.hasOption(m_addCalculationsOption);
        boolean removeCalculations = cmdline.hasOption(m_removeCalculationsOption);

        if (addCalculations && removeCalculations) {
            throw new ReportableException(m_i18n.getString("refreshextracts.errors.add_and_remove_calculations"));
        }
        if ((addCalculations || removeCalculations) && incremental != null) {
            throw new ReportableException(m_i18n.getString("refreshextracts.errors.calculations_and_incremental"));
        }

        String calculationsParam = "calculations";
        if (addCalculations) {
            bodyParams.putStringPart(calculationsParam, "add");
        } else if (removeCalculations) {
            bodyParams.putStringPart(calculationsParam, "remove");
        }
    }

    @Override
    public HttpRequest execute(Session session, CommandLine cmdline, List<String> tokens) {
        session.login();

        String projectName = getProjectName(session, cmdline);
        String parentProjectPath = getParentProjectPath(cmdline);
        // This is the default endpoint; only the --datasource branch switches it to the data
        // source refresh endpoint.
        ServerApi serverApi = ServerApi.REFRESH_WORKBOOK;

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");

        String objType = "workbook";
        String objName = null;
        // The branches are checked in order, so a positional URL plus --workbook sends only the
        // URL and ignores the workbook name.
        if (!tokens.isEmpty()) {
            objName = tokens.get(0);
            bodyParams.putStringPart("url", tokens.get(0));
        } else if (cmdline.hasOption("url")) {
            objName = cmdline.getOptionValue("url");
            bodyParams.putStringPart("url", cmdline.getOptionValue("url"));
        } else if (cmdline.hasOption("workbook")) {
            // objName is used only in the status log, for example project "Sales" and workbook
            // "Q1" give "Sales/Q1"; the server receives name and project as separate parts.
            objName = projectName + "/" + cmdline.getOptionValue("workbook");
            bodyParams.putStringPart("name", cmdline.getOptionValue("workbook"));
            bodyParams.putStringPart("project", projectName);
            if (parentProjectPath != null) {
                bodyParams.putStringPart("parent_project_path", parentProjectPath);
            }
        } else if (cmdline.hasOption("datasource")) {
            serverApi = ServerApi.REFRESH_DATASOURCE;
            objName = projectName + "/" + cmdline.getOptionValue("datasource");
            objType = "datasource";
            bodyParams.putStringPart("name", cmdline.getOptionValue("datasource"));
            bodyParams.putStringPart("project", projectName);
            if (parentProjectPath != null) {
                bodyParams.putStringPart("parent_project_path", parentProjectPath);
            }
        } else {
            throw new ReportableException(m_i18n.getString("refreshextracts.errors.required_argument"));
        }

        boolean synchronous = false;
        if (cmdline.hasOption("synchronous")) {
            synchronous = true;
        }

        // This stays null rather than false when the flag is absent, because
        // handleAddOrRemoveCalculation treats any non-null value as an incremental request.
        Boolean incremental = null;
        if (cmdline.hasOption("incremental")) {
            incremental = true;
        }

        bodyParams.putStringPart("synchronous", synchronous);
        bodyParams.putStringPart("incremental", incremental);

        // Boolean.TRUE.equals handles the null case, so a missing flag selects the full-refresh
        // status message.
        if (Boolean.TRUE.equals(incremental)) {
            m_logger.info(m_i18n.getString("refreshextracts.status_incremented", objType, objName));
        } else {
            m_logger.info(m_i18n.getString("refreshextracts.status_refreshed", objType, objName));
        }

        // Both calculations errors are thrown here, before the POST, so invalid flag combinations
        // never reach the server.
        handleAddOrRemoveCalculation(cmdline, bodyParams, incremental);
        HttpRequest request = session.createRequest(Session.RequestType.POST, serverApi, null, bodyParams);
        request = session.execute(request);

        Document doc = request.getXMLResponse();
        // A job_status root means the server queued a job; any other response is treated as a
        // message and logged without throwing.
        if (doc.selectSingleNode("/job_status") != null) {
            if (synchronous) {
                // The monitored request replaces the original, so the status text and the failure
                // check below read the final job response rather than the first one.
                request = session.monitorJob(request, true);
            }
            String statusString = HttpUtils.getJobStatusFromResponse(request);
            // An empty status string is reported as the generic success message.
            m_logger.info(statusString.isEmpty() ? m_i18n.getString("common.output.succeeded") : statusString);

            if (HttpUtils.isJobFailed(request.getXMLResponse())) {
                throw new ReportableException(m_i18n.getString("refreshextracts.errors.error"));
            }
        } else {
            m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        }
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        options.addOption(null, "incremental", false, m_i18n.getString("refreshextracts.options.incremental"));
        options.addOption(null, "synchronous", false, m_i18n.getString("refreshextracts.options.synchronous"));

        // OptionBuilder keeps its settings in static state until create() is called, so each
        // option's calls must stay together and end with create() before the next option starts.
        OptionBuilder.withLongOpt("workbook");
        OptionBuilder.withDescription(m_i18n.getString("refreshextracts.options.workbook"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("WORKBOOK_NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription(m_i18n.getString("refreshextracts.options.datasource"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("DATASOURCE_NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("project");
        // The option names and the "Default" fallback are passed as message arguments so the help
        // text matches the behaviour of getProjectName.
        OptionBuilder.withDescription(m_i18n.getString("refreshextracts.options.project", "--workbook", "--datasource", "Default"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PROJECT_NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("parent-project-path");
        OptionBuilder.withDescription(m_i18n.getString("refreshextracts.options.parent-project-path"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("url");
        OptionBuilder.withDescription(m_i18n.getString("refreshextracts.options.url"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("WORKBOOK_URL");
        options.addOption(OptionBuilder.create());

        options.addOption(null, m_addCalculationsOption, false, m_i18n.getString("refreshextracts.options.addcalculations"));
        options.addOption(null, m_removeCalculationsOption, false, m_i18n.getString("refreshextracts.options.removecalculations"));
        return options;
    }
}
