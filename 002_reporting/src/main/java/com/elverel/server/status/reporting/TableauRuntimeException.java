/*
 * RuntimeException that carries a ServerStatusInfo, which ServerStatusInfo.getOutermostStatusInfo
 * and getInnermostStatusInfo find by walking a cause chain for IStatusException. Every constructor
 * passes its argument through ensureServerStatusInfo, so the stored info is never null and
 * getServerStatusInfo can promise a value.
 */
package com.elverel.server.status.reporting;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runtime exception with ServerStatusInfo attached to it.
 */
public class TableauRuntimeException extends RuntimeException implements IStatusException {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableauRuntimeException.class);

    private final ServerStatusInfo m_serverStatusInfo;

    public TableauRuntimeException(@Nonnull ServerStatusInfo serverStatusInfo) {
        m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
    }

    public TableauRuntimeException(@Nonnull ServerStatusInfo serverStatusInfo, Throwable cause) {
        super(cause);
        m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
    }

    public TableauRuntimeException(String message, @Nonnull ServerStatusInfo serverStatusInfo) {
        super(message);
        m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
    }

    public TableauRuntimeException(String message, @Nonnull ServerStatusInfo serverStatusInfo, Throwable cause) {
        super(message, cause);
        m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
    }

    /**
     * A null argument is replaced by a NeedsClassification / UNKNOWN info, which getHttpStatusCode
     * maps to 500 Internal Server Error.
     */
    private ServerStatusInfo ensureServerStatusInfo(ServerStatusInfo serverStatusInfo) {
        if (serverStatusInfo == null) {
            // With this as the last argument and no placeholder, SLF4J logs this exception's stack
            // trace, showing which caller passed null.
            LOGGER.warn("A TableauRuntimeException was instantiated with null ServerStatusInfo, it must be fixed.", this);
            return new ServerStatusInfo(new TableauErrorCode(518475602),
                                        TableauErrorSource.NeedsClassification,
                                        TableauStatusCode.UNKNOWN);
        } else {
            return serverStatusInfo;
        }
    }

    @Override
    @Nonnull
    public ServerStatusInfo getServerStatusInfo() {
        return m_serverStatusInfo;
    }
}
