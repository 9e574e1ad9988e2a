/*
 * Hidden command that asks the server to publish its sample content into a named project. execute
 * logs in and sends one POST to PUBLISH_SAMPLES with the project name in the body, plus the parent
 * project path when given. It logs success once the request returns. getOptions declares --name as
 * required, so the command-line parser rejects the command without it.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.Session.RequestType;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class PublishSamples extends TabcmdCommand {
	public String getName() {
		return "publishsamples";
	}

	public String getUsage() {
		return "tabcmd " + this.getName() + " -n <PROJECTNAME> [options]";
	}

	public String getShortDescription() {
		return m_i18n.getString("publishsamples.short_description");
	}

	public String getDescription() {
		return this.getShortDescription();
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public HttpRequest execute(Session session, CommandLine commandLine,
			List<String> remainingArgs) {
		session.login();
		// Positional arguments are ignored; the project comes only from --name.
		String projectName = commandLine.getOptionValue("name");
		m_logger.info(m_i18n.getString("publishsamples.status",
				projectName));

		DataParams bodyParams = session.getDefaultBodyParams();
		bodyParams.putStringPart("format", "xml");
		bodyParams.putStringPart("project", projectName);

		// parent_project_path is added only when the option is present, so the body otherwise
		// names just the project.
		if (commandLine.hasOption("parent-project-path")) {
			final String parentProjectPath = commandLine
					.getOptionValue("parent-project-path");
			bodyParams.putStringPart("parent_project_path", parentProjectPath);
		}

		// No URL parameters are passed; all values travel in the body.
		HttpRequest request = session.createRequest(RequestType.POST,
				ServerApi.PUBLISH_SAMPLES, null, bodyParams);
		request = session.execute(request);

		m_logger.info(m_i18n.getString("common.output.succeeded"));

		return request;
	}

	/**
	 * The parent-project-path description reuses the message key of the publish command.
	 */
	@SuppressWarnings("static-access")
	public Options getOptions(Options options) {
		OptionBuilder.withLongOpt("name");
		OptionBuilder.isRequired();
		OptionBuilder
				.withDescription(m_i18n.getString("publishsamples.options.projectname"));
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("NAME");
		options.addOption(OptionBuilder.create("n"));

		OptionBuilder.withLongOpt("parent-project-path");
		OptionBuilder.withDescription(m_i18n
				.getString("publish.options.parent-project-path"));
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("PATH");
		options.addOption(OptionBuilder.create());

		return options;
	}
}
