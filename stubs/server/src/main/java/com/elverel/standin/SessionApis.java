/*
 * Stand-in for the content server that tabcmd talks to: the API list, login and logout, the first
 * administrator, the public key, the default project and job status.
 */
package com.elverel.standin;

import com.elverel.standin.StandInServer.Answer;
import com.elverel.standin.StandInServer.Api;
import com.elverel.standin.StandInServer.Fail;
import com.elverel.standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

final class SessionApis {
    static final String API_VERSION = "0.31";
    /** Paths answered without a live session. */
    static final Set<String> PUBLIC_PATHS = Set.of("/auth", "/auth/login", "/auth/logout", "/create/initial_user");
    /** Every API the client knows, by name, with the URL this server answers it at. */
    static final Map<String, String> API_URLS = new LinkedHashMap<>();

    static {
        String[] apis = {
            "AddUsersToGroupUrl", "/upload_add_or_remove_users/groups",
            "ClientCertificateLoginUrl", "/auth/client_certificate_login",
            "CreateExtractForDatasourceUrl", "/create_extracts/datasources",
            "CreateExtractForWorkbookUrl", "/create_extracts/workbooks",
            "CreateGroupUrl", "/create/groups",
            "CreateProjectUrl", "/create/projects",
            "CreateSiteUrl", "/create/sites",
            "CreateSiteUsersUrl", "/upload_action/users",
            "CreateUsersUrl", "/upload_action/system_users",
            "DecryptSiteExtractsUrl", "/decrypt_extracts/sites",
            "DefaultProjectUrl", "/projects/default",
            "DeleteDatasourceUrl", "/delete_by_name/datasources",
            "DeleteExtractForDatasourceUrl", "/delete_extracts/datasources",
            "DeleteExtractForWorkbookUrl", "/delete_extracts/workbooks",
            "DeleteGroupUrl", "/destroy_by_name/groups",
            "DeleteProjectUrl", "/delete/projects",
            "DeleteSiteUrl", "/delete/sites",
            "DeleteUsersUrl", "/upload_delete/system_users",
            "DeleteSiteUsersUrl", "/upload_delete/users",
            "DeleteWorkbookUrl", "/delete_by_name/workbooks",
            "EditDomainUrl", "/do_edit/domains",
            "EditSiteUrl", "/do_edit/sites",
            "EncryptSiteExtractsUrl", "/encrypt_extracts/sites",
            "FileUploadAppendUrl", "/file_uploads/%s/write",
            "FileUploadCreateUrl", "/file_uploads/create",
            "FileUploadStatusUrl", "/file_uploads/%s/status",
            "GetJobStatusUrl", "/get_job_status",
            "GetUserUrl", "/users/current",
            "InitialUserUrl", "/create/initial_user",
            "LoginUrl", "/auth/login",
            "LogoutUrl", "/auth/logout",
            "ListDomainsUrl", "/list/domains",
            "ListSitesUrl", "/list/sites",
            "MonitorJobUrl", "/monitor/users",
            "MaterializedViewsUpdateWorkbookUrl", "/materialized_views/update/workbook",
            "GetPublicKeyUrl", "/auth/pubkey",
            "CreateDSPublishUrl", "/create/datasources",
            "CreateDatasourceJobUrl", "/create/datasource/job",
            "CreateWorkbooksUrl", "/create/workbooks",
            "CreateWorkbookJobUrl", "/create/workbook/job",
            "PublishSamplesUrl", "/publish/samples",
            "ReencryptSiteExtractsUrl", "/reencrypt_extracts/sites",
            "RefreshDatasourceUrl", "/refresh_extracts/datasources",
            "RefreshWorkbookUrl", "/refresh_extracts/workbooks",
            "RemoveUsersFromGroupUrl", "/upload_add_or_remove_users/groups",
            "ResetOpenIdSubUrl", "/auth/reset_openid_sub",
            "ResetAllOpenIdSubsUrl", "/auth/reset_all_openid_subs",
            "RunScheduleUrl", "/run/schedules",
            "SetSettingUrl", "/prefs/set_setting",
            "SyncGroupUrl", "/group_chosen/groups",
            "UpdateDSPublishUrl", "/update/datasources",
            "UpgradeThumbnailsUrl", "/run/upgradethumbnails",
            "ValidateSiteSamlIdpCertificatesUrl", "/validate/sitesaml_idp_certificates",
        };
        for (int i = 0; i < apis.length; i += 2) {
            API_URLS.put(apis[i], apis[i + 1]);
        }
    }

