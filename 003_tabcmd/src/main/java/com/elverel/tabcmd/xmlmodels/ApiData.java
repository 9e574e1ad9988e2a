/*
 * Maps the ApiData XML type through JAXB field access. The elements come in the order name, url,
 * ssl. name and url are marked required, and ssl is a plain boolean that stays false when the
 * element is absent.
 */
package com.elverel.tabcmd.xmlmodels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the ApiData complex type: one server API, its URL and whether it needs SSL.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiData", propOrder = {
    "name",
    "url",
    "ssl"
})
public class ApiData {

    // required affects the generated schema; unmarshalling without schema validation still accepts
    // a document that lacks the element and leaves the field null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String url;
    protected boolean ssl;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setSsl(boolean value) {
        this.ssl = value;
    }
}
