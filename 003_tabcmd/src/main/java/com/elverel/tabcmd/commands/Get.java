/*
 * Downloads one or more server paths to local files. execute logs in once, calls get for each
 * argument, and returns the last request. get copies the argument's query parameters into the
 * request parameters and rebuilds the URL with getRelativeUrlFromOptions. That method adds a
 * format parameter when the -f filename asks for PNG or PDF. get then executes a GET and writes
 * the response to the file chosen by HttpUtils.getOutputFilename.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Strings;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;
import com.elverel.utils.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;

public class Get extends TabcmdCommand {
    @Override
    public String getName() {
        return "get";
    }

    @Override
    public String getUsage() {
        return "tabcmd get <PATH> [options]"; //$NON-NLS-1$
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("get.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("get.description");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        // require a path to be passed in
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("get.errors.requires_url", "get"));
        }

        session.login();

        HttpRequest lastRequest = null;
        for (String relativeUrl : remainingArgs) {
            lastRequest = get(session, commandLine, relativeUrl);
        }

        return lastRequest;
    }

    /**
     * Rebuilds the relative URL, appending format=<ext> when -f names a .png or .pdf file whose
     * extension differs from the path's. For example, 'views/Book/Sheet?:refresh=yes' with -f
     * out.png gives 'views/Book/Sheet?:refresh=yes&format=png'. With -f out.csv, or no -f, the URL
     * is only re-encoded.
     */
    public String getRelativeUrlFromOptions(CommandLine commandLine, String relativeUrl) {
        //Check requested filename
        String requestedFilename = commandLine.getOptionValue("f");
        
        try {
            // getPath and getQuery return decoded values; in the query a '+'
            // is treated as an encoded space.
            URI uripath = new URI(relativeUrl);
            // The path is taken from the unmodified string, so a '+' in the path stays a literal
            // plus.
            URI uriquery = new URI(relativeUrl.replace("+", "%20"));
            //Get path and query portions
            String path = uripath.getPath();
            String query = uriquery.getQuery();
            
            if (!Strings.isNullOrEmpty(requestedFilename)){
                //Try to get the extension
                String extension = FilenameUtils.getExtension(requestedFilename);
                if (("PNG".equalsIgnoreCase(extension) || "PDF".equalsIgnoreCase(extension))){
                    //extension here should be pdf or png     
                    String requestExtension = FilenameUtils.getExtension(path);

                    // The comparison ignores case, but the appended value keeps the case typed in
                    // -f, so out.PNG adds format=PNG. A path already ending in .pdf with -f
                    // out.pdf adds nothing.
                    if (!requestExtension.equalsIgnoreCase(extension)){
                        //They did not request the right output format. Add to query:
                        if (Strings.isNullOrEmpty(query)){
                            query = "format" + '=' + extension;
                        }else{
                            query += '&' + "format" + '=' + extension;
                        }                        
                    }
                }  
            }
            //Rebuild relative url
            URI uri = new URI(null, null, path, query, null);
            //Need to escape '+' for correct URL
            return uri.toASCIIString().replace("+", "%2B");

        } catch (URISyntaxException ex) {
            // Malformed input surfaces as a status-coded runtime error rather than a
            // ReportableException.
            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(1781439542),
                        TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), ex);
        }
    }
    
    /**
     * urlParams gets the query parameters of the argument as typed, while the request URL is the
     * rebuilt one, which may carry an extra format parameter.
     */
    private HttpRequest get(Session session, CommandLine commandLine, String relativeUrl) {
    
        m_logger.debug(String.format("Original url %s", relativeUrl)); //$NON-NLS-1$
        Pair<String, HashMap<String, String>> splitUrl = HttpUtils.parseRelativeExportUrl(relativeUrl);

        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringParts(splitUrl.second);
        
        String newUrl = getRelativeUrlFromOptions(commandLine,relativeUrl);
        m_logger.info(m_i18n.getString("export.status", newUrl));
        HttpRequest request = session.createRequest(Session.RequestType.GET, newUrl, urlParams, null);
               
        request = session.execute(request);
        String responseFilename = request.getResponseFilename();

        // The rebuilt URL, query included, is passed as the path-derived name candidate alongside
        // the response filename and the -f value.
        String filename = HttpUtils.getOutputFilename(responseFilename, newUrl, commandLine.getOptionValue("f"));
        request.writeResponseToFile(filename);
        m_logger.info(m_i18n.getString("export.success", newUrl, filename));
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        // add file option
        OptionBuilder.withLongOpt("filename");
        OptionBuilder
                .withDescription(m_i18n.getString("get.options.file"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("FILE");
        options.addOption(OptionBuilder.create("f"));

        return options;
    }
}