    private final State m_state;

    SessionApis(State state) {
        m_state = state;
    }

    void register(Map<String, Api> apis) {
        apis.put("/auth", this::authInfo);
        apis.put("/auth/login", this::login);
        apis.put("/auth/logout", this::logout);
        apis.put("/create/initial_user", this::initialUser);
        apis.put("/auth/pubkey", this::publicKey);
        apis.put("/projects/default", request -> Answer.xml(Xml.el("project", Xml.el("name", State.DEFAULT_PROJECT))));
        // Both job-status paths always answer the job as finished, at percent_complete 100,
        // however the job was created; a real server reports a running job's progress.
        apis.put("/monitor/users", request -> jobStatus(job(request.param("job_id")), true));
        apis.put("/get_job_status", request -> jobStatus(job(request.param("job_luid")), true));
    }

    private Answer authInfo(Request request) {
        String token = m_state.newId();
        m_state.authenticityTokens.add(token);
        RSAPublicKey key = (RSAPublicKey) m_state.keyPair.getPublic();
        String apiList = API_URLS.entrySet().stream()
                .map(api -> Xml.el(api.getKey(), Xml.el("url", api.getValue()), Xml.el("ssl", "no")))
                .collect(Collectors.joining());
        // product_version and build are fixed text here, where a real server reports its own
        // release.
        return Answer.xml(Xml.el("authinfo",
                Xml.el("version", Xml.el("api_version", API_VERSION), Xml.el("product_version", "stand-in"),
                        Xml.el("build", "stand-in")),
                Xml.el("modulus", key.getModulus().toString(16)),
                Xml.el("exponent", key.getPublicExponent().toString(16)),
                Xml.el("authenticity_token", token),
                Xml.el("api", apiList)));
    }

    private Answer login(Request request) throws Exception {
        checkAuthenticityToken(request.param("authenticity_token"));
        State.User user = m_state.users.get(request.required("username"));
        if (user == null || !user.password.equals(decrypt(request.required("crypted")))) {
            return loginError("Invalid user name or password", "");
        }
        // Without target_site, the site is the one in the request's path.
        String target = request.param("target_site") != null ? request.param("target_site")
                : request.siteNamespace != null ? request.siteNamespace : "";
        State.Site site = m_state.sites.get(target);
        if (site == null) {
            return loginError("Site '" + target + "' not found", "");
        }
        if (!user.serverAdmin && !user.siteRoles.containsKey(target)) {
            String sites = m_state.sites.values().stream()
                    .filter(s -> user.serverAdmin || user.siteRoles.containsKey(s.namespace))
                    .map(s -> Xml.attrs("site", "id", s.namespace).replace("/>", ">" + Xml.escape(s.name) + "</site>"))
                    .collect(Collectors.joining());
            return loginError("User '" + user.name + "' is not a member of site '" + target + "'", sites);
        }
        if (!user.serverAdmin && site.status.equals("suspended")) {
            return loginError("Site '" + site.name + "' is suspended", "");
        }
        // A session stays valid until logout or until its site is deleted; nothing here times it
        // out, unlike a real server.
        State.Session session = new State.Session(m_state.newId(), m_state.newId(), m_state.newId(), user, site);
        m_state.sessions.put(session.id, session);
        return Answer.xml(Xml.el("successful_login",
                Xml.el("authenticity_token", session.authenticityToken),
                Xml.el("user", Xml.el("name", user.name), Xml.el("site_displayname", site.name),
                        Xml.el("site_namespace", site.namespace),
                        Xml.el("site_prefix", site.namespace.isEmpty() ? "" : "/t/" + site.namespace))))
                .header("Set-Cookie", "workgroup_session_id=" + session.id + "; Path=/; HttpOnly")
                .header("Set-Cookie", "XSRF-TOKEN=" + session.csrfToken + "; Path=/");
    }

