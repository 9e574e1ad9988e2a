/*
 * Publishes one or more workbook or data source files to the server as a command-line command.
 * execute checks the option combination, copies the options into instance fields, logs in once and
 * calls publish for each file argument in order, so every file shares the same option values.
 * publish uploads the file with FileUploader and builds a multipart body that includes an
 * encrypted credentials keychain from makeKeychain, then posts it. Job-based publishes are
 * followed by pollJobSuccess until the server reports completion; data source updates read the
 * result URL straight from the response. getOptions declares the options that execute reads.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.EncryptionUtils;
import com.elverel.tabcmd.FileUploader;
import com.elverel.tabcmd.ResponseException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.Session.RequestType;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Option values live in instance fields that execute sets and that publish and makeKeychain read,
 * so execute must run before either of them.
 */
public class Publish extends TabcmdCommand {
    /**
     * Sent as job_type on every status poll in pollJobSuccess.
     */
    private static final String PUBLISH_JOB_TYPE_STRING = "async_job";
    /**
     * First wait between status polls; later waits double from here up to the maximum the server
     * gives.
     */
    private static final long BASE_POLLING_INTERVAL_IN_MILLIS = 500;

    private String m_dbUsername;
    private String m_dbPassword;
    private String m_name;
    private boolean m_overwrite = false;
    private String m_projectName = null;
    private String m_parentProjectPath = null;
    private boolean m_saveDBPassword = false;
    private String m_thumbUser;
    private String m_thumbGroup;
    /**
     * Holds "append", "replace" or null. Null means a plain publish; for tde-type files a non-null
     * value switches to the update endpoint.
     */
    private String m_updateMode;
    private String m_oauthUsername;
    private boolean m_embedOAuthCredential = false;
    private boolean m_tabbed = false;
    private String m_description;
    /**
     * Stays null unless --encrypt-extracts is given, so encrypt_extracts is sent only when the
     * flag is present and is never set to false here.
     */
    private Boolean m_encryptExtracts;

    public String getName() {
        return "publish";
    }

    public String getUsage() {
        return "tabcmd " + this.getName() + " <WORKBOOK | DATASOURCE> [options]";
    }

    public String getShortDescription() {
        return getDescription();
    }

    public String getDescription() {
        return m_i18n.getString("publish.description");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        // At least one file argument is required, and every positional argument is treated as a
        // file to publish.
        if (remainingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("publish.errors.requires_resource_file", this.getName()));
        }
        // --name is allowed only with a single file, so each of several files is published under
        // its own base name.
        if (remainingArgs.size() > 1 && commandLine.hasOption("name")) {
            throw new ReportableException(m_i18n.getString("publish.errors.invalid_name_option", "--name"));
        }
        if (commandLine.hasOption("thumbnail-username") && commandLine.hasOption("thumbnail-group")) {
            throw new ReportableException(m_i18n.getString("publish.errors.mutually_exclusive_option", "--thumbnail-username",
                    "--thumbnail-group"));
        }
        if (commandLine.hasOption("replace") && commandLine.hasOption("append")) {
            throw new ReportableException(m_i18n.getString("publish.errors.mutually_exclusive_option", "--replace", "--append"));
        }
        m_name = commandLine.getOptionValue("name");
        m_overwrite = commandLine.hasOption("overwrite");
        m_dbUsername = commandLine.getOptionValue("db-username");
        m_dbPassword = commandLine.getOptionValue("db-password");
        m_saveDBPassword = commandLine.hasOption("save-db-password");
        m_thumbUser = commandLine.getOptionValue("thumbnail-username");
        m_thumbGroup = commandLine.getOptionValue("thumbnail-group");
        m_tabbed = commandLine.hasOption("tabbed");
        m_oauthUsername = commandLine.getOptionValue("oauth-username");
        m_embedOAuthCredential = commandLine.hasOption("save-oauth");
        m_description = commandLine.getOptionValue("description");
        // --parent-project-path is ignored unless --project is also given, which matches how
        // publish sends parent_project_path only alongside project_name.
        if (commandLine.hasOption("project")) {
            m_projectName = commandLine.getOptionValue("project");
            if (commandLine.hasOption("parent-project-path")) {
                m_parentProjectPath = commandLine.getOptionValue("parent-project-path");
            }
        }

