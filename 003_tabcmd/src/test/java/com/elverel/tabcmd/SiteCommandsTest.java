package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabcmd.http.HttpPostRequest;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Sites, domains, server settings, schedules, thumbnails, OpenID subjects and IdP certificates. */
class SiteCommandsTest extends StandInTest {
    /**
     * Runs listsites with the encryption-mode option and collects the text of the given child from
     * each site element, e.g. sites("url_namespace") gives one URL namespace per site.
     */
    private static List<String> sites(String field) {
        return run("listsites", "--get-extract-encryption-mode").getXMLResponse().selectNodes("/sites/site/" + field)
                .stream().map(node -> node.getText()).collect(Collectors.toList());
    }

    @Test
    void createSiteWithOptions() {
        // Options with values and plain flags are mixed; afterwards only the site URL is checked.
        run("createsite", "Sales Site", "--url", "sales", "--user-quota", "10", "--storage-quota", "2",
                "--site-mode", "-m", "16", "-e", "a@b.c", "-f", "Footer", "--allow-subscriptions",
                "--no-allow-web-authoring", "--allow-mobile-snapshots");
        // Two names without --url create two sites whose URL namespaces are the names themselves,
        // as the next assertion shows.
        run("createsite", "north", "south");
        assertTrue(sites("url_namespace").containsAll(List.of("sales", "north", "south")));
        assertEquals("--url can only be given with a single site name", refusal("createsite", "a", "b", "--url", "x"));
        // The duplicate name passes tabcmd's own checks and is refused by the server.
        assertEquals("A site named 'north' or with site ID 'north' already exists", serverRefusal("createsite", "north"));
    }

    @Test
    void editSiteRenames() {
        run("createsite", "Old Name", "--url", "old");
        // The site is addressed by its URL old, and --site-id changes that URL to new.
        run("editsite", "old", "--site-name", "New Name", "--site-id", "new", "--status", "suspended",
                "--user-quota", "5", "--no-allow-subscriptions", "--allow-livedb-connections-whitelist");
        assertTrue(sites("name").contains("New Name") && sites("url_namespace").contains("new"));
        // The refusal comes from giving two sites with --site-name, not from the whitelist flag.
        assertEquals("--site-name can only be given with a single site", refusal("editsite", "a", "b", "--site-name", "c",
                "--no-allow-livedb-connections-whitelist"));
    }

    @Test
    void deleteSiteMonitorsJob() {
        run("createsite", "Doomed");
        // deletesite returns the monitored job, and its final status text names the site.
        assertEquals("Deleted site 'Doomed'", HttpUtils.getJobStatusFromResponse(run("deletesite", "Doomed")));
        // The site of the current session, Default, is refused by tabcmd before any request.
        assertEquals("You cannot delete the site you are logged into", refusal("deletesite", "Default"));
        // A second delete reaches the server, which no longer has the site.
        assertEquals("Site 'Doomed' not found", serverRefusal("deletesite", "Doomed"));
    }

    @Test
    void listSitesShowsDefaultSite() {
        HttpRequest request = run("listsites");
        // The XPath picks Default by name; its URL namespace is the empty string.
        assertEquals("", text(request, "/sites/site[name='Default']/url_namespace"));
    }

    @Test
    void extractEncryptionModes() {
        run("createsite", "Vault");
        run("encryptextracts", "Vault");
        assertEquals("enabled", text(run("listsites"), "/sites/site[name='Vault']/extract_encryption_mode"));
        // Re-encrypting is accepted while encryption is enabled; after decrypting, the server
        // refuses it.
        run("reencryptextracts", "Vault");
        run("decryptextracts", "Vault");
        assertEquals("disabled", text(run("listsites"), "/sites/site[name='Vault']/extract_encryption_mode"));
        assertEquals("The extracts of site 'Vault' are not encrypted", serverRefusal("reencryptextracts", "Vault"));
        assertEquals("Site 'Nowhere' not found", serverRefusal("encryptextracts", "Nowhere"));
    }

