package com.elverel.server.status.reporting;

/**
 * Who caused an error: the caller's side (Client, Content, DataSource) or the system's side.
 */
public enum TableauErrorSource {
    Client,
    Content,
    DataSource,
    System,
    Configuration,
    /**
     * VizqlSession.parse uses this for an unreadable view session response.
     */
    NeedsClassification
}
