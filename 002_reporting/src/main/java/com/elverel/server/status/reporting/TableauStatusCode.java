/*
 * The kinds of outcome an operation can have. The names and order follow the gRPC status codes, so
 * reordering them changes each constant's ordinal.
 */
package com.elverel.server.status.reporting;

/**
 * The kind of outcome of an operation.
 */
public enum TableauStatusCode {
    OK,
    CANCELLED,
    UNKNOWN,
    INVALID_ARGUMENT,
    DEADLINE_EXCEEDED,
    NOT_FOUND,
    ALREADY_EXISTS,
    PERMISSION_DENIED,
    RESOURCE_EXHAUSTED,
    FAILED_PRECONDITION,
    ABORTED,
    OUT_OF_RANGE,
    UNIMPLEMENTED,
    INTERNAL,
    UNAVAILABLE,
    DATA_LOSS,
    UNAUTHENTICATED
}