    @Test
    void listAndEditDomains() {
        // The nickname comes back as the domain's shortname.
        assertEquals("LOC", text(run("editdomain", "--id", "1", "--nickname", "LOC", "--name", "Local"),
                "/domain/shortname"));
        assertEquals("Local", text(run("listdomains"), "/domains/domain[id='1']/name"));
        // editdomain needs at least one of --nickname and --name.
        assertEquals("Give --nickname, --name or both", refusal("editdomain", "--id", "1"));
    }

    @Test
    void setTurnsSettingOnAndOff() {
        // A leading "!" turns the setting off: which holds the name without "!", and val is "0";
        // without "!" val is "1".
        HttpPostRequest off = (HttpPostRequest) run("set", "!feature");
        assertEquals("feature", off.getUrlParams().get("which").getValue());
        assertEquals("0", off.getUrlParams().get("val").getValue());
        assertEquals("1", ((HttpPostRequest) run("set", "feature")).getUrlParams().get("val").getValue());
        // set takes exactly one setting name.
        assertEquals("set requires a setting name", refusal("set"));
        assertEquals("set takes a single setting name", refusal("set", "a", "b"));
    }

    @Test
    void runSchedule() {
        // The result of runschedule is read as a message in error-style XML.
        assertTrue(HttpUtils.getMessageFromErrorXml(run("runschedule", "Hourly").getResponseString())
                .startsWith("Schedule 'Hourly' started"));
        assertEquals("Schedule 'Never' not found", serverRefusal("runschedule", "Never"));
    }

    @Test
    void upgradeThumbnailsAsksFirst() {
        // System.in is replaced to answer the confirmation prompt and is restored in finally so
        // that later tests read real input.
        InputStream in = System.in;
        try {
            System.setIn(new ByteArrayInputStream("0\n".getBytes(StandardCharsets.UTF_8)));
            // Answering "0" declines: run returns null, and --stop then finds no upgrade running.
            assertNull(run("upgradethumbnails"));
            assertEquals("No thumbnail upgrade is running", serverRefusal("upgradethumbnails", "--stop"));
            // "maybe" does not start an upgrade either, as the next refusal shows.
            System.setIn(new ByteArrayInputStream("maybe\n".getBytes(StandardCharsets.UTF_8)));
            run("upgradethumbnails");
            assertEquals("No thumbnail upgrade is running", serverRefusal("upgradethumbnails", "--stop"));
            // "1" confirms, so the following --stop has an upgrade to stop.
            System.setIn(new ByteArrayInputStream("1\n".getBytes(StandardCharsets.UTF_8)));
            run("upgradethumbnails");
            run("upgradethumbnails", "--stop");
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void resetOpenIdSubjects() {
        assertEquals("Reset the OpenID subject of user 'admin'",
                HttpUtils.getMessageFromErrorXml(run("reset_openid_sub", "--target-username", "admin").getResponseString()));
        assertTrue(HttpUtils.getMessageFromErrorXml(run("reset_openid_sub", "--all").getResponseString())
                .startsWith("Reset the OpenID subjects of"));
        assertEquals("User 'ghost' not found", serverRefusal("reset_openid_sub", "--target-username", "ghost"));
    }

    @Test
    void validateIdpMetadataListsReportedSites() {
        run("createsite", "Idp One", "--url", "idp1");
        // --digest-algorithms and --site-names each take several values; the two named sites give
        // two site elements.
        HttpRequest request = run("validateidpmetadata", "--digest-algorithms", "sha1", "sha256",
                "--min-allowed-rsa-key-size", "1024", "--min-allowed-elliptic-curve-size", "256",
                "--site-names", "idp1", "Default");
        assertEquals(2, request.getXMLResponse().selectNodes("/sites/site").size());
        // Without --site-names the response lists no site.
        assertTrue(run("validateidpmetadata", "--digest-algorithms", "sha1").getXMLResponse()
                .selectNodes("/sites/site").isEmpty());
        // The non-integer size is refused by tabcmd's option parsing.
        assertEquals("'big' is not an integer, as option --min-allowed-rsa-key-size requires",
                refusal("validateidpmetadata", "--min-allowed-rsa-key-size", "big"));
    }
}
