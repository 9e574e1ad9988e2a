/*
 * Lists the server endpoints as enum constants, each holding an API name and a default URL path,
 * either of which may be null. At class load a static block indexes every constant by its API
 * name, so getByApiName can turn a name back into its constant. getApiVersion returns one XML API
 * version string shared by all constants.
 */
package com.elverel.tabcmd;

import com.google.common.collect.Maps;

import java.util.Map;

public enum ServerApi {
    /**
     * ADD_USER and REMOVE_USERS share one default path and differ only in their API names.
     */
    ADD_USER("AddUsersToGroupUrl", "/upload_add_or_remove_users/groups"),
    /**
     * AUTH has no API name, so the map stores it under the null key.
     */
    AUTH(null, "/auth"),
    CLIENT_CERTIFICATE_LOGIN("ClientCertificateLoginUrl", "/auth/client_certificate_login"),
    CREATE_EXTRACT_DATASOURCE("CreateExtractForDatasourceUrl", "/create_extracts/datasources"),
    CREATE_EXTRACT_WORKBOOK("CreateExtractForWorkbookUrl", "/create_extracts/workbooks"),
    CREATE_GROUP("CreateGroupUrl", "/create/groups"),
    CREATE_PROJECT("CreateProjectUrl", "/create/projects"),
    CREATE_SITE("CreateSiteUrl", "/create/sites"),
    CREATE_SITE_USERS("CreateSiteUsersUrl", "/upload_action/users"),
    CREATE_USERS("CreateUsersUrl", "/upload_action/system_users"),
    DECRYPT_SITE_EXTRACTS("DecryptSiteExtractsUrl", "/decrypt_extracts/sites"),
    /**
     * DEFAULT_PROJECT, DELETE_SITE_USERS, EDIT_DOMAIN, GET_USER, INITIAL_USER and LIST_DOMAINS
     * have no default path, so getDefaultUrl returns null for them.
     */
    DEFAULT_PROJECT("DefaultProjectUrl", null),
    DELETE_DATASOURCE("DeleteDatasourceUrl", "/delete_by_name/datasources"),
    DELETE_EXTRACT_DATASOURCE("DeleteExtractForDatasourceUrl", "/delete_extracts/datasources"),
    DELETE_EXTRACT_WORKBOOK("DeleteExtractForWorkbookUrl", "/delete_extracts/workbooks"),
    DELETE_GROUP("DeleteGroupUrl", "/destroy_by_name/groups"),
    DELETE_PROJECT("DeleteProjectUrl", "/delete/projects"),
    DELETE_SITE("DeleteSiteUrl", "/delete/sites"),
    DELETE_USERS("DeleteUsersUrl", "/upload_delete/system_users"),
    DELETE_SITE_USERS("DeleteSiteUsersUrl", null),
    DELETE_WORKBOOK("DeleteWorkbookUrl", "/delete_by_name/workbooks"),
    EDIT_DOMAIN("EditDomainUrl", null),
    EDIT_SITE("EditSiteUrl", "/do_edit/sites"),
    ENCRYPT_SITE_EXTRACTS("EncryptSiteExtractsUrl", "/encrypt_extracts/sites"),
    /**
     * The %s in the append and status paths is a format slot for an id that the caller fills in.
     */
    FILE_UPLOAD_APPEND("FileUploadAppendUrl", "/file_uploads/%s/write"),
    FILE_UPLOAD_CREATE("FileUploadCreateUrl", "/file_uploads/create"),
    FILE_UPLOAD_STATUS("FileUploadStatusUrl", "/file_uploads/%s/status"),
    GET_JOB_STATUS("GetJobStatusUrl", "/get_job_status"),
    GET_USER("GetUserUrl", null),
    INITIAL_USER("InitialUserUrl", null),
    LOGIN("LoginUrl", "/auth/login"),
    LOGOUT("LogoutUrl", "/auth/logout"),
    LIST_DOMAINS("ListDomainsUrl", null),
    LIST_SITES("ListSitesUrl", "/list/sites"),
    MONITOR_JOB("MonitorJobUrl", "/monitor/users"),
    MATERIALIZED_VIEWS_UPDATE_WORKBOOK("MaterializedViewsUpdateWorkbookUrl", "/materialized_views/update/workbook"),
    PUBLIC_KEY("GetPublicKeyUrl", "/auth/pubkey"),
    PUBLISH_DATASOURCE("CreateDSPublishUrl", "/create/datasources"),
    PUBLISH_DATASOURCE_JOB("CreateDatasourceJobUrl", "/create/datasource/job"),
    PUBLISH_WORKBOOK("CreateWorkbooksUrl", "/create/workbooks"),
    PUBLISH_WORKBOOK_JOB("CreateWorkbookJobUrl", "/create/workbook/job"),
    PUBLISH_SAMPLES("PublishSamplesUrl", "/publish/samples"),
    REENCRYPT_SITE_EXTRACTS("ReencryptSiteExtractsUrl", "/reencrypt_extracts/sites"),
    REFRESH_DATASOURCE("RefreshDatasourceUrl", "/refresh_extracts/datasources"),
    REFRESH_WORKBOOK("RefreshWorkbookUrl", "/refresh_extracts/workbooks"),
    REMOVE_USERS("RemoveUsersFromGroupUrl", "/upload_add_or_remove_users/groups"),
    RESET_OPENID_SUB("ResetOpenIdSubUrl", "/auth/reset_openid_sub"),
    RESET_ALL_OPENID_SUBS("ResetAllOpenIdSubsUrl", "/auth/reset_all_openid_subs"),
    RUN_SCHEDULE("RunScheduleUrl", "/run/schedules"),
    SET_SETTING("SetSettingUrl", "/prefs/set_setting"),
    SYNC_GROUP("SyncGroupUrl", "/group_chosen/groups"),
    UPDATE_DATASOURCE("UpdateDSPublishUrl", "/update/datasources"),
    UPGRADE_THUMBNAILS("UpgradeThumbnailsUrl", "/run/upgradethumbnails"),
    VALIDATE_SITESAML_IDP_CERTIFICATES("ValidateSiteSamlIdpCertificatesUrl", "/validate/sitesaml_idp_certificates");

    /**
     * A single version string returned by getApiVersion and shared by every constant.
     */
    private static final String XML_API_VERSION = "0.31";

    /**
     * Must be declared before the static block: enum constants are built first and the other
     * static initializers then run in text order, so a later declaration would leave the map null
     * when the block runs.
     */
    private static Map<String, ServerApi> s_apiMap = Maps.newHashMap();

    static {
        // API names have to be unique, because a repeated name would leave only the later constant
        // reachable by lookup.
        for (ServerApi serverApi : values()) {
            s_apiMap.put(serverApi.m_apiName, serverApi);
        }
    }

    private String m_apiName;
    private String m_defaultUrl;

    ServerApi(String apiName, String defaultUrl) {
        m_apiName = apiName;
        m_defaultUrl = defaultUrl;
    }

    public String getApiName() {
        return m_apiName;
    }

    public String getDefaultUrl() {
        return m_defaultUrl;
    }

    public static String getApiVersion() {
        return XML_API_VERSION;
    }

    /**
     * Returns null for an unknown name; because HashMap accepts a null key, getByApiName(null)
     * returns AUTH.
     */
    public static ServerApi getByApiName(String apiName) {
        return s_apiMap.get(apiName);
    }
}
