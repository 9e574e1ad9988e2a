/*
 * Works out from command-line options which project a command targets and its optional parent
 * path, asking the server when no project is given.
 */
package com.elverel.tabcmd;

import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import org.apache.commons.cli.CommandLine;
import org.dom4j.Document;

public abstract class ProjectUtils {
    /**
     * Order of choice: the project option first, then the name in the server's default-project
     * reply if the session has that API, and otherwise the literal Default.
     */
    public static String getProjectName(Session session, CommandLine commandLine) {
        String projectName;

        if (commandLine.hasOption("project")) {
            projectName = commandLine.getOptionValue("project");
        } else if (session.doesApiUrlExist(ServerApi.DEFAULT_PROJECT)) {
            HttpRequest defaultProjectRequest = session.createRequest(Session.RequestType.GET, ServerApi.DEFAULT_PROJECT, null, null);
            defaultProjectRequest = session.execute(defaultProjectRequest);
            Document defaultProjectDoc = defaultProjectRequest.getXMLResponse();
            projectName = defaultProjectDoc.selectSingleNode("/project/name").getText();
        } else {
            projectName = "Default";
        }

        return projectName;
    }

    /**
     * Returns null when the option is absent; null means no parent path was given.
     */
    public static String getParentProjectPath(CommandLine commandLine) {
        String parentProjectPath = null;
        if (commandLine.hasOption("parent-project-path")) {
            parentProjectPath = commandLine.getOptionValue("parent-project-path");
        }
        return parentProjectPath;
    }
}
