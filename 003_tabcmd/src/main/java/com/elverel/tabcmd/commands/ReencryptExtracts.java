/*
 * Asks the server to re-encrypt the extracts of one or more sites. execute requires at least one
 * site name, logs in once and sends one POST to REENCRYPT_SITE_EXTRACTS per site in argument
 * order, returning the last request. Each request body carries only the xml format and the site
 * name.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.Session.RequestType;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class ReencryptExtracts extends TabcmdCommand {
    private static final String S_COMMAND_NAME = "reencryptextracts";

    public String getName() {
        return S_COMMAND_NAME;
    }

    public String getUsage() {
        return String.format("tabcmd %s <SITENAME> [options]", S_COMMAND_NAME);
    }

    public String getShortDescription() {
        return m_i18n.getString("reencryptextracts.short_description");
    }

    public String getDescription() {
        return this.getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        // Every positional argument is treated as a site name, so at least one is needed before
        // logging in.
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("common.errors.requires_site_name", S_COMMAND_NAME));
        }

        session.login();
        HttpRequest lastRequest = null;
        // Sites are handled in turn, and an exception for one site stops the loop before any later
        // sites.
        for (String arg : remainingArgs) {
            lastRequest = reencryptSite(session, arg);
        }
        return lastRequest;
    }

    private HttpRequest reencryptSite(Session session, String siteName) {
        m_logger.info(m_i18n.getString("reencryptextracts.status", siteName));

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("site_name", siteName);

        HttpRequest request = session.createRequest(RequestType.POST, ServerApi.REENCRYPT_SITE_EXTRACTS, null, bodyParams);
        request = session.execute(request);
        // Success is logged for each site after its request returns.
        m_logger.info(m_i18n.getString("common.output.succeeded"));

        return request;
    }
}
