package com.elverel.tabcmd.xmlmodels;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.elverel.tabcmd.xmlmodels package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * The empty namespace URI puts the session element in no namespace, so documents must use a
     * bare session tag with no prefix or default namespace.
     */
    private final static QName SESSION_QNAME = new QName("", "session");
    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.elverel.tabcmd.xmlmodels
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SerializedSessionData }
     */
    public SerializedSessionData createSerializedSessionData() {
        // Each factory call returns a fresh instance with every field unset. Nothing is shared
        // between calls.
        return new SerializedSessionData();
    }

    /**
     * Create an instance of {@link ApiDataList }
     */
    public ApiDataList createApiDataList() {
        return new ApiDataList();
    }

    /**
     * Create an instance of {@link ApiData }
     */
    public ApiData createApiData() {
        return new ApiData();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SerializedSessionData }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "session")
    public JAXBElement<SerializedSessionData> createSession(SerializedSessionData value) {
        // The null scope makes this a global element declaration. Marshalling a
        // SerializedSessionData directly needs this wrapper, because the class has a type
        // annotation but no root element annotation.
        return new JAXBElement<SerializedSessionData>(SESSION_QNAME, SerializedSessionData.class, null, value);
    }

}
