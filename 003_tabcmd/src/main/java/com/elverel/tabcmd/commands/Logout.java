/*
 * Ends the current server session and returns the request produced by Session.logout, with no
 * options or arguments of its own.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * Logs out of the Tableau server.
 */
public class Logout extends TabcmdCommand {

    @Override
    public String getName() {
        return "logout";
    }

    @Override
    public String getUsage() {
        return "tabcmd logout";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("logout.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {
        return session.logout();
    }
}
