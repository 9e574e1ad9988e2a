/*
 * Stand-in for the content server that tabcmd talks to: everything it keeps, in memory, for the
 * life of the process.
 */
package com.elverel.standin;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class State {
    static final String DEFAULT_PROJECT = "Default";

    final KeyPair keyPair;
    final Set<String> authenticityTokens = new HashSet<>();
    final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Site> sites = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Domain> domains = new ArrayList<>();
    final Map<String, Boolean> schedules = new LinkedHashMap<>();
    final Map<String, String> settings = new TreeMap<>();
    final Map<String, Job> jobs = new HashMap<>();
    final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    final Map<String, ViewSession> viewSessions = new HashMap<>();
    boolean thumbnailUpgradeRunning;
    private final SecureRandom m_random = new SecureRandom();

    /**
     * Each process starts from these fixed contents and a newly generated key pair, whereas the
     * real server keeps its sites, users, schedules and keys across restarts.
     */
    State() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException exc) {
            throw new IllegalStateException(exc);
        }
        Site site = new Site("Default", "");
        sites.put("", site);
        domains.add(new Domain(1, "local", "local"));
        for (String schedule : new String[] {"Hourly", "Daily", "Weekly"}) {
            schedules.put(schedule, true);
        }
    }

    String newId() {
        return Long.toHexString(m_random.nextLong() & Long.MAX_VALUE);
    }

    /** The site named by its name or its URL namespace. */
    Site findSite(String nameOrNamespace) {
        Site site = sites.get(nameOrNamespace);
        if (site != null) {
            return site;
        }
        return sites.values().stream().filter(s -> s.name.equalsIgnoreCase(nameOrNamespace)).findFirst()
                .orElseThrow(() -> new StandInServer.Fail(404, "Site '" + nameOrNamespace + "' not found"));
    }

    User findUser(String name) {
        User user = users.get(name);
        if (user == null) {
            throw new StandInServer.Fail(404, "User '" + name + "' not found");
        }
        return user;
    }

    Job addJob(String type, String status, boolean success) {
        return addJob(type, status, success, null);
    }

    /** A job; a failed one without an error of its own reports its status as the error's details. */
    Job addJob(String type, String status, boolean success, String error) {
        Job job = new Job(newId(), type, status, success, error);
        jobs.put(job.id, job);
        return job;
    }

    static final class User {
        final String name;
        String password;
        String displayName;
        boolean serverAdmin;
        String openIdSubject;
        final Map<String, String> siteRoles = new LinkedHashMap<>();

        User(String name, String password, String displayName) {
            this.name = name;
            this.password = password;
            this.displayName = displayName;
        }
    }

    static final class Site {
        String name;
        String namespace;
        String status = "active";
        String extractEncryptionMode = "disabled";
        String materializedViewsMode = "disable";
        final Map<String, String> settings = new TreeMap<>();
        final Map<String, Project> projects = new LinkedHashMap<>();
        final Map<String, Group> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<Item> items = new ArrayList<>();

        Site(String name, String namespace) {
            this.name = name;
            this.namespace = namespace;
            projects.put(DEFAULT_PROJECT, new Project(DEFAULT_PROJECT, null, ""));
        }

        /** The project at the given parent path ("A/B") and name. */
        Project findProject(String parentPath, String name) {
            String path = parentPath == null || parentPath.isEmpty() ? name : parentPath + "/" + name;
            Project project = projects.get(path);
            if (project == null) {
                throw new StandInServer.Fail(404, "Project '" + path + "' not found");
            }
            return project;
        }

        Item findItem(String kind, String name, Project project) {
            return items.stream().filter(i -> i.kind.equals(kind) && i.name.equals(name) && i.project == project)
                    .findFirst().orElseThrow(() -> new StandInServer.Fail(404,
                            String.format("No %s '%s' in project '%s'", kind, name, project.path())));
        }

        Item findItemByUrl(String kind, String contentUrl) {
            return items.stream().filter(i -> i.kind.equals(kind) && i.contentUrl.equalsIgnoreCase(contentUrl))
                    .findFirst().orElseThrow(() -> new StandInServer.Fail(404,
                            String.format("No %s with URL '%s'", kind, contentUrl)));
        }
    }

    static final class Project {
        final String name;
        final String parentPath;
        final String description;

        Project(String name, String parentPath, String description) {
            this.name = name;
            this.parentPath = parentPath;
            this.description = description;
        }

        String path() {
            return parentPath == null ? name : parentPath + "/" + name;
        }
    }

    static final class Group {
        final String name;
        String siteRole;
        final Set<String> members = new LinkedHashSet<>();

        Group(String name, String siteRole) {
            this.name = name;
            this.siteRole = siteRole;
        }
    }

    /** A published workbook or data source. */
    static final class Item {
        final String kind;
        final String name;
        final String contentUrl;
        Project project;
        byte[] data;
        String fileExtension;
        List<String> views = new ArrayList<>();
        List<String> embeddedDatasources = new ArrayList<>();
        boolean extract;
        boolean encryptExtracts;
        String calculations;
        String dbUsername;
        String materializedViews = "false";

        Item(String kind, String name, String contentUrl) {
            this.kind = kind;
            this.name = name;
            this.contentUrl = contentUrl;
        }
    }

    static final class Domain {
        final int id;
        String name;
        String shortname;

        Domain(int id, String name, String shortname) {
            this.id = id;
            this.name = name;
            this.shortname = shortname;
        }
    }

    static final class Session {
        final String id;
        final String csrfToken;
        final String authenticityToken;
        final User user;
        final Site site;

        Session(String id, String csrfToken, String authenticityToken, User user, Site site) {
            this.id = id;
            this.csrfToken = csrfToken;
            this.authenticityToken = authenticityToken;
            this.user = user;
            this.site = site;
        }
    }

    /** A job: done as soon as it is made; polling finds its status. */
    static final class Job {
        final String id;
        final String type;
        final String status;
        final boolean success;
        final String error;

        Job(String id, String type, String status, boolean success, String error) {
            this.id = id;
            this.type = type;
            this.status = status;
            this.success = success;
            this.error = error;
        }
    }

    /** A view session for PDF export, and the temp files it made. */
    static final class ViewSession {
        final Item workbook;
        final String view;
        final Map<String, byte[]> tempfiles = new HashMap<>();

        ViewSession(Item workbook, String view) {
            this.workbook = workbook;
            this.view = view;
        }
    }
}
