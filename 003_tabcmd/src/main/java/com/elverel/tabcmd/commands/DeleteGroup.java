/*
 * Deletes each group named on the command line. execute requires at least one name, logs in once,
 * then calls deleteGroup per argument in order, each sending one POST with the group name. It
 * returns the last request; an exception on one group stops the rest.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class DeleteGroup extends TabcmdCommand
{
    @Override
    public String getName()
    {
        return "deletegroup";
    }

    @Override
    public String getUsage()
    {
        return "tabcmd deletegroup <GROUPNAME> [options]";
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("deletegroup.short_description");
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
        // Fails before login when no group name is given.
        if (remainingArgs.isEmpty())
        {
            throw new ReportableException(m_i18n.getString("common.errors.requires_group_name",
                                                           "deletegroup"));
        }

        session.login();

        HttpRequest lastRequest = null;
        // Each positional argument is treated as a group name, despite the loop variable's name.
        for (String fileArg : remainingArgs)
        {
            lastRequest = deleteGroup(session, commandLine, fileArg);
        }
        return lastRequest;
    }

    private HttpRequest deleteGroup(Session session,
                                    CommandLine commandLine,
                                    String groupName)
    {
        m_logger.info(m_i18n.getString("deletegroup.status", groupName));

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        // The group is identified only by name, with no project or site field added here.
        bodyParams.putStringPart("group", groupName);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.DELETE_GROUP,
                                                    null, bodyParams);

        request = session.execute(request);

        m_logger.info(m_i18n.getString("common.output.succeeded"));

        return request;
    }

}