        // The checks above make --append and --replace exclusive, so at most one branch applies.
        if (commandLine.hasOption("append")) {
            m_updateMode = "append";
        } else if (commandLine.hasOption("replace")) {
            m_updateMode = "replace";
        }
        if (commandLine.hasOption("encrypt-extracts")) {
            m_encryptExtracts = true;
        }

        // Login happens once, after all option checks, so bad options fail without contacting the
        // server.
        session.login();
        HttpRequest lastRequest = null;
        // Files are published in order and only the last request is returned. An exception from
        // any file stops the remaining ones.
        for (String fileArg : remainingArgs) {
            lastRequest = publish(session, commandLine, fileArg);
        }
        return lastRequest;

    }

    /**
     * Used for tds and twb types, which cannot be appended or replaced; the message names the raw
     * extension, for example "twbx".
     */
    private void verifyNullUpdateMode(String fileExt) {
        // Ensure that no --append or --replace flags were used
        if (m_updateMode != null) {
            throw new ReportableException(m_i18n.getString("publish.errors.invalid_datasource_update_file_type", fileExt));
        }
    }

    private HttpRequest publish(Session session, CommandLine commandLine, String fileArg) {
        File file = new File(fileArg);
        // Rejects directories and unreadable paths before any upload starts.
        if (!file.isFile() || !file.canRead()) {
            throw new ReportableException(m_i18n.getString("common.errors.file_not_found", fileArg));
        }

        // fileExt keeps the raw extension for the include-files check and for error messages.
        // fileType is the normalized form that selects the endpoint and names the upload id part.
        String fileExt = FilenameUtils.getExtension(fileArg);
        String fileType = fileExt;

        // Map extension to file type: '.tdsx' is to be published as a datasource, '.twbx'
        // as a workbook, and '.hyper' is treated as tde.
        if (fileType.equals("tdsx")) {
            fileType = "tds";
        } else if (fileType.equals("twbx")) {
            fileType = "twb";
        } else if (fileType.equals("hyper")) {
            fileType = "tde";
        }

        // Specify resource type and default ServerApi
        String objectType = "datasource";
        // Worked cases: "a.twbx" gives fileType twb and the workbook job. "a.hyper" with --append
        // gives tde and UPDATE_DATASOURCE. "a.tde" without flags stays on the datasource job. Any
        // other extension keeps this datasource job default.
        ServerApi serverApi = ServerApi.PUBLISH_DATASOURCE_JOB;
        if (fileType.equals("tds") || fileType.equals("twb")) {
            // If the user supplied an --append or --replace flag for a TDS or
            // TWB, complain
            verifyNullUpdateMode(fileExt);
        } else if (fileType.equals("tde")) {
            if (m_updateMode != null) {
                // If the user supplied an --append or --replace flag for a TDE,
                // update. If they didn't supply an --append or --replace flag,
                // publish.
                serverApi = ServerApi.UPDATE_DATASOURCE;
            }
        }
        // Runs after the update-mode branch, so a twb always ends on the workbook job whatever was
        // chosen above.
        if (fileType.equals("twb")) {
            objectType = "workbook";
            serverApi = ServerApi.PUBLISH_WORKBOOK_JOB;
        }

        // Without --name, each file is published under its own base name
        String name = m_name;
        // For example, "reports/Sales.twbx" is published as "Sales".
        if (name == null) {
            name = FilenameUtils.getBaseName(fileArg);
        }

        // The upload happens first. Its returned id links the file to the publish request through
        // a URL parameter such as twb_upload_id.
        FileUploader uploader = new FileUploader(session, file);
        String uploadId = uploader.upload();

        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart(fileType + "_upload_id", uploadId);

        // When database credentials were given, this fetches a fresh server public key for each
        // file. Otherwise it returns an empty result without sending a request.
        EncryptionUtils.PublicKeyEncryptionResult result = makeKeychain(session);

        DataParams bodyParams = session.getDefaultBodyParams();
        // Compares the raw extension, so packaged tdsx and twbx files and tde files set
        // include-files while a .hyper file does not.
        if (fileExt.equals("tdsx") || fileExt.equals("twbx") || fileExt.equals("tde")) {
            bodyParams.putStringPart("include-files", true);
        }
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("full_keychain_key", result.encryptedSecretKey);
        bodyParams.putStringPart("full_keychain", "foo", "application/octet", result.encryptedPassword);
        if (m_projectName != null) {
            bodyParams.putStringPart("project_name", m_projectName);
            if (m_parentProjectPath != null) {
                bodyParams.putStringPart("parent_project_path", m_parentProjectPath);
            }
        }
        // Values that are null here, such as update_mode without --append or --replace, are passed
        // to putStringPart as they are.
        bodyParams.putStringPart("update_mode", m_updateMode);
        // These flags are inverted: no_overwrite is true unless --overwrite is given, and
        // discard_keychain is true unless --save-db-password is given.
        bodyParams.putStringPart("no_overwrite", !m_overwrite);
        bodyParams.putStringPart("tabs_allowed", m_tabbed);
        bodyParams.putStringPart("discard_keychain", !m_saveDBPassword);
        bodyParams.putStringPart("name", name);
        bodyParams.putStringPart("compute_metadata", true); // compute metadata
        // always true for
        // publish
        // commands
        bodyParams.putStringPart("oauth_username", m_oauthUsername);
        bodyParams.putStringPart("embed_oauth_credential", m_embedOAuthCredential);
        bodyParams.putStringPart("impersonate_username", m_thumbUser);
        bodyParams.putStringPart("impersonate_groupname", m_thumbGroup);
        bodyParams.putStringPart("description", m_description);
        // True only when both the username and the password are non-blank; values made only of
        // whitespace count as absent.
        bodyParams.putStringPart("connection_credential_provided", StringUtils.isNotBlank(m_dbUsername) && StringUtils.isNotBlank(m_dbPassword));

        // Set bodyParams.putStringPart("schedule_ids", "NO_SCHEDULE_UPDATE") only if overwriting is desired
        if (m_overwrite) {
            bodyParams.putStringPart("schedule_ids", "NO_SCHEDULE_UPDATE");
        }
        if (m_encryptExtracts != null) {
            bodyParams.putStringPart("encrypt_extracts", m_encryptExtracts);
        }

        m_logger.info(m_i18n.getString("publish.status", fileArg));

        HttpRequest request = session.createRequest(RequestType.POST, serverApi, urlParams, bodyParams);

        // A ResponseException from the server is passed on unchanged to the caller.
        try {
            request = session.execute(request);
        } catch (ResponseException e) {
            final int statusCode = e.getRequest().getResponseCode();
            throw (e);
        }

        // Job endpoints answer with a created_job document that holds the job id and the longest
        // polling interval to use.
        if (serverApi == ServerApi.PUBLISH_DATASOURCE_JOB || serverApi == ServerApi.PUBLISH_WORKBOOK_JOB) {
            Document doc = request.getXMLResponse();
            try {
                String jobLuid = doc.selectSingleNode("/created_job/job_luid").getText();
                long pollingIntervalInMillisNode = Long.parseLong(doc.selectSingleNode("/created_job/polling_interval_in_millis").getText());
                request = pollJobSuccess(session, jobLuid, pollingIntervalInMillisNode, objectType, uploader);
            } catch (NumberFormatException | NullPointerException e) {
                handlePotentialResourceNotFound(doc);
                throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", getResponseString(request)));
            }
        } else if (serverApi == ServerApi.UPDATE_DATASOURCE) {
            // The update endpoint replies directly, so the published URL comes from this response,
            // for example /datasources/<repository-url text>.
            Document doc = request.getXMLResponse();
            Node node = doc.selectSingleNode(String.format("/%s/repository-url", objectType));
            if (node == null) {
                throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", getResponseString(request)));
            } else {
                final String url = session.composeUrl(String.format("/%ss/%s", objectType, node.getText())).toString();

                m_logger.info(m_i18n.getString("publish.success"));
                m_logger.info(url);
            }
        } else {
            throw new ReportableException("There should not be any other job types!");
        }
        return request;
    }

    /**
     * Turns a response whose root element is named "empty" into a not-found error. Any other
     * failure while reading the root is ignored, so the caller's generic unexpected-response error
     * is thrown instead.
     */
    private void handlePotentialResourceNotFound(Document doc) throws ReportableException {
        try {
            String root = doc.getRootElement().getQName().getName();
            if (root.equals("empty")) {
                throw new ReportableException(m_i18n.getString("publish.errors.server_resource_not_found"));
            }
        } catch (ReportableException rethrowMe) {
            throw rethrowMe;
        } catch (Exception e) {
            // Unreadable response; the caller reports it as unexpected
        }
    }

    /**
     * Polls the job status until percent_complete is "100", then logs the object URL on success or
     * throws with the server's error message. Waits start at 500 ms and double up to
     * maxPollingIntervalInMillis; with a maximum of 3000 the waits are 500, 1000, 2000, 3000, 3000
     * and so on. If the maximum is below 500, the first wait is still 500 and later ones drop to
     * the maximum. There is no limit on the number of polls.
     */
    protected HttpRequest pollJobSuccess(Session session, String jobLuid, long maxPollingIntervalInMillis, String objectType, FileUploader uploader) {
        // A zero or negative interval from the server is rejected before any poll is sent.
        if (maxPollingIntervalInMillis <= 0) {
            throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", String.format(
                    "pollingInterval: %s", maxPollingIntervalInMillis)));
        }
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("job_luid", jobLuid);
        urlParams.putStringPart("job_type", PUBLISH_JOB_TYPE_STRING);

        boolean success = false;
        String url = "";
        long pollingIntervalInMillis = BASE_POLLING_INTERVAL_IN_MILLIS;
        while (true) {
            HttpRequest pollingRequest = session.createRequest(RequestType.GET, ServerApi.GET_JOB_STATUS, urlParams, null);
            HttpRequest returnValue = pollingRequest = session.execute(pollingRequest);
            Document doc = pollingRequest.getXMLResponse();
            Node percentNode = doc.selectSingleNode("/job_status/percent_complete");

            Node successNode = doc.selectSingleNode("/job_status/success");
            Node statusNode = doc.selectSingleNode("/job_status/status");
            // Every poll needs percent_complete; success and status are required only once the job
            // reaches 100.
            if (percentNode == null) {
                throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", getResponseString(pollingRequest)));
            }
            String percent = percentNode.getText();
            // This is a string comparison, so only the exact text "100" ends polling.
            if (percent.equals("100")) {
                if ((successNode == null) || (statusNode == null)) {
                    throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", getResponseString(pollingRequest)));
                }

                // The status text holds the path of the published object and is used to build a
                // URL such as /workbooks/<status text>.
                success = Boolean.parseBoolean(successNode.getText());

                // If we're successful, we still have some information we need from the response
                // We do this by extracting the path of the published object

                url = session.composeUrl(String.format("/%ss/%s", objectType, statusNode.getText())).toString();

                if (success) {
                    m_logger.info(m_i18n.getString("publish.success"));
                    m_logger.info(url);
                    // This is the happy path that we finally do return through
                    return returnValue;
                }
                // If we're here, the job failed on the server; report its error message and details.
                Node errorNode = returnValue.getXMLResponse().selectSingleNode("/job_status/error/message");
                Node detailNode = returnValue.getXMLResponse().selectSingleNode("/job_status/error/details");
                @SuppressWarnings("unused")
                Node codeNode = returnValue.getXMLResponse().selectSingleNode("/job_status/error/http_status_code");
                // Falls back to the whole flattened response when there is no error message.
                // Details, when present, go on a new line after the message.
                String errorMessage = errorNode == null ? getResponseString(pollingRequest) : errorNode.getText() + (detailNode == null ? "" : "\n" + detailNode.getText());
                throw new ReportableException(m_i18n.getString("publish.errors.unexpected_server_response", errorMessage));
            }
            try {
                Thread.sleep(pollingIntervalInMillis);
            } catch (InterruptedException exc) {
                throw new TableauRuntimeException("Error in sleep while monitoring a job", new ServerStatusInfo(new TableauErrorCode(1638540590),
                        TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
            }
            // exponentially backoff until max interval is reached.
            pollingIntervalInMillis = Math.min(pollingIntervalInMillis * 2, maxPollingIntervalInMillis);
        }
    }

    /**
     * Removes line feeds so the server response fits in a one-line error message; a null response
     * becomes an empty string.
     */
    private String getResponseString(HttpRequest request) {
        return StringUtils.defaultString(request.getResponseString()).replaceAll("\n", "");
    }

    /**
     * Builds a keychain XML document with the database username and password as attributes of
     * connection/value, then encrypts it with the key returned by the PUBLIC_KEY request. Either
     * credential may be absent, and an absent one is simply left off. With neither credential, no
     * request is made and an empty result is returned.
     */
    private EncryptionUtils.PublicKeyEncryptionResult makeKeychain(Session session) {
        if (m_dbUsername == null && m_dbPassword == null) {
            return new EncryptionUtils.PublicKeyEncryptionResult();
        }
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("format", "xml");
        HttpRequest request = session.createRequest(RequestType.GET, ServerApi.PUBLIC_KEY, urlParams, null);
        request = session.execute(request);

        Document keychainDoc = DocumentFactory.getInstance().createDocument();
        Element root = keychainDoc.addElement("keychain");
        root.addAttribute("version", "6.3");
        Element connection = root.addElement("connection");
        Element valueElement = connection.addElement("value");
        if (m_dbUsername != null) {
            valueElement.addAttribute("username", m_dbUsername);
        }
        if (m_dbPassword != null) {
            valueElement.addAttribute("password", m_dbPassword);
        }
        Document doc = request.getXMLResponse();
        // modulus and exponent must be present; a missing node makes getText throw.
        String modulus = doc.selectSingleNode("/keyinfo/modulus").getText();
        String exponent = doc.selectSingleNode("/keyinfo/exponent").getText();
        Node algorithmsNode = doc.selectSingleNode("/keyinfo/supported_symmetric_algorithms");

        Set<String> algorithms;
        // A comma list such as "A,B" becomes the set {A, B}, and entries are not trimmed. Without
        // this element the set holds only DES.
        if (algorithmsNode != null) {
            algorithms = Stream.of(algorithmsNode.getText().split(",")).collect(Collectors.toSet());
        } else {
            algorithms = Collections.singleton("DES");
        }
        return EncryptionUtils.symmetricEncrypt(keychainDoc.asXML(), modulus, exponent, algorithms);
    }

    /**
     * OptionBuilder keeps its settings in static state until create is called, so each option's
     * settings must come directly before its create call. Options created without a short name
     * have only a long name; n, r, d and o are the short forms.
     */
    @SuppressWarnings("static-access")
    @Override
    public Options getOptions(Options options) {
        OptionBuilder.withLongOpt("name");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.name"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NAME");
        options.addOption(OptionBuilder.create("n"));

        OptionBuilder.withLongOpt("project");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.project"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NAME");
        options.addOption(OptionBuilder.create("r"));

        OptionBuilder.withLongOpt("parent-project-path");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.parent-project-path"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("description");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.description"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("DESCRIPTION");
        options.addOption(OptionBuilder.create("d"));

        OptionBuilder.withLongOpt("overwrite");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.overwrite"));
        options.addOption(OptionBuilder.create("o"));

        OptionBuilder.withLongOpt("db-username");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.db-username"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("db-password");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.db-password"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PASSWORD");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("save-db-password");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.save-db-password"));
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("thumbnail-username");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.thumbnail-username"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("USERNAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("thumbnail-group");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.thumbnail-groupname"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("GROUPNAME");
        options.addOption(OptionBuilder.create());

        // --tabbed, --save-oauth, --append and --replace are plain flags that take no argument.
        options.addOption(null, "tabbed", false, m_i18n.getString("publish.options.tabbed"));

        OptionBuilder.withLongOpt("oauth-username");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.oauth-username"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("USERNAME");
        options.addOption(OptionBuilder.create());

        options.addOption(null, "save-oauth", false, m_i18n.getString("publish.options.save-oauth", "--oauth-username"));

        OptionBuilder.withLongOpt("encrypt-extracts");
        OptionBuilder.withDescription(m_i18n.getString("publish.options.encrypt_extracts"));
        options.addOption(OptionBuilder.create());

        options.addOption(null, "append", false, m_i18n.getString("publish.options.append"));
        options.addOption(null, "replace", false, m_i18n.getString("publish.options.replace"));
        return options;
    }
}
