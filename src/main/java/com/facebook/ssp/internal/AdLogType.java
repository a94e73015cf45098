/*
 * Gives each kind of log event a fixed numeric code and builds AdLogEvent instances of that kind,
 * with or without an exception.
 */
package com.facebook.ssp.internal;

public enum AdLogType {
    /**
     * The thousands digit groups the codes, so related types share a leading digit, as the 1xxx
     * and 3xxx runs show.
     */
    NO_FILL(1001),
    INVALID_PLACEMENT_ID(1002),
    LOAD_TOO_FREQUENTLY(1003),
    SERVER_ERROR(1004),
    UNEXPECTED_JSON_STRUCTURE(1005),
    ADAPTER_MISSING(2001),
    AD_STARTED(3001),
    AD_IMPRESSION(3002),
    AD_CLICH_THRU(3003),
    HTML_REDIRECT(3004),
    STORE_PICTURE_PERMISSION_DENIED(4001),
    STORE_PICTURE_CANCELLED(4002),
    STORE_PICTURE_FAILED(4003);

    private final int errorCode;

    AdLogType(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AdLogEvent getAdLogEvent(String message) {
        return new AdLogEvent(this, message, null);
    }

    public AdLogEvent getAdLogEvent(String message, Exception exception) {
        return new AdLogEvent(this, message, exception);
    }
}
