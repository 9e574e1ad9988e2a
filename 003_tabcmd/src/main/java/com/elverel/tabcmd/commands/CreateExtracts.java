/*
 * Asks the server to create an extract either for one workbook, chosen by URL or by name and
 * project, or for one data source, chosen by name and project. getOptions makes exactly one of
 * --workbook, --url and --datasource required, and lets --include-all and --embedded-datasources
 * exclude each other. execute logs in, resolves the project, and hands the shared body params to
 * one of the two prepare methods, which fill them in and return the endpoint. The encrypt choice
 * is added afterwards, the POST is sent, and a job_status reply is checked for failure.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ProjectUtils;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;
import com.elverel.utils.StringUtils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.dom4j.Document;

public class CreateExtracts extends TabcmdCommand {

  private static final String S_COMMAND_NAME = "createextracts";
  
  @Override
  public String getName() {
    return S_COMMAND_NAME;
  }

  @Override
  public String getUsage() {
    return String.format("tabcmd %s [options]", S_COMMAND_NAME);
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("createextracts.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }
  
  @Override
  public Options getOptions(Options options) {
    // A required OptionGroup makes Commons CLI accept exactly one of its options, so the command
    // needs one of -w, -U or -d and rejects two of them given together.
    OptionGroup pGroup = new OptionGroup();
    pGroup.setRequired(true);

    OptionBuilder.withLongOpt("workbook");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.workbook"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("WORKBOOK_NAME");
    pGroup.addOption(OptionBuilder.create('w'));

    OptionBuilder.withLongOpt("url");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.url"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("WORKBOOK_URL");
    pGroup.addOption(OptionBuilder.create('U'));

    OptionBuilder.withLongOpt("datasource");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.datasource"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("DATASOURCE_NAME");
    pGroup.addOption(OptionBuilder.create('d'));

    options.addOptionGroup(pGroup);

    OptionBuilder.withLongOpt("project");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.project", "--workbook", "--datasource", "Default"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("PROJECT_NAME");
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("parent-project-path");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.parent-project-path"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("PATH");
    options.addOption(OptionBuilder.create());

    // This group is optional but still exclusive, so --include-all and --embedded-datasources
    // cannot both be given; for a workbook, prepareCreateExtractForWorkbook then requires one of
    // them.
    OptionGroup dssGroup = new OptionGroup();
    dssGroup.setRequired(false);
    
    OptionBuilder.withLongOpt("include-all");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.include-all"));
    OptionBuilder.hasArg(false);
    dssGroup.addOption(OptionBuilder.create());
    
    OptionBuilder.withLongOpt("embedded-datasources");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.embedded-datasources"));
    // hasArgs allows any number of values, which are read later with getOptionValues as an array.
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("EMBEDDED_DATASOURCES");
    dssGroup.addOption(OptionBuilder.create());
    
    options.addOptionGroup(dssGroup);
    
    OptionBuilder.withLongOpt("encrypt");
    OptionBuilder.withDescription(m_i18n.getString("createextracts.options.encrypt"));
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ENCRYPT");
    options.addOption(OptionBuilder.create());

    return options;
  }
  
  @Override
  public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
    session.login();
    
    // Both values are resolved whether or not they are used; a workbook request by URL sends
    // neither of them.
    String projectName = ProjectUtils.getProjectName(session, commandLine);
    String parentProjectPath = ProjectUtils.getParentProjectPath(commandLine);
    
    DataParams bodyParams = session.getDefaultBodyParams();
    bodyParams.putStringPart("format", "xml");
    
    // workbook or datasource?
    ServerApi serverApi;
    if (commandLine.hasOption("url") || commandLine.hasOption("workbook")) {
    	serverApi = prepareCreateExtractForWorkbook(bodyParams, commandLine, projectName, parentProjectPath);
    } else if (commandLine.hasOption("datasource")) {
    	serverApi = prepareCreateExtractForDatasource(bodyParams, commandLine, projectName, parentProjectPath);
    } else {
    	// this shouldn't ever happen since one of these should be required...
		throw new ReportableException(m_i18n.getString("createextracts.errors.required_argument"));
    }
    
    if(commandLine.hasOption("encrypt")) {
        String encryptValue = commandLine.getOptionValue("encrypt");
        // Matching ignores case, so Yes, Y, NO and n are all accepted; for example Yes becomes yes
        // and sends TRUE. Any other value is logged and thrown as IllegalArgumentException after
        // login but before any request is sent. Without --encrypt, no encrypt part is sent at all.
        switch (encryptValue.toLowerCase()) {
        case "yes":
        case "y":
          bodyParams.putStringPart("encrypt", "TRUE");
          break;
        case "no":
        case "n":
          bodyParams.putStringPart("encrypt", "FALSE");
          break;
        default:
          m_logger.error(String.format("Unrecognized value \"%s\" for encrypt parameter. Please use \"Yes\", \"Y\", \"No\" or \"N\"", encryptValue));
          throw new IllegalArgumentException(String.format("Unrecognized value \"%s\" for encrypt parameter. Please use \"Yes\", \"Y\", \"No\" or \"N\"", encryptValue));
        }
    }

    // The endpoint returned by the chosen prepare method decides the target; the body params were
    // already filled in by that method.
    HttpRequest request = session.createRequest(Session.RequestType.POST, serverApi, null, bodyParams);
    request = session.execute(request);
    
	// A reply with a job_status root element is treated as a job report: an empty status string is
	// replaced by the generic success text, and a failed job becomes a ReportableException after
	// its status has been logged. Any other reply is logged through getMessageFromErrorXml.
	Document doc = request.getXMLResponse();
	if (doc.selectSingleNode("/job_status") != null) {
		String statusString = HttpUtils.getJobStatusFromResponse(request);
		m_logger.info(statusString.isEmpty() ? m_i18n.getString("common.output.succeeded") : statusString);
		
		if (HttpUtils.isJobFailed(request.getXMLResponse())) {
			throw new ReportableException(m_i18n.getString("createextracts.errors.error"));
		}
	}
	else {
		m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
    }   

    return request;
  }
  
  /**
   * Prepare server API and parameters for POST request to create extract for workbook.
   * 
   * @param bodyParams Parameters for the request that we're outputting.
   * @param commandLine This command's command line for user-requested settings.
   * @param projectName Project name.
   * @return Server API for CREATE_EXTRACT request for a workbook.
   */
  private ServerApi prepareCreateExtractForWorkbook(DataParams bodyParams, CommandLine commandLine, 
		  String projectName, String parentProjectPath) {
    // if a URL is specified, it's by URL; otherwise, by name and project
    if (commandLine.hasOption("url")) {
      // The URL is checked first, though the required group already keeps both options from being
      // given together; a request by URL carries no project or parent path.
      m_logger.info(m_i18n.getString("createextracts.for.workbook_url", commandLine.getOptionValue("url")));
      bodyParams.putStringPart("url", commandLine.getOptionValue("url"));
    } else if (commandLine.hasOption("workbook")) {
        m_logger.info(m_i18n.getString("createextracts.for.workbook_name", commandLine.getOptionValue("workbook")));
        bodyParams.putStringPart("name", commandLine.getOptionValue("workbook"));
        bodyParams.putStringPart("project", projectName);
        // parent_project_path is sent only when ProjectUtils returned a non-null path.
        if (parentProjectPath != null) {
          bodyParams.putStringPart("parent_project_path", parentProjectPath);
        }
    }
    	
    // include_all is always sent, as TRUE or FALSE. With FALSE, the values of
    // --embedded-datasources are required, and without either option the command fails with a
    // ReportableException after the session has already logged in.
    if (commandLine.hasOption("include-all")) {
    	m_logger.info(m_i18n.getString("createextracts.workbook.include-all"));
    	bodyParams.putStringPart("include_all", "TRUE");
    } else {
    	bodyParams.putStringPart("include_all", "FALSE");
    	if (commandLine.hasOption("embedded-datasources")) {
    		String[] dss = commandLine.getOptionValues("embedded-datasources");
    		String dssStr = StringUtils.encodeArrayToString(dss);
    		bodyParams.putStringPart("embedded_datasources", dssStr);
    		m_logger.info(m_i18n.getString("createextracts.workbook.embedded-datasource-names", dssStr));
    	} else {
    		throw new ReportableException(m_i18n.getString("extracts.workbook.errors.requires_datasources_or_include_all", S_COMMAND_NAME));
    	}
    }
    
    return ServerApi.CREATE_EXTRACT_WORKBOOK;
  }
  
  /**
   * Prepare server API and parameters for POST request to create extract for a data source.
   * 
   * @param bodyParams Parameters for the request that we're outputting.
   * @param commandLine This command's command line for user-requested settings.
   * @param projectName Project name.
   * @return Server API for CREATE_EXTRACT request for a data source.
   */
  private ServerApi prepareCreateExtractForDatasource(DataParams bodyParams, CommandLine commandLine, 
		  String projectName, String parentProjectPath) {
    // For a data source, only the name, the project and an optional parent path are sent;
    // --include-all and --embedded-datasources are not read on this path.
    m_logger.info(m_i18n.getString("createextracts.for.datasource", commandLine.getOptionValue("datasource")));
    bodyParams.putStringPart("name", commandLine.getOptionValue("datasource"));
    bodyParams.putStringPart("project", projectName);
    if (parentProjectPath != null) {
      bodyParams.putStringPart("parent_project_path", parentProjectPath);
    }

    return ServerApi.CREATE_EXTRACT_DATASOURCE;
  }
}
