/*
 * Logs in afresh: the current session is logged out first, then the request produced by
 * session.login() is returned.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * Logs into the Tableau server.
 */
public class Login extends TabcmdCommand {
    @Override
    public String getName() {
        return "login";
    }

    @Override
    public String getUsage() {
        return "tabcmd login [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("login.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("login.description", "\"tabcmd logout\"");
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {
        session.logout();
        return session.login();
    }
}
