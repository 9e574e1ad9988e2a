/*
 * Command that deletes one or more sites named on the command line, with one server request per
 * name. execute checks that at least one name was given, logs in once, then calls deleteSite for
 * each name in order and returns the last request. deleteSite refuses the site the session is on,
 * posts the name, and then either follows a returned job to its end or logs the server's message.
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
import org.dom4j.Document;

public class DeleteSite extends TabcmdCommand {

    @Override
    public String getName() {
        return "deletesite";
    }

    @Override
    public String getUsage() {
        return "tabcmd deletesite <SITENAME> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("deletesite.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        // With no site names there is nothing to delete, so the command fails before logging in.
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("common.errors.requires_site_name", "deletesite"));
        }

        session.login();

        HttpRequest lastRequest = null;
        // Names are handled in the given order. An exception for one name stops the rest, while
        // sites handled before it stay deleted. Only the last request is returned.
        for (String fileArg : remainingArgs) {
            lastRequest = deleteSite(session, commandLine, fileArg);
        }

        return lastRequest;
    }
    
    private HttpRequest deleteSite(Session session, CommandLine commandLine, String siteName) {
        // The check runs for each name after login and compares it exactly, case included, with
        // the session's current site name.
        if (siteName.equals(session.getSiteName())) {
            throw new ReportableException(m_i18n.getString("deletesite.errors.logged_into_this_site"));
        }

        m_logger.info(m_i18n.getString("deletesite.status", siteName));
        
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("site_name", siteName);
        
        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.DELETE_SITE, null, bodyParams);
        request = session.execute(request);

        // Check if the response is a job status XML. If it is, the session monitors the job
        // and its status is logged. Otherwise the message from the error XML is logged.
        Document doc = request.getXMLResponse();
        if (doc.selectSingleNode("/job_status") != null) {
            request = session.monitorJob(request, false);
            String statusString = HttpUtils.getJobStatusFromResponse(request);
            // An empty job status string is reported as the generic success text.
            m_logger.info(statusString.isEmpty() ? m_i18n.getString("common.output.succeeded") : statusString);
        } else {
            m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        }
        
        return request;
    }
}
