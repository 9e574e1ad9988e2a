/*
 * Holds the state of a tabcmd session across command invocations. The constructor tries to load an
 * XML session file with JAXB through a StAX reader that has DTDs disabled, and falls back to empty
 * site defaults; checkpointSessionFile later either rewrites that file or deletes it, depending on
 * the save-cookie flag. Persisted values such as the server URL, user, session id, tokens, site,
 * proxy and server API endpoints live in a SerializedSessionData object. Certificate checking,
 * password, prompting, timeout and the site-specified flag exist only in memory for the current
 * run. The /auth response feeds verifyApiVersionCompatibility, which throws on a version mismatch,
 * and readAuthResponseToApi, which fills the endpoint map read by getApiData.
 */
package com.elverel.tabcmd.session;

import com.google.common.collect.Maps;
import com.sun.jna.Platform;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.TabcmdLocalizedString;
import com.elverel.tabcmd.xmlmodels.ApiData;
import com.elverel.tabcmd.xmlmodels.ObjectFactory;
import com.elverel.tabcmd.xmlmodels.SerializedSessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Mutable data about tabcmd session
 */
public class SessionData
{
    private final Log m_logger = LogFactory.getLog(getClass());
    private final LocalizedString m_i18n = TabcmdLocalizedString.getInstance();

    // Where session data is persisted in between tabcmd invocations
    private String m_backingFile;
    /**
     * Set from the file, or replaced with a fresh object by the constructor whenever readFromFile
     * returns false, so every getter and setter below reads through it.
     */
    private SerializedSessionData m_serializedSessionData;
    /**
     * Holds the same ApiData objects that are loaded from, or added to, the serialized API list,
     * so an update made through one is seen through the other.
     */
    private Map<ServerApi, ApiData> m_apiMap;

    /**
     * Records whether --site was given on this run. SessionOptions sets it, and it is not
     * persisted.
     */
    private boolean m_siteSpecified;
    private boolean m_saveCookie;
    private boolean m_certcheck;
    /**
     * Null when no --timeout was given.
     */
    private Integer m_timeoutInSec;
    // Stored here but not persisted, if needed
    private String m_password;
    private boolean m_passwordPrompt;

    public SessionData(String backingFile)
    {
        m_backingFile = backingFile;
        m_apiMap = Maps.newHashMap();

        // readFromFile returns false for no file, an unparsable file, or one written for another
        // API version. In every such case any loaded data is discarded, and empty site strings are
        // set so that callers such as SessionOptions can call equals and isEmpty on the namespace
        // without a null.
        if (!readFromFile())
        {
            // No prior session data found, so set to sensible defaults
            m_serializedSessionData = new SerializedSessionData();
            m_serializedSessionData.setSiteNamespace("");
            m_serializedSessionData.setSitePrefix("");
            m_serializedSessionData.setSiteDisplayname("");
        }
        // These flags are not persisted, so they take these defaults on every run, whatever the
        // file holds.
        m_siteSpecified = false;

        m_saveCookie = true;
        m_certcheck = true;
        m_passwordPrompt = true;
    }

    /**
     * Returns null for an API that was neither loaded nor present in the last /auth response.
     */
    public ApiData getApiData(ServerApi serverApi)
    {
        return m_apiMap.get(serverApi);
    }

