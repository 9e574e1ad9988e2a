package com.elverel.tabcmd.xmlmodels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for the SerializedSessionData complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SerializedSessionData", propOrder = {
    "username",
    "useCertificate",
    "baseUrl",
    "proxyHost",
    "proxyPort",
    "sessionId",
    "csrfToken",
    "apiVersion",
    "authenticityToken",
    "sitePrefix",
    "siteNamespace",
    "siteDisplayname",
    "updatedAt",
    "apis"
})
public class SerializedSessionData {

    // Required and nillable together mean a null username is written as an element marked xsi:nil
    // rather than left out, so the element is always present in the output.
    @XmlElement(required = true, nillable = true)
    protected String username;
    // A primitive boolean cannot be null, so this element is always written and reads back as
    // false when absent from the input.
    @XmlElement(name = "use-certificate")
    protected boolean useCertificate;
    @XmlElement(name = "base-url", required = true, nillable = true)
    protected String baseUrl;
    @XmlElement(name = "proxy-host", required = true, nillable = true)
    protected String proxyHost;
    // The Integer type allows a nil proxy port. A value of zero and a missing port therefore stay
    // distinct after a round trip.
    @XmlElement(name = "proxy-port", required = true, type = Integer.class, nillable = true)
    protected Integer proxyPort;
    @XmlElement(name = "session-id", required = true, nillable = true)
    protected String sessionId;
    @XmlElement(name = "csrf-token", required = true, nillable = true)
    protected String csrfToken;
    @XmlElement(name = "api-version", required = true, nillable = true)
    protected String apiVersion;
    @XmlElement(name = "authenticity-token", required = true, nillable = true)
    protected String authenticityToken;
    // Unlike the fields above, the site fields are not nillable. When null, the element is simply
    // left out, even though the schema marks it as required.
    @XmlElement(name = "site-prefix", required = true)
    protected String sitePrefix;
    @XmlElement(name = "site-namespace", required = true)
    protected String siteNamespace;
    @XmlElement(name = "site-displayname", required = true)
    protected String siteDisplayname;
    // The dateTime schema type fixes the lexical form, and the timezone is kept only if the
    // calendar carries one.
    @XmlElement(name = "updated-at", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar updatedAt;
    // Apis holds the ApiDataList wrapper, so the XML nests api elements inside an apis element. A
    // null wrapper omits the whole group.
    @XmlElement(required = true)
    protected ApiDataList apis;

    /**
     * Gets the value of the username property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the useCertificate property.
     *
     */
    public boolean isUseCertificate() {
        // When the use-certificate element was missing from the input, this returns the Java
        // default false.
        return useCertificate;
    }

    /**
     * Sets the value of the useCertificate property.
     *
     */
    public void setUseCertificate(boolean value) {
        this.useCertificate = value;
    }

    /**
     * Gets the value of the baseUrl property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the value of the baseUrl property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBaseUrl(String value) {
        this.baseUrl = value;
    }

    /**
     * Gets the value of the proxyHost property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Sets the value of the proxyHost property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * Gets the value of the proxyPort property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getProxyPort() {
        // This may return null, so callers that unbox it to int must check first.
        return proxyPort;
    }

    /**
     * Sets the value of the proxyPort property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setProxyPort(Integer value) {
        this.proxyPort = value;
    }

    /**
     * Gets the value of the sessionId property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the csrfToken property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCsrfToken() {
        return csrfToken;
    }

    /**
     * Sets the value of the csrfToken property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCsrfToken(String value) {
        this.csrfToken = value;
    }

    /**
     * Gets the value of the apiVersion property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Sets the value of the apiVersion property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setApiVersion(String value) {
        this.apiVersion = value;
    }

    /**
     * Gets the value of the authenticityToken property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAuthenticityToken() {
        return authenticityToken;
    }

    /**
     * Sets the value of the authenticityToken property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAuthenticityToken(String value) {
        this.authenticityToken = value;
    }

    /**
     * Gets the value of the sitePrefix property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSitePrefix() {
        return sitePrefix;
    }

    /**
     * Sets the value of the sitePrefix property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSitePrefix(String value) {
        this.sitePrefix = value;
    }

    /**
     * Gets the value of the siteNamespace property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSiteNamespace() {
        return siteNamespace;
    }

    /**
     * Sets the value of the siteNamespace property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSiteNamespace(String value) {
        this.siteNamespace = value;
    }

    /**
     * Gets the value of the siteDisplayname property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSiteDisplayname() {
        return siteDisplayname;
    }

    /**
     * Sets the value of the siteDisplayname property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSiteDisplayname(String value) {
        this.siteDisplayname = value;
    }

    /**
     * Gets the value of the updatedAt property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Sets the value of the updatedAt property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setUpdatedAt(XMLGregorianCalendar value) {
        this.updatedAt = value;
    }

    /**
     * Gets the value of the apis property.
     *
     * @return
     *     possible object is
     *     {@link ApiDataList }
     *
     */
    public ApiDataList getApis() {
        // This may return null when no apis element was read or set. Only getApi on the wrapper
        // creates an empty list lazily.
        return apis;
    }

    /**
     * Sets the value of the apis property.
     *
     * @param value
     *     allowed object is
     *     {@link ApiDataList }
     *
     */
    public void setApis(ApiDataList value) {
        // This stores the reference as given, so later changes to the passed list object show
        // through this session.
        this.apis = value;
    }

}