    /** Login failures are answered as documents that the client reads for its message. */
    private Answer loginError(String message, String sites) {
        return Answer.xml(Xml.el("error", Xml.el("message", message), sites.isEmpty() ? "" : Xml.el("sites", sites)));
    }

    private Answer logout(Request request) {
        m_state.sessions.remove(request.cookies.get("workgroup_session_id"));
        return Answer.xml(Xml.el("logout", ""));
    }

    private Answer initialUser(Request request) throws Exception {
        checkAuthenticityToken(request.param("session_id"));
        if (!m_state.users.isEmpty()) {
            throw new Fail(409, "The initial administrator already exists");
        }
        String name = request.required("username");
        State.User user = new State.User(name, decrypt(request.required("encrypted_password")),
                request.param("display_name"));
        user.serverAdmin = true;
        user.siteRoles.put("", "SiteAdministratorCreator");
        m_state.users.put(name, user);
        return Answer.xml(Xml.el("user", Xml.el("name", name)));
    }

    private Answer publicKey(Request request) {
        RSAPublicKey key = (RSAPublicKey) m_state.keyPair.getPublic();
        return Answer.xml(Xml.el("keyinfo", Xml.el("modulus", key.getModulus().toString(16)),
                Xml.el("exponent", key.getPublicExponent().toString(16)),
                Xml.el("supported_symmetric_algorithms", "AES256GCM")));
    }

    private void checkAuthenticityToken(String token) {
        if (token == null || !m_state.authenticityTokens.contains(token)) {
            throw new Fail(403, "Invalid authenticity token");
        }
    }

    /** Decrypts hex text that the client encrypted with this server's public key. */
    String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, m_state.keyPair.getPrivate());
        return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    private State.Job job(String id) {
        State.Job job = m_state.jobs.get(id);
        if (job == null) {
            throw new Fail(404, "Job '" + id + "' not found");
        }
        return job;
    }

    /** The job's status document: queued, or done with its status text and outcome. */
    static Answer jobStatus(State.Job job, boolean done) {
        if (!done) {
            return Answer.xml(Xml.el("job_status", Xml.el("job_id", job.id), Xml.el("job_type", job.type),
                    Xml.el("percent_complete", "0")));
        }
        return Answer.xml(Xml.el("job_status", Xml.el("job_id", job.id), Xml.el("job_type", job.type),
                Xml.el("percent_complete", "100"), Xml.el("status", job.status),
                Xml.el("success", String.valueOf(job.success)),
                job.success ? "" : job.error == null ? Xml.el("error", Xml.el("message", "The job failed"),
                        Xml.el("details", job.status)) : Xml.el("error", Xml.el("message", job.error), Xml.el("details", ""))));
    }

    /** The answer whose message the client prints: an error/message document. */
    static Answer message(String message, String details) {
        return Answer.xml(Xml.el("error", Xml.el("message", message), Xml.el("details", details)));
    }

    static void requireServerAdmin(Request request) {
        if (!request.session.user.serverAdmin) {
            throw new Fail(403, "User '" + request.session.user.name + "' is not a server administrator");
        }
    }

    static void requireSiteAdmin(Request request) {
        String role = request.session.user.siteRoles.getOrDefault(request.session.site.namespace, "");
        if (!request.session.user.serverAdmin && !role.startsWith("SiteAdministrator")) {
            throw new Fail(403, "User '" + request.session.user.name + "' is not an administrator of this site");
        }
    }

}
