package com.elverel.server.status.reporting;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information for an internal Tableau server status.
 */
public final class ServerStatusInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerStatusInfo.class);
    private static final ImmutableMap<String, String> EMPTY_MAP = ImmutableMap.of();

    // Service name used when no service name was given for an instance
    @VisibleForTesting
    protected static String s_defaultServiceName = "Unknown_Service";
    private final String m_serviceName;

    private final TableauErrorCode m_tableauErrorCode;
    private final TableauErrorSource m_errorSource;
    private final TableauStatusCode m_statusCode;

    private final ImmutableMap<String, String> m_auxAttrs;

    /**
     *
     * @param tableauErrorCode error code
     * @param errorSource error source
     * @param statusCode status code
     */
    public ServerStatusInfo(@Nonnull final TableauErrorCode tableauErrorCode,
            @Nonnull final TableauErrorSource errorSource,
            @Nonnull final TableauStatusCode statusCode) {
        this(tableauErrorCode, errorSource, statusCode, null, null);
    }

    public ServerStatusInfo(@Nonnull final TableauErrorCode tableauErrorCode,
            @Nonnull final TableauErrorSource errorSource,
            @Nonnull final TableauStatusCode statusCode,
            final String serviceName) {
        this(tableauErrorCode, errorSource, statusCode, serviceName, null);
    }

    /**
     *
     * @param tableauErrorCode error code
     * @param errorSource error source
     * @param statusCode status code
     * @param auxAttrs Extra attributes in form of key value pairs.
     */
    public ServerStatusInfo(@Nonnull final TableauErrorCode tableauErrorCode,
            @Nonnull final TableauErrorSource errorSource,
            @Nonnull final TableauStatusCode statusCode,
            final Map<String, String> auxAttrs) {
        this(tableauErrorCode, errorSource, statusCode, null, auxAttrs);
    }

    /**
     * @param serviceName Full name of the service that created/discovered/raised this exception. Will result in a
     * much easier to determine where the issue actually occurred.
     * @param tableauErrorCode error code
     * @param errorSource error source
     * @param statusCode status code
     * @param auxAttrs Extra attributes in form of key value pairs.
     */
    public ServerStatusInfo(@Nonnull TableauErrorCode tableauErrorCode,
            @Nonnull TableauErrorSource errorSource,
            @Nonnull TableauStatusCode statusCode,
            final String serviceName,
            final Map<String, String> auxAttrs) {
        if (tableauErrorCode == null) {
            LOGGER.warn("ServerStatusInfo is instantiated with a null error code. It is a bug and it must be fixed.");
            // A null error code is replaced with a fixed fallback code instead of throwing, so the
            // instance always has a non-null error code that later warnings can log.
            tableauErrorCode = new TableauErrorCode(1035999589);
        }
        m_tableauErrorCode = tableauErrorCode;

        if (errorSource == null) {
            LOGGER.warn("ServerStatusInfo is instantiated with a null error source. It is a bug and it must be fixed."
                    + " Error code: {}", m_tableauErrorCode);
            // The fallback source NeedsClassification routes through the system-side table, so a
            // missing source yields a 5xx rather than a 4xx.
            errorSource = TableauErrorSource.NeedsClassification;
        }
        m_errorSource = errorSource;

        if (statusCode == null) {
            LOGGER.warn("ServerStatusInfo is instantiated with a null status code. It is a bug and it must be fixed."
                            + " Error code: {}", m_tableauErrorCode);
            // With UNKNOWN, a missing status code maps to 400 for client-side sources and 500 for
            // system-side ones.
            statusCode = TableauStatusCode.UNKNOWN;
        }
        m_statusCode = statusCode;
        // The service name is stored as given, even null or empty; getServiceName substitutes the
        // process default at read time, not here.
        m_serviceName = serviceName;

        // Null becomes a shared empty map. An ImmutableMap is reused as is, and any other map is
        // copied, so later changes to the caller's map do not show through getAuxAttrs. Copying
        // throws on null keys or values.
        m_auxAttrs = (auxAttrs == null)
                ? EMPTY_MAP
                : ((auxAttrs instanceof ImmutableMap)
                     ? (ImmutableMap) auxAttrs
                     : ImmutableMap.<String, String> builderWithExpectedSize(auxAttrs.size()).putAll(auxAttrs).build());
    }

    /**
     * Map Tableau status codes to the following HTTP codes:
     *
     * | Status code          | Client/Content/DataSource | System/Config/NeedsClass  |
     * |OK                    | 200 OK                    | 200 OK                    |
     * |CANCELLED             | 499 Client closed request | 500 Internal Server Error |
     * |UNAVAILABLE           | 400 Bad request           | 503 Service Unavailable   |
     * |DEADLINE_EXCEEDED     | 400 Bad request           | 504 Gateway timeout       |
     * |NOT_FOUND             | 404 Not found             | 500 Internal Server Error |
     * |ALREADY_EXISTS        | 409 Conflict              | 500 Internal Server Error |
     * |PERMISSION_DENIED     | 403 Forbidden             | 500 Internal Server Error |
     * |RESOURCE_EXHAUSTED    | 429 Too Many Requests     | 500 Internal Server Error |
     * |ABORTED               | 409 Conflict              | 500 Internal Server Error |
     * |UNIMPLEMENTED         | 400 Bad request           | 501 Not implemented       |
     * |UNAUTHENTICATED       | 401 Unauthorized          | 500 Internal Server Error |
     * |any other             | 400 Bad request           | 500 Internal Server Error |
     *
     * Any other error source maps to 500 Internal Server Error.
     *
     * @return HTTP status code
     */
    public int getHttpStatusCode() {
        // This uses the fields, which the constructor has already made non-null, so the static
        // switch below cannot fail on null here.
        return getHttpStatusCode(m_statusCode, m_errorSource);
    }

    /**
     * @return HTTP status code for a given Tableau status code and error source
     */
    public static int getHttpStatusCode(TableauStatusCode tabStatusCode, TableauErrorSource errorSrc) {
        // A switch on a null enum throws NullPointerException, so the static form needs a non-null
        // source and status code. The default branch covers any source not listed, giving 500.
        switch (errorSrc) {
            case Client:
            case Content:
            case DataSource:
                return getHttpStatusFromTabStatusCodeClientContentDataSource(tabStatusCode).getCode();
            case System:
            case Configuration:
            case NeedsClassification:
                return getHttpStatusFromTabStatusCodeSystemConfigNeedsClassification(tabStatusCode).getCode();
            default:
                return HttpStatusCode.SC_INTERNAL_SERVER_ERROR.getCode();
        }
    }

    /**
     * Used for sources that count as caller-side, so most failures map to 4xx codes. Any status
     * not handled by name, including INTERNAL and DATA_LOSS, gives 400.
     */
    private static HttpStatusCode getHttpStatusFromTabStatusCodeClientContentDataSource(TableauStatusCode tabStatusCode) {
        switch (tabStatusCode) {
            case OK:
                return HttpStatusCode.SC_OK;
            case CANCELLED:
                return HttpStatusCode.SC_CLIENT_CLOSED_REQUEST;
            case ALREADY_EXISTS:
            case ABORTED:
                return HttpStatusCode.SC_CONFLICT;
            case NOT_FOUND:
                return HttpStatusCode.SC_NOT_FOUND;
            case PERMISSION_DENIED:
                return HttpStatusCode.SC_FORBIDDEN;
            case UNAUTHENTICATED:
                return HttpStatusCode.SC_UNAUTHORIZED;
            case RESOURCE_EXHAUSTED:
                return HttpStatusCode.SC_TOO_MANY_REQUESTS;
            case UNKNOWN:
            case UNAVAILABLE:
            case DEADLINE_EXCEEDED:
            case INVALID_ARGUMENT:
            case FAILED_PRECONDITION:
            case OUT_OF_RANGE:
            case UNIMPLEMENTED:
            case INTERNAL:
            case DATA_LOSS:
            default:
                return HttpStatusCode.SC_BAD_REQUEST;
        }
    }

    /**
     * Used for server-side sources, so only OK, UNAVAILABLE, DEADLINE_EXCEEDED and UNIMPLEMENTED
     * get their own codes. Every other status, including client-style ones such as NOT_FOUND,
     * gives 500.
     */
    private static HttpStatusCode getHttpStatusFromTabStatusCodeSystemConfigNeedsClassification(TableauStatusCode tabStatusCode) {
        switch (tabStatusCode) {
            case OK:
                return HttpStatusCode.SC_OK;
            case UNAVAILABLE:
                return HttpStatusCode.SC_SERVICE_UNAVAILABLE;
            case DEADLINE_EXCEEDED:
                return HttpStatusCode.SC_GATEWAY_TIMEOUT;
            case UNIMPLEMENTED:
                return HttpStatusCode.SC_NOT_IMPLEMENTED;
            case CANCELLED:
            case NOT_FOUND:
            case PERMISSION_DENIED:
            case ABORTED:
            case UNAUTHENTICATED:
            case ALREADY_EXISTS:
            case UNKNOWN:
            case INVALID_ARGUMENT:
            case FAILED_PRECONDITION:
            case OUT_OF_RANGE:
            case INTERNAL:
            case DATA_LOSS:
            case RESOURCE_EXHAUSTED:
            default:
                return HttpStatusCode.SC_INTERNAL_SERVER_ERROR;
        }
    }

    public TableauErrorSource getTableauErrorSource() {
        return m_errorSource;
    }

    public TableauStatusCode getTableauStatusCode() {
        return m_statusCode;
    }

    public TableauErrorCode getTableauErrorCode() {
        return m_tableauErrorCode;
    }

    public String getServiceName() {
        // Both null and empty names fall back to the process-wide default. The default is read on
        // each call, so a later setDefaultServiceNameForProcess changes what existing instances
        // report.
        if (Strings.isNullOrEmpty(m_serviceName)) {
            return s_defaultServiceName;
        } else {
            return m_serviceName;
        }
    }

    /**
     * This changes a static field shared by every instance in the process, and the value is not
     * checked. A null set here is then returned for any instance that has no name of its own.
     */
    public static void setDefaultServiceNameForProcess(String serviceName) {
        s_defaultServiceName = serviceName;
    }

    public Map<String, String> getAuxAttrs() {
        return m_auxAttrs;
    }

    @Override
    public String toString() {
        // The aux attributes are not part of this text.
        return String.format("TableauErrorCode: %s, ErrorSource: %s, StatusCode: %s, Service Name: %s",
                m_tableauErrorCode, m_errorSource, m_statusCode, getServiceName());
    }

    /**
     * This walks the cause chain from the given throwable and stops at the first IStatusException,
     * which may be the argument itself. A null argument or a chain with no match gives an empty
     * Optional. A chain whose causes form a cycle with no match never ends.
     */
    public static Optional<IStatusException> getOutermostStatusException(Throwable ex) {
        while (ex != null && !(ex instanceof IStatusException)) {
            ex = ex.getCause();
        }

        return Optional.ofNullable((IStatusException) ex);
    }

    public static Optional<IStatusException> getInnermostStatusException(Throwable ex) {
        // This keeps overwriting the match so that the last IStatusException in the chain, the
        // deepest cause, wins. A chain whose causes form a cycle never ends.
        IStatusException result = null;
        while (ex != null) {
            if (ex instanceof IStatusException) {
                result = (IStatusException) ex;
            }
            ex = ex.getCause();
        }
        return Optional.ofNullable(result);
    }

    public static Optional<ServerStatusInfo> getOutermostStatusInfo(Throwable ex) {
        // The result is empty if no status exception is found, or if the one found returns a null
        // ServerStatusInfo.
        return getOutermostStatusException(ex).map(IStatusException::getServerStatusInfo);
    }

    public static Optional<ServerStatusInfo> getInnermostStatusInfo(Throwable ex) {
        return getInnermostStatusException(ex).map(IStatusException::getServerStatusInfo);
    }
}
