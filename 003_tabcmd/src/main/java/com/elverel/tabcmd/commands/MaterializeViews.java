/*
 * Implements a command that sets whether materialized views are used, either for one workbook or
 * for a site, and sends that setting to the server. The execute method first parses the command
 * line into this object's fields, then logs in, then builds a POST request from those same fields,
 * so parsing must finish before any request is made. Invalid combinations of flags and positional
 * arguments throw a ReportableException during parsing, before login. The site update fails with
 * an exception when the response root has no child elements, while the workbook update only logs
 * the response's details text.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

public class MaterializeViews extends TabcmdCommand {
    /**
     * Sent as project_path by the workbook update only, and kept as "Default" when --project is
     * absent.
     */
    private String m_project = "Default";
    private String m_arg = "";
    /**
     * Null means neither --allow-workbook nor --no-allow-workbook was given; which of this and
     * m_enableSite is non-null decides the update path.
     */
    private Boolean m_enableWorkbook = null;
    private Boolean m_enableSite = null;
    /**
     * Starts as true, so enabling a site without --selected-workbooks or --all-workbooks sends the
     * selective mode.
     */
    private boolean m_enableSelectedWorkbooks = true;
    private boolean m_materializeNow = false;
    /**
     * These three values are the possible materialized_views_mode sent in the site update.
     */
    private final String m_enableSelectiveMode = "enable_selective";
    private final String m_enableAllMode = "enable_all";
    private final String m_disableMode = "disable";
    private final String m_materializeNowOption = "materialize-now";
    private final String m_projectOption = "project";
    private final String m_parentProjectPathOption  = "parent-project-path";
    private final String m_allowWorkbookOption = "allow-workbook";
    private final String m_noAllowWorkbookOption = "no-allow-workbook";
    private final String m_allowSiteOption = "allow-site";
    private final String m_noAllowSiteOption = "no-allow-site";
    private final String m_selectedWorkbooksOption = "selected-workbooks";
    private final String m_allWorkbooksOption = "all-workbooks";

    @Override
    public String getName() {
        return "materializeviews";
    }
    
    @Override
    public String getUsage() {
        return "tabcmd materializeviews [options]";
    }

    @Override
	public String getShortDescription() {
    	return m_i18n.getString("materializeviews.short_description");
	}
    
    @Override
	public String getDescription() {
    	return getShortDescription();
	}
    
    
    public boolean isCallable() {
    	return false;
    }
    
    /**
     * Builds the text shown in messages, for example "project" becomes "--project".
     */
    private String getOption(String optionName) {
        return "--" + optionName;
    }
    
    /**
     * Builds the combined form used in messages, for example "allow-site" becomes
     * "--[no-]allow-site".
     */
    private String getOptionGroup(String optionName) {
        return "--[no-]" + optionName;
    }
    
    
    /**
     * Fills the fields read later by the update methods, and throws ReportableException on any
     * rejected combination.
     */
    private void collectCommandLineOptions(CommandLine commandLine, List<String> remainingArgs) {
            
    	// Disallow use of --parent-project-path without --project
        if (commandLine.hasOption(m_parentProjectPathOption) && !commandLine.hasOption(m_projectOption)) {
            throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_project_path",
                   getOption(m_projectOption),
                   getOption(m_parentProjectPathOption)));
        }
        
        // Handle --allow-workbook and --no-allow-workbook options
        if (commandLine.hasOption(m_allowWorkbookOption)) {
            m_enableWorkbook = true;
        } else if (commandLine.hasOption(m_noAllowWorkbookOption)) {
            m_enableWorkbook = false;
        }
        
        // Handle --allow-site and --no-allow-site options
        if (commandLine.hasOption(m_allowSiteOption)) {
            m_enableSite = true;
        } else if (commandLine.hasOption(m_noAllowSiteOption)) {
            m_enableSite = false;
        }
        
        // The workbook setting is checked first, so when both settings are given the workbook
        // collector runs and rejects the combination there.
        if (this.m_enableWorkbook != null) {
        	collectOptionsForWorkbookSetting(commandLine, remainingArgs);
        }
        else if (this.m_enableSite != null) {
        	 collectOptionsForSiteSetting(commandLine, remainingArgs);
        }
        else {
        	// Either the workbook or the site setting is required
            throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_argument_options_combination",
                    getOptionGroup(m_allowWorkbookOption),
                    getOptionGroup(m_allowSiteOption)));
        }
    }
    
    
    /**
     * Requires exactly one positional argument, the workbook name; zero or two names are both
     * rejected.
     */
    private void collectOptionsForWorkbookSetting(CommandLine commandLine, List<String> remainingArgs) {
    	// Disallow use of --allow-workbook / --no-allow-workbook with --allow-site / --no-allow-site
        if (this.m_enableSite != null) {
            throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_argument_options_combination",
                   getOptionGroup(m_allowWorkbookOption),
                   getOptionGroup(m_allowSiteOption)));
        }
        
    	// Disallow anything but one workbook name
        if (remainingArgs.size() != 1) {
        	throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_workbook_arguments"));
        }
        this.m_arg = remainingArgs.get(0);
        
        // Disallow use of --selected-workbooks or --all-workbooks
        if (commandLine.hasOption(m_selectedWorkbooksOption) || commandLine.hasOption(m_allWorkbooksOption)) {
        	throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_workbook_option",
        			getOption(this.m_selectedWorkbooksOption),
        			getOption(this.m_allWorkbooksOption),
        			getOptionGroup(m_allowSiteOption)));
        }
        
        // Only the workbook path reads --materialize-now into a field; the site path only logs a
        // message about it.
        this.m_materializeNow = commandLine.hasOption(m_materializeNowOption);

        // Handle --project option
        if (commandLine.hasOption(m_projectOption)) {
            // The parent path is only combined into m_project here, and the check above makes sure
            // --parent-project-path never appears without --project.
            this.m_project = commandLine.getOptionValue(m_projectOption);
            
            // Handle --parent-project-path option
            if (commandLine.hasOption(m_parentProjectPathOption)) {
                // For example, --parent-project-path A/B with --project C gives the project path
                // "A/B/C".
                this.m_project = commandLine.getOptionValue(m_parentProjectPathOption) + "/" + this.m_project;
            }
        }
    }
    
    /**
     * Accepts zero or one positional argument; with none, m_arg keeps its initial value and is
     * still sent as site_uid.
     */
    private void collectOptionsForSiteSetting(CommandLine commandLine, List<String> remainingArgs) {
    	// Allow at most one site name
        if (remainingArgs.size() > 1) {
        	throw new ReportableException(m_i18n.getString("materializeviews.errors.invalid_site_arguments",
        			getOptionGroup(m_allowSiteOption)));
        }
        
        if (!remainingArgs.isEmpty()) {
        	this.m_arg = remainingArgs.get(0);
        }
        
        // Disallow use of --selected-workbooks and --all-workbooks at the same time
        if (commandLine.hasOption(m_selectedWorkbooksOption) && commandLine.hasOption(m_allWorkbooksOption)) {
        	throw new ReportableException(m_i18n.getString("materializeviews.errors.site_mode_conflict",
        			getOption(this.m_selectedWorkbooksOption),
        			getOption(this.m_allWorkbooksOption)));
        }
        else if (commandLine.hasOption(m_allWorkbooksOption)) {
        	this.m_enableSelectedWorkbooks = false;
        }
        else if (commandLine.hasOption(m_selectedWorkbooksOption)) {
        	this.m_enableSelectedWorkbooks = true;
        }
        
        // Options that only apply to workbooks are not rejected here; a message is logged and the
        // command goes on.
        if (commandLine.hasOption(m_materializeNowOption)) {
        	this.m_logger.info(m_i18n.getString("materializeviews.errors.invalid_site_option",
        			getOption(m_materializeNowOption),
        			getOption(m_allowWorkbookOption)));
        }
        
        if (commandLine.hasOption(m_projectOption)) {
        	this.m_logger.info(m_i18n.getString("materializeviews.errors.invalid_site_option",
        			getOption(m_projectOption),
        			getOptionGroup(m_allowWorkbookOption)));
        }
    }

    /**
     * Parsing runs before login, so a bad command line fails without contacting the server.
     */
    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        // Read command line options
        collectCommandLineOptions(commandLine, remainingArgs);
        
        // Log in
    	session.login();
        
        // Execute command
    	return updateMaterializedViewsSettings(session);
    }

    private HttpRequest updateMaterializedViewsSettings(Session session) {
        if (this.m_enableWorkbook != null) {
            return updateMaterializedViewsSettingsForWorkbook(session);
        }
        else if (this.m_enableSite != null) {
            return updateMaterializedViewsSettingsForSite(session);
        }
        else {
    		return null;
    	}
    }
    
    private HttpRequest updateMaterializedViewsSettingsForSite(Session session) {
        this.m_logger.info(m_i18n.getString("materializeviews.status.site", this.m_arg));
        
        String siteMode;
        // Disabling ignores the scope flags: false gives "disable", true with the default or
        // --selected-workbooks gives "enable_selective", and true with --all-workbooks gives
        // "enable_all".
        if (!this.m_enableSite) {
        	siteMode = this.m_disableMode;
        }
        else if (this.m_enableSelectedWorkbooks) {
        	siteMode = this.m_enableSelectiveMode;
        }
        else {
        	siteMode = this.m_enableAllMode;
        }
        
        // The site identifier and mode are added to the session's default body parameters before
        // the request is created.
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("site_uid", this.m_arg);
        bodyParams.putStringPart("materialized_views_mode", siteMode);
        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.EDIT_SITE, null, bodyParams);
        // The executed request replaces the unsent one, so the response is read from the returned
        // object.
        request = session.execute(request);
    	
    	// If this check throws, the success message below is not logged and the request is not
    	// returned.
    	assertMaterializedViewsSettingUpdatedSuccessfully(request, "materializeviews.errors.site_not_updated", this.m_arg);
        this.m_logger.info(m_i18n.getString("common.output.succeeded"));
        
        return request;
    }
    
    /**
     * The only success test is that the response root has at least one child element; on failure
     * the message from errorCode is filled with failedContent, here the site argument.
     */
    private void assertMaterializedViewsSettingUpdatedSuccessfully(HttpRequest request, String errorCode, String failedContent) {
    	// Fail if the response root has no child elements
        if (request.getXMLResponse().getRootElement().elements().size() == 0) {
            throw new ReportableException(m_i18n.getString(errorCode, failedContent));
        }
    }
    
    private HttpRequest updateMaterializedViewsSettingsForWorkbook(Session session) {
        this.m_logger.info(m_i18n.getString("materializeviews.status.workbook", this.m_arg));       
        
        // Both Boolean settings, the workbook name and the project path all travel in the body
        // parameters.
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("mode", this.m_enableWorkbook);
        bodyParams.putStringPart("materialize_now", this.m_materializeNow);
        bodyParams.putStringPart("workbook_name", this.m_arg);
        bodyParams.putStringPart("project_path", this.m_project);
        HttpRequest request = session.createRequest(Session.RequestType.POST,
        		ServerApi.MATERIALIZED_VIEWS_UPDATE_WORKBOOK,  null, bodyParams);
        request = session.execute(request);
        
        Document errorDoc = request.getXMLResponse();
        // Unlike the site update, this check never throws, so the request is returned whether or
        // not the server reported an error.
        assertMaterializedViewsSettingUpdatedSuccessfully(errorDoc);
        
        return request;
    }
    
    /**
     * Reads the text of the root's details child: non-empty text is logged as an error, empty text
     * leads to the success message.
     */
    private void assertMaterializedViewsSettingUpdatedSuccessfully(Document errorDoc) {
        Element details = errorDoc.getRootElement().element("details");
        String errorMessage = details.getText();
        
        if (!errorMessage.isEmpty()) {
            this.m_logger.error(errorMessage);
        }
        else {
            this.m_logger.info(m_i18n.getString("common.output.succeeded"));
        }
    }
    
    @Override
	public Options getOptions(Options options) {
    	
    	// Each negated group registers an option together with its "no-" form, matching the names
    	// collectCommandLineOptions checks.
    	options.addOptionGroup(new TabNegatedOptionGroup(m_allowWorkbookOption,
    			m_i18n.getString("materializeviews.options.allow_workbook", getOptionGroup(m_allowWorkbookOption))));
    	options.addOptionGroup(new TabNegatedOptionGroup(m_allowSiteOption,
    			m_i18n.getString("materializeviews.options.allow_site", getOptionGroup(m_allowSiteOption))));
		
		// Only --materialize-now has a short form, "mn"; none of these three flags takes a value.
		options.addOption("mn", m_materializeNowOption, false,
                m_i18n.getString("materializeviews.options.materialize_now", getOption(m_materializeNowOption)));
		options.addOption(null, m_selectedWorkbooksOption, false,
                m_i18n.getString("materializeviews.options.selected_workbooks", getOption(m_selectedWorkbooksOption), getOption(m_allowSiteOption)));
		options.addOption(null, m_allWorkbooksOption, false,
                m_i18n.getString("materializeviews.options.all_workbooks", getOption(m_allWorkbooksOption), getOption(m_allowSiteOption)));
		
		// OptionBuilder keeps its settings in static state until create() is called, so each run
		// of calls from withLongOpt to create must stay together and in this order.
		OptionBuilder.withLongOpt(m_projectOption);
        OptionBuilder.withDescription(m_i18n.getString("materializeviews.options.project", getOption(m_projectOption)));
        OptionBuilder.hasArg();
        // Both --project and --parent-project-path take one value, shown as PATH in help output.
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(m_parentProjectPathOption);
        OptionBuilder.withDescription(m_i18n.getString("materializeviews.options.parent_project_path", getOption(m_parentProjectPathOption), getOption(m_projectOption)));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());
        
        return options;
	}
   
}
