/*
 * Stand-in for the content server that tabcmd talks to: sites, domains, server settings,
 * schedules, thumbnails, OpenID subjects and SAML IdP certificate checks.
 */
package com.elverel.standin;

import com.elverel.standin.StandInServer.Answer;
import com.elverel.standin.StandInServer.Api;
import com.elverel.standin.StandInServer.Fail;
import com.elverel.standin.StandInServer.Request;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class SiteApis {
    /** The settings that createsite and editsite send, kept on the site as sent. */
    private static final List<String> SITE_SETTINGS = List.of("user_quota", "content_admin_mode", "storage_quota",
            "metrics_level", "custom_subscription_email", "custom_subscription_footer", "allow_subscriptions",
            "authoring_enabled", "sheet_image_enabled", "livedb_connections_whitelist_enabled",
            "refresh_token_enabled");
    /** Every site's IdP certificate, as the server has it: digest algorithm and key size. */
    private static final String IDP_DIGEST = "sha256";
    private static final int IDP_RSA_KEY_SIZE = 2048;

    private final State m_state;

    SiteApis(State state) {
        m_state = state;
    }

    void register(Map<String, Api> apis) {
        apis.put("/create/sites", this::createSite);
        apis.put("/do_edit/sites", this::editSite);
        apis.put("/delete/sites", this::deleteSite);
        apis.put("/list/sites", this::listSites);
        apis.put("/encrypt_extracts/sites", request -> setEncryption(request, "enabled"));
        apis.put("/decrypt_extracts/sites", request -> setEncryption(request, "disabled"));
        apis.put("/reencrypt_extracts/sites", request -> setEncryption(request, null));
        apis.put("/list/domains", this::listDomains);
        apis.put("/do_edit/domains", this::editDomain);
        apis.put("/prefs/set_setting", this::setSetting);
        apis.put("/run/schedules", this::runSchedule);
        apis.put("/run/upgradethumbnails", this::upgradeThumbnails);
        apis.put("/auth/reset_openid_sub", this::resetOpenIdSub);
        apis.put("/auth/reset_all_openid_subs", this::resetAllOpenIdSubs);
        apis.put("/validate/sitesaml_idp_certificates", this::validateIdpCertificates);
    }

    private Answer createSite(Request request) {
        SessionApis.requireServerAdmin(request);
        String name = request.required("site_name");
        String namespace = request.required("url_namespace");
        if (m_state.sites.containsKey(namespace)
                || m_state.sites.values().stream().anyMatch(site -> site.name.equalsIgnoreCase(name))) {
            throw new Fail(409, "A site named '" + name + "' or with site ID '" + namespace + "' already exists");
        }
        State.Site site = new State.Site(name, namespace);
        readSettings(request, site);
        m_state.sites.put(namespace, site);
        return Answer.xml(Xml.el("site", ""));
    }

    private void readSettings(Request request, State.Site site) {
        for (String setting : SITE_SETTINGS) {
            if (request.param(setting) != null) {
                site.settings.put(setting, request.param(setting));
            }
        }
    }

    private Answer editSite(Request request) {
        State.Site site = m_state.findSite(request.param("site_uid"));
        String mode = request.param("materialized_views_mode");
        if (mode != null) {
            SessionApis.requireSiteAdmin(request);
            site.materializedViewsMode = mode;
            return Answer.xml(Xml.el("site", Xml.el("materialized_views_mode", mode)));
        }
        SessionApis.requireServerAdmin(request);
        String name = request.param("site_name");
        String namespace = request.param("url_namespace");
        if (name != null && m_state.sites.values().stream().anyMatch(s -> s != site && s.name.equalsIgnoreCase(name))) {
            throw new Fail(409, "A site named '" + name + "' already exists");
        }
        if (namespace != null && !namespace.equals(site.namespace)) {
            if (m_state.sites.containsKey(namespace)) {
                throw new Fail(409, "A site with site ID '" + namespace + "' already exists");
            }
            m_state.sites.remove(site.namespace);
            m_state.users.values().forEach(user -> moveKey(user.siteRoles, site.namespace, namespace));
            site.namespace = namespace;
            m_state.sites.put(namespace, site);
        }
        if (name != null) {
            site.name = name;
        }
        if (request.param("status") != null) {
            site.status = request.param("status").toLowerCase();
        }
        readSettings(request, site);
        return Answer.xml(Xml.el("site", ""));
    }

    private static void moveKey(Map<String, String> map, String from, String to) {
        if (map.containsKey(from)) {
            map.put(to, map.remove(from));
        }
    }

    private Answer deleteSite(Request request) {
        SessionApis.requireServerAdmin(request);
        State.Site site = m_state.findSite(request.required("site_name"));
        if (site.namespace.isEmpty()) {
            throw new Fail(409, "The default site cannot be deleted");
        }
        if (site == request.session.site) {
            throw new Fail(409, "Site '" + site.name + "' is the site you are logged into");
        }
        m_state.sites.remove(site.namespace);
        m_state.users.values().forEach(user -> user.siteRoles.remove(site.namespace));
        m_state.sessions.values().removeIf(session -> session.site == site);
        State.Job job = m_state.addJob("delete_site", "Deleted site '" + site.name + "'", true);
        return SessionApis.jobStatus(job, false);
    }

    private Answer listSites(Request request) {
        State.User user = request.session.user;
        String sites = m_state.sites.values().stream()
                .filter(site -> user.serverAdmin || user.siteRoles.containsKey(site.namespace))
                .map(site -> Xml.el("site", Xml.el("name", site.name), Xml.el("url_namespace", site.namespace),
                        Xml.el("extract_encryption_mode", site.extractEncryptionMode)))
                .collect(Collectors.joining());
        return Answer.xml(Xml.el("sites", sites));
    }

    /** Sets the site's extract encryption mode; null re-encrypts extracts that are encrypted. */
    private Answer setEncryption(Request request, String mode) {
        SessionApis.requireServerAdmin(request);
        State.Site site = m_state.findSite(request.required("site_name"));
        if (mode == null && site.extractEncryptionMode.equals("disabled")) {
            throw new Fail(409, "The extracts of site '" + site.name + "' are not encrypted");
        }
        // The mode only changes in memory; no extract is actually encrypted, decrypted or
        // re-encrypted.
        site.extractEncryptionMode = mode == null ? "enabled" : mode;
        return Answer.xml(Xml.el("site", ""));
    }

    private Answer listDomains(Request request) {
        SessionApis.requireServerAdmin(request);
        return Answer.xml(Xml.el("domains",
                m_state.domains.stream().map(SiteApis::domainElement).collect(Collectors.joining())));
    }

    private static String domainElement(State.Domain domain) {
        return Xml.el("domain", Xml.el("id", String.valueOf(domain.id)), Xml.el("name", domain.name),
                Xml.el("shortname", domain.shortname));
    }

    private Answer editDomain(Request request) {
        SessionApis.requireServerAdmin(request);
        String id = request.required("domain_id");
        State.Domain domain = m_state.domains.stream().filter(d -> String.valueOf(d.id).equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Domain " + id + " not found"));
        if (request.param("domain_name") != null) {
            domain.name = request.param("domain_name");
        }
        if (request.param("domain_shortname") != null) {
            domain.shortname = request.param("domain_shortname");
        }
        return Answer.xml(domainElement(domain));
    }

    private Answer setSetting(Request request) {
        SessionApis.requireServerAdmin(request);
        m_state.settings.put(request.required("which"), request.required("val"));
        return Answer.xml(Xml.el("setting", ""));
    }

    private Answer runSchedule(Request request) {
        SessionApis.requireServerAdmin(request);
        String name = request.required("name");
        if (!m_state.schedules.containsKey(name)) {
            throw new Fail(404, "Schedule '" + name + "' not found");
        }
        State.Job job = m_state.addJob("run_schedule", "Ran schedule '" + name + "'", true);
        return SessionApis.message("Schedule '" + name + "' started: job " + job.id, "");
    }

    private Answer upgradeThumbnails(Request request) {
        SessionApis.requireServerAdmin(request);
        if (request.flag("stopJob")) {
            if (!m_state.thumbnailUpgradeRunning) {
                throw new Fail(409, "No thumbnail upgrade is running");
            }
            m_state.thumbnailUpgradeRunning = false;
            return SessionApis.message("Thumbnail upgrade stopped", "");
        }
        // Only a flag is set and workbooks are counted; no thumbnails are rendered, and the flag
        // stays set until a stopJob request clears it.
        m_state.thumbnailUpgradeRunning = true;
        long workbooks = m_state.sites.values().stream().mapToLong(site -> site.items.stream()
                .filter(item -> item.kind.equals("workbook")).count()).sum();
        return SessionApis.message("Thumbnail upgrade started for " + workbooks + " workbooks", "");
    }

    private Answer resetOpenIdSub(Request request) {
        SessionApis.requireServerAdmin(request);
        State.User user = m_state.findUser(request.required("username"));
        user.openIdSubject = null;
        return SessionApis.message("Reset the OpenID subject of user '" + user.name + "'", "");
    }

    private Answer resetAllOpenIdSubs(Request request) {
        SessionApis.requireServerAdmin(request);
        m_state.users.values().forEach(user -> user.openIdSubject = null);
        return SessionApis.message("Reset the OpenID subjects of " + m_state.users.size() + " users", "");
    }

    /** Lists the asked-for sites (all by default) whose IdP certificate falls below the given limits. */
    private Answer validateIdpCertificates(Request request) {
        SessionApis.requireServerAdmin(request);
        List<String> digests = split(request.param("digest_algorithms"));
        int minRsa = Integer.parseInt(request.query.getOrDefault("min_allowed_rsa_key_size", "-1"));
        List<String> names = split(request.param("site_names"));
        // Every site shares one fixed certificate here, sha256 with a 2048-bit RSA key, rather
        // than its own, so all asked-for sites are listed or none are: digest_algorithms=sha256 or
        // min_allowed_rsa_key_size=4096 lists them, while 2048 or the default -1 lists none.
        boolean weak = digests.contains(IDP_DIGEST) || minRsa > IDP_RSA_KEY_SIZE;
        String sites = m_state.sites.values().stream()
                .filter(site -> weak && (names.isEmpty() || names.contains(site.name) || names.contains(site.namespace)))
                .map(site -> Xml.el("site", Xml.el("name", site.name), Xml.el("url_namespace", site.namespace)))
                .collect(Collectors.joining());
        return Answer.xml(Xml.el("sites", sites));
    }

    /** Splits a list that the client joined with commas, a comma inside a value escaped by a backslash. */
    static List<String> split(String list) {
        if (list == null || list.isEmpty()) {
            return List.of();
        }
        return Arrays.stream(list.split("(?<!\\\\),")).map(value -> value.replace("\\,", ",").replace("\\\\", "\\"))
                .collect(Collectors.toList());
    }
}
