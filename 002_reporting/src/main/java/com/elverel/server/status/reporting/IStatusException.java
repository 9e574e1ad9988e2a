package com.elverel.server.status.reporting;

/**
 * An exception that carries a ServerStatusInfo.
 */
public interface IStatusException {
    /**
     * Lets a handler read the status from any exception class that implements this.
     */
    ServerStatusInfo getServerStatusInfo();
}