    /**
     * Returns true only when the file parses and its API version equals ServerApi.getApiVersion();
     * on success m_apiMap is filled from the file's API list.
     */
    private boolean readFromFile()
    {
        if (m_backingFile == null)
        {
            // No file specified
            return false;
        }

        File file = new File(m_backingFile);
        if (!file.exists())
        {
            m_logger.debug("No session file found: " + m_backingFile);
            return false;
        }

        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(SerializedSessionData.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try (InputStream input = new FileInputStream(file))
            {
                XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
                m_serializedSessionData = unmarshaller.unmarshal(reader, SerializedSessionData.class).getValue();
            }

            // If the version in the file doesn't match the tabcmd, we'll reset the session data
            if (!ServerApi.getApiVersion().equals(m_serializedSessionData.getApiVersion()))
            {
                // The loop below is skipped, so m_apiMap stays empty, and the constructor swaps in
                // a fresh SerializedSessionData, dropping the old session id and tokens.
                return false;
            }

            Collection<ApiData> apis = m_serializedSessionData.getApis().getApi();
            for (ApiData api : apis)
            {
                // If the session file contains APIs for older supported versions, we'll silently keep them for now
                // and only discard them when we need to save APIs for the supported version.
                ServerApi serverApi = ServerApi.getByApiName(api.getName());
                // Names that getByApiName does not recognize give null and stay out of the map.
                // They remain in the serialized list and are written back until
                // readAuthResponseToApi replaces that list.
                if (serverApi != null)
                {
                    m_apiMap.put(serverApi, api);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            // If the file's zero size, we would not have reported on this before, so just do it quietly here
            if (file.isFile())
            {
                // Only a non-empty file is logged as unparsable; an empty file is removed without
                // a message.
                if (file.length() > 0)
                {
                    m_logger.debug("Can't parse session file " + m_backingFile, e);
                }
                // Removing the bad file lets the next run start from defaults instead of failing
                // on the same content again.
                if (!file.delete())
                {
                    m_logger.debug("Couldn't delete session file: " + m_backingFile);
                }
            }
            return false;
        }
    }

    private void writeToFile()
    {
        if (m_backingFile == null)
        {
            return; // No file
        }
        File backingFile = new File(m_backingFile);
        try
        {
            // The old file is deleted first because createFile fails when the file already exists,
            // and the permission attribute applies only at creation. On POSIX systems the file
            // ends up readable and writable by its owner only, since it holds the session id and
            // tokens.
            Files.deleteIfExists(backingFile.toPath());
            if (Platform.isWindows())
            {
                Files.createFile(backingFile.toPath());
            }
            else
            {
                FileAttribute<?> attr = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
                Files.createFile(backingFile.toPath(), attr);
            }

        }
        catch (IOException e)
        {
            // A failure here is only logged, and the marshal step below still runs.
            m_logger.debug("Couldn't set file perms on session file: " + m_backingFile);
        }


        try
        {
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            GregorianCalendar gregorianDate = new GregorianCalendar();
            gregorianDate.setTime(new Date());
            // Each save stamps the current local time as the update time.
            m_serializedSessionData.setUpdatedAt(datatypeFactory.newXMLGregorianCalendar(gregorianDate));

            JAXBContext jaxbContext = JAXBContext.newInstance(SerializedSessionData.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            ObjectFactory objectFactory = new ObjectFactory();
            // Marshalling to the File writes the content into the file created above.
            marshaller.marshal(objectFactory.createSession(m_serializedSessionData), backingFile);
        }
        catch (JAXBException | DatatypeConfigurationException e)
        {
            // Write failures are logged at debug level only, so the command itself carries on
            // without a saved session.
            m_logger.debug(String.format("Couldn't write session state to %s: %s", m_backingFile, e.getMessage()));
        }
    }

    public boolean isValid()
    {
        // SessionOptions clears both values whenever the server, site or user changes, which makes
        // this false and forces a fresh login.
        return m_serializedSessionData.getSessionId() != null && m_serializedSessionData.getAuthenticityToken() != null;
    }

    /**
     * @param doc the initial /auth document
     */
    public void verifyApiVersionCompatibility(Document doc)
    {
        Node apiVerNode = doc.selectSingleNode("/authinfo/version/api_version");
        Node fullVerNode = doc.selectSingleNode("/authinfo/version/product_version");
        // Both version nodes must be present; otherwise the response is rejected with the
        // no_server_api message.
        if (apiVerNode != null && fullVerNode != null)
        {
            String apiVersion = apiVerNode.getText();
            String fullVersion = fullVerNode.getText();
            // Need to use floats instead of strings because "2.1" != "2.10".
            if (!Float.valueOf(ServerApi.getApiVersion()).equals(Float.valueOf(apiVersion)))
            {
                // Under the float comparison above, a server reporting "2.10" passes for a tabcmd
                // reporting "2.1", because both parse to the same value.
                m_logger.debug("Tabcmd api version incompatibility");
                m_logger.debug(String.format("Tabcmd api version: '%s', product version '%s', build '%s'",
                                             ServerApi.getApiVersion(), ProductVersion.getVersionString(), ProductVersion.getBuildString()));
                m_logger.debug(String.format("Server api version: '%s', product version '%s', build '%s'",
                                             apiVersion, fullVersion, doc.selectSingleNode("/authinfo/version/build").getText()));
                // User-visible message
                String msg = m_i18n.getString("sessiondata.errors.version_mismatch",
                                              ProductVersion.getVersionString(),
                                              ServerApi.getApiVersion(),
                                              fullVersion, apiVersion);
                // The mismatch is raised as a ReportableException whose localized message carries
                // both the client and server product and API versions.
                throw new ReportableException(msg);
            }
        }
        else
        {
            // This should never happen
            m_logger.debug("/auth response with no server api version: " + doc.asXML());
            throw new ReportableException(m_i18n.getString("sessiondata.errors.no_server_api"));
        }
    }


    /**
     * Expects an api element under the root of the /auth response. Each child of that element is
     * named after a server API and holds url and ssl children, and the persisted API list is
     * rebuilt from them.
     */
    public void readAuthResponseToApi(Document doc)
    {
        Element apiElements = doc.getRootElement().element("api");
        if (apiElements == null)
        {
            m_logger.debug("/auth response with no server api : " + doc.asXML());
            throw new ReportableException(m_i18n.getString("sessiondata.errors.no_server_api"));
        }

        // The persisted list is replaced with an empty one, so APIs kept from an older file are
        // dropped here. Entries already in m_apiMap for APIs missing from the response stay in the
        // map.
        m_serializedSessionData.setApis(new ObjectFactory().createApiDataList());
        // Save only the server APIs that tabcmd knows about
        for (Element api : apiElements.elements())
        {
            String apiName = api.getName();
            ServerApi serverApi = ServerApi.getByApiName(apiName);
            // Children naming APIs that getByApiName does not know are ignored without error.
            if (serverApi != null)
            {
                Element url = api.element("url");
                Element ssl = api.element("ssl");
                if (url != null && ssl != null)
                {
                    // Reusing the mapped ApiData keeps the map and the new list pointing at one
                    // instance.
                    ApiData apiData = m_apiMap.get(serverApi);
                    if (apiData == null)
                    {
                        apiData = new ApiData();
                    }
                    apiData.setName(apiName);
                    apiData.setUrl(url.getText());
                    // Only the exact text "yes" enables SSL; any other value, including "Yes", is
                    // stored as false.
                    apiData.setSsl(ssl.getText().equals("yes"));
                    m_serializedSessionData.getApis().getApi().add(apiData);
                    m_apiMap.put(serverApi, apiData);
                }
                else
                {
                    // Don't believe that this should ever happen
                    m_logger.debug("Malformed server api: " + api.asXML());
                    // One malformed known API aborts the whole read, leaving the API list only
                    // partly rebuilt and the API version unchanged.
                    throw new ReportableException(m_i18n.getString("sessiondata.errors.bad_api", apiName));
                }
            }
        }
        // We're only saving apis for the current version, so set that version now
        m_serializedSessionData.setApiVersion(ServerApi.getApiVersion());
    }

    /**
     * With saving on, the file is rewritten. With --no-cookie the file is deleted instead, so the
     * next run starts without a session.
     */
    public void checkpointSessionFile()
    {
        if (m_saveCookie)
        {
            writeToFile();
        }
        else
        {
            // File.delete also returns false when no file exists, so this debug message appears
            // even when there was nothing to remove.
            if (m_backingFile != null)
            {
                // Remove any session file left by a prior invocation
                if (!new File(m_backingFile).delete())
                {
                    m_logger.debug("Couldn't delete session file: " + m_backingFile);
                }
            }
        }
    }

    public String getBaseUrl()
    {
        return m_serializedSessionData.getBaseUrl();
    }

    public String getUsername()
    {
        return m_serializedSessionData.getUsername();
    }

    public boolean getUseCertificate()
    {
        return m_serializedSessionData.isUseCertificate();
    }


    public String getSessionId()
    {
        return m_serializedSessionData.getSessionId();
    }

    public String getCsrfToken()
    {
        return m_serializedSessionData.getCsrfToken();
    }


    public String getProxyHost()
    {
        return m_serializedSessionData.getProxyHost();
    }

    public Integer getProxyPort()
    {
        return m_serializedSessionData.getProxyPort();
    }

    public String getAuthenticityToken()
    {
        return m_serializedSessionData.getAuthenticityToken();
    }

    /**
     * Returns the display name, which is separate from the namespace used to build URLs.
     */
    public String getSiteName()
    {
        return m_serializedSessionData.getSiteDisplayname();
    }

    public String getSiteNamespace()
    {
        return m_serializedSessionData.getSiteNamespace();
    }

    /**
     * "" for the default site, or "/t/" followed by the namespace, as set in SessionOptions.
     */
    public String getSitePrefix()
    {
        return m_serializedSessionData.getSitePrefix();
    }

    public void setCertcheck(boolean certcheck)
    {
        m_certcheck = certcheck;
    }

    public boolean getCertcheck()
    {
        return m_certcheck;
    }

    public void setSiteName(String siteName)
    {
        m_serializedSessionData.setSiteDisplayname(siteName);
    }

    public void setSiteNamespace(String siteNamespace)
    {
        m_serializedSessionData.setSiteNamespace(siteNamespace);
    }

    public void setUsername(String username)
    {
        m_serializedSessionData.setUsername(username);
    }

    public void setUseCertificate(boolean useCertificate)
    {
        m_serializedSessionData.setUseCertificate(useCertificate);
    }

    /**
     * Kept only in memory; never written to the session file.
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    public void setPasswordPrompt(boolean passwordPrompt)
    {
        m_passwordPrompt = passwordPrompt;
    }

    public void setProxyHost(String proxyHost)
    {
        m_serializedSessionData.setProxyHost(proxyHost);
    }

    public void setProxyPort(Integer proxyPort)
    {
        m_serializedSessionData.setProxyPort(proxyPort);
    }

    public void setTimeoutInSec(Integer timeout) {
        m_timeoutInSec = timeout;
    }

    public void setSaveCookie(boolean saveCookie)
    {
        m_saveCookie = saveCookie;
    }

    public void setSessionId(String sessionId)
    {
        m_serializedSessionData.setSessionId(sessionId);
    }

    public void setCsrfToken(String csrfToken)
    {
        m_serializedSessionData.setCsrfToken(csrfToken);
    }

    public void setSitePrefix(String sitePrefix)
    {
        m_serializedSessionData.setSitePrefix(sitePrefix);
    }

    public void setBaseUrl(String url)
    {
        m_serializedSessionData.setBaseUrl(url);
    }


    public void setAuthenticityToken(String authenticityToken)
    {
        m_serializedSessionData.setAuthenticityToken(authenticityToken);
    }

    /**
     * Null unless --password or --password-file supplied a value on this run.
     */
    public String getPassword()
    {
        return m_password;
    }

    public boolean getPasswordPrompt()
    {
        return m_passwordPrompt;
    }

    public Integer getTimeoutInSec() {
        return m_timeoutInSec;
    }

    public boolean getSiteSpecified()
    {
        return m_siteSpecified;
    }

    public void setSiteSpecified(boolean siteSpecified)
    {
        m_siteSpecified = siteSpecified;
    }
}
