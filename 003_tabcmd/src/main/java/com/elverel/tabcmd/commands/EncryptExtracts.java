/*
 * Runs the encryptextracts command. After checking that at least one site name was given, it logs
 * in once and then posts one encrypt request per name, in the order given. Each request sends the
 * site name in the body and asks for an XML answer, and a line is logged before and after it. The
 * method returns the last executed request.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * Implementation of the encryptextracts command. It sends one encrypt request per site name
 * argument.
 */
public class EncryptExtracts extends TabcmdCommand
{
    private static final String S_COMMAND_NAME = "encryptextracts";

    @Override
    public String getName()
    {
        return S_COMMAND_NAME;
    }

    @Override
    public String getUsage()
    {
        return String.format("tabcmd %s <SITENAME> [options]", S_COMMAND_NAME);
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("encryptextracts.short_description");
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
        // Checked before login, so a command with no site name never contacts the server.
        if (remainingArgs.isEmpty())
        {
            throw new ReportableException(m_i18n.getString("common.errors.requires_site_name",
                                                           S_COMMAND_NAME));
        }

        // Login happens once, before the loop, so every site's request uses the same logged-in
        // session.
        session.login();

        HttpRequest lastRequest = null;
        // If session.execute throws for one site, the exception leaves the loop and later sites
        // are not sent.
        for (String arg : remainingArgs)
        {
            lastRequest = encryptSite(session, arg);
        }

        return lastRequest;
    }

    private HttpRequest encryptSite(Session session, String siteName)
    {
        m_logger.info(m_i18n.getString("encryptextracts.status", siteName));

        // Starts from the session's default body parameters and adds format and site_name to them.
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("site_name", siteName);
        HttpRequest request = session.createRequest(Session.RequestType.POST, 
                                                    ServerApi.ENCRYPT_SITE_EXTRACTS,
                                                    null,
                                                    bodyParams);

        // execute returns the request to use from here on, so the reference is replaced.
        request = session.execute(request);

        // Logged only after execute returns without throwing.
        m_logger.info(m_i18n.getString("common.output.succeeded"));
        return request;
    }
}
