/*
 * Exports one or more workbook views from the server to local files as CSV, PNG or PDF. execute
 * checks the arguments and the language/country pair, logs in once, then calls export for each
 * WORKBOOK/VIEW argument and returns the last request. export reads the chosen format from the
 * option group that getOptions creates, so getOptions must run before execute. For the PDF
 * formats, a VizQL session fetches the export options, edits them and submits them; other formats
 * use a single GET with format and size parameters. Each response is written to a file named from
 * the -f option, the response, or the view path.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabOptionGroup;
import com.elverel.tabcmd.VizqlSession;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;
import com.elverel.utils.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Export extends TabcmdCommand {

    /**
     * Holds the mutually exclusive csv/pdf/png/fullpdf flags. It is created in getOptions and read
     * in export, so it stays null until getOptions has run.
     */
    private TabOptionGroup m_outputFormatGroup;

    /**
     * Accepted --pagelayout values, passed to getMultiStringOption and also joined into the
     * option's help text.
     */
    private List<String> m_pagelayouts = Arrays.asList("portrait", "landscape");

    /**
     * Accepted --pagesize values; 'letter' is the default given to getMultiStringOption and shown
     * in the help text.
     */
    private List<String> m_pagesizes = Arrays.asList(
            "unspecified",
            "letter",
            "legal",
            "note",
            "folio",
            "statement",
            "executive",
            "a3",
            "a4",
            "a5",
            "b4",
            "b5",
            "quarto",
            "ledger",
            "tabloid"
    );

    @Override
    public String getName() {
        return "export";
    }

    @Override
    public String getUsage() {
        return "tabcmd export WORKBOOK/VIEW [options]"; //$NON-NLS-1$
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("export.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    /**
     * Every remaining argument is treated as a view path, and all of them are exported in one
     * logged-in session; only the request for the last view is returned.
     */
    @Override
    public HttpRequest execute(Session session, CommandLine commandLine,
            List<String> remainingArgs) {
        // require workbook(s) to be passed in
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString(
                    "export.errors.requires_workbook_view_name", "export"));
        }

        // Language and country must be given together. The JVM default locale is then replaced,
        // and the session is told not to use the server's language settings.
        if (commandLine.hasOption("language") &&
                commandLine.hasOption("country")) {
            session.setUseServerLanguageSettings(false);

            String language = commandLine.getOptionValue("language");
            String country = commandLine.getOptionValue("country");

            Locale newLocale = new Locale(language, country);
            // This changes the default locale for the whole process, not only for this command.
            Locale.setDefault(newLocale);

        } else if (commandLine.hasOption("language") ||
                   commandLine.hasOption("country")) {
            // only one of the two options was given
            throw new ReportableException(m_i18n.getString(
                    "export.errors.need_country_and_languge", "export"));

        } else {
            // neither country or language, therefore set server language settings
            session.setUseServerLanguageSettings(true);
        }

        // Login comes after the option checks, so bad arguments are reported before any login is
        // attempted.
        session.login();

        // Because the empty-argument case is rejected above, the loop runs at least once and this
        // is overwritten.
        HttpRequest lastRequest = null;

        for (String viewName : remainingArgs) {
            lastRequest = export(session, commandLine, viewName);
        }

        return lastRequest;
    }

    /**
     * Returns false for null or empty strings; otherwise it scans each character with
     * Character.isWhitespace, so tabs and newlines count as well as spaces.
     */
    private boolean containsWhitespace(String s) {
        if (StringUtils.isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exports a single view: checks the path shape, picks the format and size, fetches the
     * content, and writes it to a file. Width and height default to 800 and 600 when not given.
     */
    private HttpRequest export(Session session, CommandLine commandLine,String viewName) {
        String[] parts = viewName.split("/");
        
        // Only the number of segments is checked: 'Sales/Overview' splits into two parts and
        // passes, while 'Sales' gives one part and is rejected.
        if (parts.length < 2) {
            throw new ReportableException(m_i18n.getString(
                    "export.errors.requires_workbook_view_param", "export"));
        }

        String outputFormat = m_outputFormatGroup.getSelected();

        // No format flag selected means CSV.
        if (outputFormat == null) {
            outputFormat = "csv";
        }

        int width = CommandLineUtils.getIntOption(commandLine, "width",
                800);

        int height = CommandLineUtils.getIntOption(commandLine, "height",
                600);

        m_logger.info(m_i18n.getString("export.status", viewName));

        String relativeUrl = "views/" + viewName; //$NON-NLS-1$
        // The check covers the whole relative URL, so a space anywhere in the view argument,
        // including any query part, is rejected before a request is made.
        if (containsWhitespace(relativeUrl)) {
            throw new ReportableException(m_i18n.getString("export.errors.white_space_workbook_view")); //$NON-NLS-1$
        }
        HttpRequest request;

        // Both PDF flags go through the VizQL session; fullpdf differs only by selecting every
        // published sheet rather than just the current one.
        if (outputFormat.equals("pdf") || outputFormat.equals("fullpdf")) {
            boolean selectAll = outputFormat.equals("fullpdf");
            // A null pagelayout means orientation is left as the server reports it, while pagesize
            // falls back to 'letter'.
            String pagelayout = CommandLineUtils.getMultiStringOption(
                    commandLine, "pagelayout", m_pagelayouts, null);
            String pagesize = CommandLineUtils.getMultiStringOption(
                    commandLine, "pagesize", m_pagesizes, "letter");
            request = getPDFResponse(session, viewName, width, height, selectAll,
                    pagelayout, pagesize);
        } else {
            // Splits the path from its query parameters so they can be sent as request parameters
            // alongside format and size.
            Pair<String, HashMap<String, String>> parsedUrl = HttpUtils
                    .parseRelativeExportUrl(relativeUrl);

            // Starts from the session's default parameters and adds format and :size as
            // 'width,height' (800,600 with the defaults). The view's own query parameters are
            // added last.
            StringParams urlParams = session.getDefaultUrlParams();
            urlParams.putStringPart("format", outputFormat);
            urlParams.putStringPart(":size",
                    String.format("%d,%d", width, height));
            urlParams.putStringParts(parsedUrl.second);
            request = session.createRequest(Session.RequestType.GET, parsedUrl.first, urlParams,
                    null);
            request = session.execute(request);
        }

        String responseFilename = request.getResponseFilename();

        // For example, 'views/Sales/Overview' with png gives 'views/Sales/Overview.png' as the
        // path-derived candidate, which is passed with the response filename and the -f value.
        String relativeUrlFilename = getRelativeUrlFilename(relativeUrl, outputFormat);

        String filename = HttpUtils.getOutputFilename(responseFilename,
                relativeUrlFilename, commandLine.getOptionValue("f")); //$NON-NLS-1$

        m_logger.info("Writing response to " + filename); //$NON-NLS-1$

        // log a failure to write the file before passing it on
        try {
            request.writeResponseToFile(filename);
        }catch(RuntimeException ex){
            m_logger.error ("Error occurred while writing to a file : " , ex);
            throw ex;
        }
        m_logger.info(m_i18n.getString("export.success", viewName, filename));

        return request;
    }

    /**
     * Makes three server calls in one VizqlSession. It fetches pdf-export-options, rewrites page
     * size, orientation and sheet selection in that JSON, submits it to pdf-export-server, then
     * requests the produced temp file by its key. The session is closed by try-with-resources on
     * return or error. Any runtime failure, such as a missing key or an unexpected JSON type, is
     * logged and rethrown.
     */
    private HttpRequest getPDFResponse(Session session, String viewName,
            int width, int height, boolean selectAll, String pagelayout,
            String pagesize) {
        try {
            try(VizqlSession vizqlSession = new VizqlSession(session, viewName, width, height)) {
                JSONObject optionsResponse = vizqlSession.executeCommand("tabsrv", "pdf-export-options", null);
                JSONObject exportOptions = (JSONObject) optionsResponse.get("pdfExport");
                String currentSheet = (String) exportOptions.get("currentSheet");

                JSONObject exportLayoutOptions = (JSONObject) exportOptions.get("exportLayoutOptions");
                // The top-level layout always gets the requested page size; orientation is written
                // only when --pagelayout was given, so otherwise the fetched value stands.
                exportLayoutOptions.put("pageSizeOption", pagesize);

                // only if on command line
                if (pagelayout != null) {
                    exportLayoutOptions.put("pageOrientationOption", pagelayout);
                }

                JSONArray sheetOptions = (JSONArray) exportOptions.get("sheetOptions");

                // A sheet is selected only if it is published and either fullpdf was chosen or it
                // is the current sheet; an unpublished current sheet stays unselected even with
                // --pdf. Page size and orientation are repeated on each sheet too.
                for (int i = 0; i < sheetOptions.size(); i++) {
                    JSONObject sheetOption = (JSONObject) sheetOptions.get(i);
                    String sheet = (String) sheetOption.get("sheet");
                    boolean isPublished = (boolean) sheetOption.get("isPublished");

                    boolean shouldSelect = selectAll || sheet.equals(currentSheet);
                    sheetOption.put("isSelected", isPublished && shouldSelect);

                    JSONObject sheetExportLayoutOptions = (JSONObject) sheetOption
                        .get("exportLayoutOptions");
                    sheetExportLayoutOptions.put("pageSizeOption", pagesize);

                    // only if on command line
                    if (pagelayout != null) {
                        sheetExportLayoutOptions.put("pageOrientationOption",
                                pagelayout);
                    }
                }

                // The whole edited options object is sent back as a JSON string under the same
                // pdfExport key it was read from.
                DataParams bodyParams = new DataParams();
                bodyParams.putStringPart("pdfExport", exportOptions.toJSONString());

                JSONObject exportResponse = vizqlSession.executeCommand("tabsrv", "pdf-export-server", bodyParams);

                JSONObject pdfResult = (JSONObject) exportResponse.get("pdfResult");
                // The export result only refers to a temp file on the server; this key is what
                // requestTempfile fetches.
                String tempfileKey = (String) pdfResult.get("tempfileKey");

                return vizqlSession.requestTempfile(tempfileKey);
            }
        } catch (RuntimeException ex) {
            m_logger.error("Failed to get PDF response due to : " , ex);
            throw ex;
        }
    }

    /*
     * Appends the output format as extension unless the url already ends with it;
     * "fullpdf" is written as "pdf".
     */
    public static String getRelativeUrlFilename(final String relativeUrl, String outputFormat){
        if (outputFormat.equals("fullpdf")) {
            outputFormat = "pdf";
        }

        String relativeUrlFilename = relativeUrl;
        // This is a plain suffix test, so a path already ending in the format text without a dot,
        // such as 'views/Book/Mycsv' with csv, is left unchanged.
        if (!relativeUrlFilename.endsWith(outputFormat)) {
            relativeUrlFilename =relativeUrlFilename + '.' + outputFormat;
        }
        return relativeUrlFilename;
    }

    /**
     * Registers -f/--filename, the four format flags as one mutually exclusive group, and width,
     * height, pagelayout, pagesize, language and country. OptionBuilder holds its settings in
     * static state until create is called, so each withLongOpt/withDescription/hasArg sequence
     * must end with its own create before the next one starts.
     */
    @Override
    public Options getOptions(Options options) {
        // add file option
        OptionBuilder.withLongOpt("filename");
        OptionBuilder
                .withDescription(m_i18n.getString("get.options.file"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("FILE");
        options.addOption(OptionBuilder.create("f"));

        // A new group is created on every call and stored in the field that export reads the
        // chosen format from.
        m_outputFormatGroup = new TabOptionGroup();

        // add csv option
        OptionBuilder.withLongOpt("csv");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.csv"));
        m_outputFormatGroup.addOption(OptionBuilder.create());

        // add pdf option
        OptionBuilder.withLongOpt("pdf");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.pdf"));
        m_outputFormatGroup.addOption(OptionBuilder.create());

        // add png option
        OptionBuilder.withLongOpt("png");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.png"));
        m_outputFormatGroup.addOption(OptionBuilder.create());

        // add full pdf option
        OptionBuilder.withLongOpt("fullpdf");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.fullpdf"));
        m_outputFormatGroup.addOption(OptionBuilder.create());

        // The group is added to options only after all four flags are in it.
        options.addOptionGroup(m_outputFormatGroup);

        // add page width
        OptionBuilder.withLongOpt("width");
        OptionBuilder.withDescription(m_i18n.getString("export.options.width"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PAGEWIDTH");
        options.addOption(OptionBuilder.create());

        // add page height
        OptionBuilder.withLongOpt("height");
        OptionBuilder
                .withDescription(m_i18n.getString("export.options.height"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PAGEHEIGHT");
        options.addOption(OptionBuilder.create());

        // add page layout
        OptionBuilder.withLongOpt("pagelayout");
        OptionBuilder.withDescription(m_i18n.getString("export.options.pagelayout",
                Joiner.on(", ").join(m_pagelayouts)));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PAGELAYOUT");
        options.addOption(OptionBuilder.create());

        // add page size
        OptionBuilder.withLongOpt("pagesize");
        OptionBuilder.withDescription(m_i18n.getString("export.options.pagesize",
                Joiner.on(", ").join(m_pagesizes), "letter"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PAGESIZE");
        options.addOption(OptionBuilder.create());

        // add language selection
        OptionBuilder.withLongOpt("language");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.language"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("LANGUAGE");
        options.addOption(OptionBuilder.create());

        // add country selection
        OptionBuilder.withLongOpt("country");
        OptionBuilder.withDescription(m_i18n
                .getString("export.options.country"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("COUNTRY");
        options.addOption(OptionBuilder.create());

        return options;
    }
}
