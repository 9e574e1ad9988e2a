/*
 * Creates the first administrative user on a server from the session's login username and password
 * plus an optional display name. It checks the login arguments, prompts for a missing password,
 * has the session encrypt the password, and posts the form to the initial-user endpoint. It then
 * calls logout and login on the session and returns the request.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.RedirectException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Class to create an initial administrative user for Tableau Server.
 */
public class InitialUser extends TabcmdCommand {
    @Override
    public String getName() {
        return "initialuser";
    }

    @Override
    public String getUsage() {
        return "tabcmd initialuser [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("initialuser.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {

        // All missing login arguments are reported together in one error, joined by commas.
        final List<String> missingArgs = session.checkForMissingLoginArgs();
        if (!missingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("session.errors.missing_arguments", Joiner.on(",").join(missingArgs)));
        }

        String username = session.getUsername();
        // The prompt runs only when no password was supplied; the check below still rejects a null
        // username, or a password that is still null after the prompt.
        if (session.getPassword() == null) {
            session.setPasswordInteractive();
        }

        if (username == null || session.getPassword() == null) {
            throw new ReportableException(m_i18n.getString("initialuser.errors.username_and_password_required"));
        }

        // Without --friendly the display name is the username, so user admin is shown as admin.
        String friendlyName = commandLine.getOptionValue("friendly");
        if (friendlyName == null) {
            friendlyName = username;
        }

        // At this point we have user and password which will be encrypted and sent to the InitialUser API.

        String encryptedPassword = session.setAuthDataAndGetEncryptedPassword();

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("session_id", session.getAuthenticityToken());
        bodyParams.putStringPart("username", username);
        bodyParams.putStringPart("encrypted_password", encryptedPassword);
        bodyParams.putStringPart("display_name", friendlyName);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.INITIAL_USER, null, bodyParams);
        try {
            // If a RedirectException is thrown, the assignment is skipped and the request built
            // above, not yet executed, is the one returned.
            request = session.execute(request, false);
        }
        catch (RedirectException redirectException) {
            // A redirect response is ignored here.
        }
        // Logging out first discards the session state from the creation call before
        // session.login() runs.
        session.logout();
        session.login();
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        OptionBuilder.withLongOpt("friendly");
        OptionBuilder.withDescription(m_i18n.getString("initialuser.options.friendly-name"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NAME");
        // Adds -f/--friendly with one NAME argument; because the argument name lacks FILE, the
        // completion generator does not list it among file options.
        options.addOption(OptionBuilder.create("f"));

        return options;
    }
}
