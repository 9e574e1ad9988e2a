/*
 * Tests user and group commands, feeding them CSV files that file writes to the shared temp
 * directory. Results are read as job status text or as a message in error-style XML, and failures
 * through refusal or serverRefusal. Some tests log in as other users, which replaces the saved
 * session, so backToAdmin logs admin in again after each test. Users and groups created here stay
 * on the shared server.
 */
package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Users of the server and of sites, from CSV files, and groups. */
class UserCommandsTest extends StandInTest {
    @AfterEach
    void backToAdmin() {
        loginAdmin();
    }

    private static String status(HttpRequest request) {
        return HttpUtils.getJobStatusFromResponse(request);
    }

    private static String message(HttpRequest request) {
        return HttpUtils.getMessageFromErrorXml(request.getResponseString());
    }

    @Test
    void createUsersWhoCanThenLogIn() throws Exception {
        String csv = file("new.csv", "ann,annpw,Ann A\nben,benpw\n,nameless\ncid\n");
        assertEquals("Added 2 users to site 'Default' (2 new); rows not used: line 3: no user name; "
                + "line 4: user 'cid' needs a password", status(run("createusers", csv, "--role", "Publisher",
                "--no-complete")));
        assertEquals("ann", text(run("login", "-s", s_url, "-u", "ann", "-p", "annpw"), "//user/name"));
    }

    @Test
    void createUsersRules() throws Exception {
        String csv = file("bad.csv", "dan,danpw\n,nameless\n");
        // Without --no-complete, the single bad row stops the whole file, so even dan is not
        // added.
        assertTrue(status(run("createusers", csv)).startsWith("No users added: line 2: no user name"));
        // --nowait returns the queued job at 0 percent.
        HttpRequest queued = run("createusers", csv, "--nowait", "--silent-progress", "--no-complete");
        assertEquals("0", text(queued, "/job_status/percent_complete"));
        assertEquals("createusers requires a CSV file", refusal("createusers"));
        // A path that does not exist is refused by tabcmd before any request.
        assertTrue(refusal("createusers", s_dir.resolve("none.csv").toString()).startsWith("File not found"));
        assertTrue(refusal("createusers", csv, "--role", "Boss").contains("does not accept the value 'Boss'"));
    }

    @Test
    void createSiteUsersJoinTheSite() throws Exception {
        run("createsite", "Crew", "--url", "crew");
        // Logging in on crew makes it the site that createsiteusers adds to.
        run("login", "-s", s_url, "-u", "admin", "-p", "secret", "-t", "crew");
        String csv = file("crew.csv", "fay,faypw,Fay F\n");
        // --license, --admin-type and --no-publisher take the place of --role here.
        assertEquals("Added 1 users to site 'Crew' (1 new)", status(run("createsiteusers", csv, "--license",
                "viewer", "--admin-type", "site", "--no-publisher", "--complete")));
        run("createsiteusers", file("saml.csv", "gus\n"), "--role", "Viewer", "--auth-type", "SAML", "--nowait");
        // Logging in as fay on crew with her CSV password proves she became a member.
        assertEquals("crew", text(run("listsites", "-u", "fay", "-p", "faypw", "-t", "crew"), "/sites/site/url_namespace"));
        // --role cannot be mixed with the finer license and admin options.
        assertEquals("--role cannot be combined with --license, --admin-type or --[no-]publisher",
                refusal("createsiteusers", csv, "--role", "Viewer", "--publisher"));
    }

    @Test
    void deleteUsersFromServerAndSite() throws Exception {
        run("createusers", file("pair.csv", "hal,halpw\nivy,ivypw\n"));
        // deletesiteusers removes hal from Default only; ivy stays.
        assertEquals("Removed 1 users from site 'Default'", message(run("deletesiteusers", file("hal.csv", "hal\n"))));
        // Without --no-complete, the unknown ghost makes the server refuse the whole file; \R
        // splits at any line break so that only the first line is compared.
        assertEquals("No users deleted", serverRefusal("deleteusers", file("ghost.csv", "ivy\nghost\n")).split("\\R")[0]);
        // With --no-complete, ivy is deleted and ghost is reported on its own line; the ghost.csv
        // written above is reused.
        assertEquals("Deleted 1 users from the server" + System.lineSeparator() + "no user 'ghost'",
                message(run("deleteusers", s_dir.resolve("ghost.csv").toString(), "--no-complete")));
        // ivy no longer exists, so her login fails.
        assertEquals("Invalid user name or password", refusal("login", "-s", s_url, "-u", "ivy", "-p", "ivypw"));
    }

    @Test
    void createAndDeleteGroups() {
        // One call creates both groups with the same role.
        run("creategroup", "red", "blue", "--role", "Interactor");
        assertEquals("Group 'red' already exists", serverRefusal("creategroup", "red"));
        run("deletegroup", "red", "blue");
        assertEquals("Group 'red' not found", serverRefusal("deletegroup", "red"));
    }

    @Test
    void addAndRemoveGroupMembers() throws Exception {
        run("createusers", file("members.csv", "jo,jopw\nkim,kimpw\n"));
        run("creategroup", "team");
        String members = s_dir.resolve("members.csv").toString();
        assertEquals("Added 2 users to group 'team'; it has 2 members", message(run("addusers", "team", "--users", members)));
        String partly = file("partly.csv", "jo\nnobody\n");
        // nobody is unknown: without --no-complete nothing changes, and with it only jo is
        // removed, leaving kim.
        assertEquals("Group 'team' not changed", serverRefusal("removeusers", "team", "--users", partly).split("\\R")[0]);
        assertTrue(message(run("removeusers", "team", "--users", partly, "--no-complete"))
                .startsWith("Removed 1 users from group 'team'; it has 1 members"));
        // An empty CSV is refused by tabcmd itself.
        assertTrue(refusal("addusers", "team", "--users", file("empty.csv", "")).endsWith("is empty"));
    }

    @Test
    void syncGroupWithRole() {
        // The group has 0 members, and the status text reports the site role and the license mode
        // the server applied.
        assertEquals("Synchronized group 'directory': 0 members, site role Explorer, license granted on-sync",
                status(run("syncgroup", "directory", "--role", "Interactor", "--overwritesiterole",
                        "--grant-license-mode", "on-sync")));
        // Even with no options, the sync reports the same status prefix.
        assertTrue(status(run("syncgroup", "directory", "--silent-progress", "--no-complete"))
                .startsWith("Synchronized group 'directory'"));
        // The ServerAdministrator role is refused by tabcmd before any request.
        assertEquals("A group cannot be given the ServerAdministrator role",
                refusal("syncgroup", "directory", "--role", "ServerAdministrator"));
    }
}
