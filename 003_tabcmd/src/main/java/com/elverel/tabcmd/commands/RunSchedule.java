/*
 * Runs one or more schedules named as positional tokens. execute requires at least one token and
 * logs in once. For each name, runSchedule posts a run request, logging a status line before the
 * POST and the server's message after it. Only the last request is returned.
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

public class RunSchedule extends TabcmdCommand {

    @Override
    public String getName() {
        return "runschedule";
    }

    @Override
    public String getUsage() {
        return "tabcmd runschedule <SCHEDULE> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("runschedule.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine cmdline, List<String> tokens) {
        if (tokens.isEmpty()) {
            throw new ReportableException(
                    m_i18n.getString("runschedule.errors.requires_schedule_name", "runschedule"));
        }

        session.login();
        HttpRequest request = null;
        // Although the variable is named group, each token is a schedule name; schedules are
        // triggered one at a time in token order.
        for (String group : tokens) {
            request = runSchedule(session, cmdline, group);
        }
        return request;
    }

    private HttpRequest runSchedule(Session session, CommandLine cmdline, String schedule) {

        m_logger.info(m_i18n.getString("runschedule.status", schedule));
        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        // The schedule is identified to the server only by this name part.
        bodyParams.putStringPart("name", schedule);
        HttpRequest request =
                session.createRequest(Session.RequestType.POST, ServerApi.RUN_SCHEDULE, null, bodyParams);
        request = session.execute(request);
        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));
        return request;
    }
}
