/*
 * Stand-in for the content server that tabcmd talks to: users of the server and of sites, read
 * from the uploaded CSV files, and groups.
 */
package com.elverel.standin;

import com.elverel.standin.StandInServer.Answer;
import com.elverel.standin.StandInServer.Api;
import com.elverel.standin.StandInServer.Fail;
import com.elverel.standin.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserApis {
    private final State m_state;

    UserApis(State state) {
        m_state = state;
    }

    void register(Map<String, Api> apis) {
        apis.put("/upload_action/system_users", request -> importUsers(request, true));
        apis.put("/upload_action/users", request -> importUsers(request, false));
        apis.put("/upload_delete/system_users", this::deleteUsers);
        apis.put("/upload_delete/users", this::deleteSiteUsers);
        apis.put("/create/groups", this::createGroup);
        apis.put("/destroy_by_name/groups", this::deleteGroup);
        apis.put("/upload_add_or_remove_users/groups", this::addOrRemoveUsers);
        apis.put("/group_chosen/groups", this::syncGroup);
    }

    /** The rows of the uploaded CSV file, each split into trimmed fields; blank rows are left out. */
    private static List<String[]> rows(Request request) {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(request.file("uploaded_file"), StandardCharsets.UTF_8).split("\r?\n")) {
            String[] fields = line.split(",", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            rows.add(fields);
        }
        return rows;
    }

    private static String field(String[] row, int index) {
        return index < row.length ? row[index] : "";
    }

    /**
     * Creates users from the CSV lines (name, password, display name, license level, admin level,
     * publisher, email) on the server, and adds them to the current site. A new user needs a
     * password unless the site users sign in through SAML.
     */
    private Answer importUsers(Request request, boolean serverUsers) {
        if (serverUsers) {
            SessionApis.requireServerAdmin(request);
        } else {
            SessionApis.requireSiteAdmin(request);
        }
        boolean saml = "SAML".equals(request.param("auth_type"));
        List<String> problems = new ArrayList<>();
        List<String[]> accepted = new ArrayList<>();
        List<String[]> rows = rows(request);
        for (int line = 1; line <= rows.size(); line++) {
            String[] row = rows.get(line - 1);
            if (String.join("", row).isEmpty()) {
                continue;
            }
            if (field(row, 0).isEmpty()) {
                problems.add("line " + line + ": no user name");
            } else if (!m_state.users.containsKey(row[0]) && field(row, 1).isEmpty() && !saml) {
                problems.add("line " + line + ": user '" + row[0] + "' needs a password");
            } else {
                accepted.add(row);
            }
        }
        if (request.flag("with_transaction") && !problems.isEmpty()) {
            State.Job job = m_state.addJob("import_users", "No users added: " + String.join("; ", problems), false);
            return SessionApis.jobStatus(job, false);
        }
        int created = 0;
        for (String[] row : accepted) {
            State.User user = m_state.users.get(row[0]);
            if (user == null) {
                user = new State.User(row[0], field(row, 1), field(row, 2).isEmpty() ? row[0] : row[2]);
                m_state.users.put(user.name, user);
                created++;
            }
            user.serverAdmin |= request.flag("system_admin") || field(row, 4).equalsIgnoreCase("system");
            user.siteRoles.put(request.session.site.namespace, siteRole(request, row));
        }
        String status = String.format("Added %d users to site '%s' (%d new)", accepted.size(),
                request.session.site.name, created);
        if (!problems.isEmpty()) {
            status += "; rows not used: " + String.join("; ", problems);
        }
        return SessionApis.jobStatus(m_state.addJob("import_users", status, true), false);
    }

    /** The --role given, else the one the older options or the CSV line describe. */
    private static String siteRole(Request request, String[] row) {
        if (request.param("site_role") != null) {
            return request.param("site_role");
        }
        if ("site".equals(request.param("admin"))) {
            return "SiteAdministrator";
        }
        String level = request.param("level") != null ? request.param("level") : field(row, 3);
        return level.isEmpty() ? "Unlicensed" : Character.toUpperCase(level.charAt(0)) + level.substring(1);
    }

    private Answer deleteUsers(Request request) {
        SessionApis.requireServerAdmin(request);
        List<String> problems = new ArrayList<>();
        List<State.User> found = new ArrayList<>();
        for (String[] row : rows(request)) {
            State.User user = m_state.users.get(row[0]);
            if (row[0].isEmpty()) {
                continue;
            } else if (user == null) {
                problems.add("no user '" + row[0] + "'");
            } else if (user == request.session.user) {
                problems.add("user '" + row[0] + "' is logged in and cannot delete itself");
            } else {
                found.add(user);
            }
        }
        if (request.flag("with_transaction") && !problems.isEmpty()) {
            throw new Fail(400, "No users deleted", String.join("; ", problems));
        }
        for (State.User user : found) {
            m_state.users.remove(user.name);
            m_state.sessions.values().removeIf(session -> session.user == user);
            m_state.sites.values().forEach(site -> site.groups.values().forEach(g -> g.members.remove(user.name)));
        }
        return SessionApis.message("Deleted " + found.size() + " users from the server", String.join("; ", problems));
    }

    private Answer deleteSiteUsers(Request request) {
        SessionApis.requireSiteAdmin(request);
        State.Site site = request.session.site;
        List<String> problems = new ArrayList<>();
        int removed = 0;
        for (String[] row : rows(request)) {
            State.User user = m_state.users.get(row[0]);
            if (row[0].isEmpty()) {
                continue;
            } else if (user == null || user.siteRoles.remove(site.namespace) == null) {
                problems.add("'" + row[0] + "' is not a user of this site");
            } else {
                site.groups.values().forEach(group -> group.members.remove(user.name));
                removed++;
            }
        }
        return SessionApis.message("Removed " + removed + " users from site '" + site.name + "'",
                String.join("; ", problems));
    }

    private State.Group findGroup(Request request) {
        State.Group group = request.session.site.groups.get(request.required("group"));
        if (group == null) {
            throw new Fail(404, "Group '" + request.param("group") + "' not found");
        }
        return group;
    }

    private Answer createGroup(Request request) {
        SessionApis.requireSiteAdmin(request);
        String name = request.required("group");
        if (request.session.site.groups.containsKey(name)) {
            throw new Fail(409, "Group '" + name + "' already exists");
        }
        request.session.site.groups.put(name, new State.Group(name, request.param("site_role")));
        return Answer.xml(Xml.el("group", Xml.el("name", name)));
    }

    private Answer deleteGroup(Request request) {
        SessionApis.requireSiteAdmin(request);
        request.session.site.groups.remove(findGroup(request).name);
        return Answer.xml(Xml.el("group", ""));
    }

    private Answer addOrRemoveUsers(Request request) {
        SessionApis.requireSiteAdmin(request);
        State.Group group = findGroup(request);
        boolean remove = request.flag("do_remove");
        List<String> problems = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String[] row : rows(request)) {
            State.User user = m_state.users.get(row[0]);
            if (row[0].isEmpty()) {
                continue;
            } else if (user == null || !user.siteRoles.containsKey(request.session.site.namespace)) {
                problems.add("'" + row[0] + "' is not a user of this site");
            } else if (remove && !group.members.contains(user.name)) {
                problems.add("'" + row[0] + "' is not a member of the group");
            } else {
                names.add(user.name);
            }
        }
        if (request.flag("with_transaction") && !problems.isEmpty()) {
            throw new Fail(400, "Group '" + group.name + "' not changed", String.join("; ", problems));
        }
        if (remove) {
            group.members.removeAll(names);
        } else {
            group.members.addAll(names);
        }
        return SessionApis.message(String.format("%s %d users %s group '%s'; it has %d members",
                remove ? "Removed" : "Added", names.size(), remove ? "from" : "to", group.name, group.members.size()),
                String.join("; ", problems));
    }

    /** Takes the group from the directory, making it if new, and gives its members its site role. */
    private Answer syncGroup(Request request) {
        SessionApis.requireSiteAdmin(request);
        String name = request.required("group");
        State.Group group = request.session.site.groups.computeIfAbsent(name, n -> new State.Group(n, null));
        if (request.param("site_role") != null) {
            group.siteRole = request.param("site_role");
        }
        boolean overwrite = request.flag("overwrite_site_role");
        // No directory is queried here. A group made by this call starts with no members, so only
        // members added earlier through the group upload get the role. The real server instead
        // reads the group's membership from the directory when it synchronizes.
        for (String member : group.members) {
            Map<String, String> roles = m_state.users.get(member).siteRoles;
            if (group.siteRole != null && (overwrite || !roles.containsKey(request.session.site.namespace))) {
                roles.put(request.session.site.namespace, group.siteRole);
            }
        }
        String status = String.format("Synchronized group '%s': %d members, site role %s", name,
                group.members.size(), group.siteRole == null ? "unchanged" : group.siteRole);
        // The license mode only shows in the status text. Nothing about the group or its members
        // records it, unlike the real server, which keeps it for the group and applies it to the
        // members.
        if (request.param("grant_license_mode") != null) {
            status += ", license granted " + request.param("grant_license_mode");
        }
        return SessionApis.jobStatus(m_state.addJob("sync_group", status, true), false);
    }
}
