package com.elverel.tabcmd.xmlmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the ApiDataList complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiDataList", propOrder = {
    "api"
})
public class ApiDataList {

    // Required means the schema expects at least one api element, but the field itself stays null
    // until getApi is first called or JAXB fills it while unmarshalling.
    @XmlElement(required = true)
    protected List<ApiData> api;

    /**
     * Gets the value of the api property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the api property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getApi().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ApiData }
     *
     *
     */
    public List<ApiData> getApi() {
        // Lazy creation lets callers add items without a null check. A list read back with no api
        // elements still yields an empty list here, never null.
        if (api == null) {
            api = new ArrayList<ApiData>();
        }
        return api;
    }

}
