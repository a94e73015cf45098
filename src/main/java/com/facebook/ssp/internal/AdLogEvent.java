/*
 * Carries one log event: a type, a message and an optional exception. It prints all of them on one
 * line.
 */
package com.facebook.ssp.internal;

public class AdLogEvent {
    public final AdLogType type;
    public final String message;
    public final Exception exception;

    public AdLogEvent(AdLogType type, String message, Exception exception) {
        this.type = type;
        this.message = message;
        this.exception = exception;
    }

    public int getErrorCode() {
        return type.getErrorCode();
    }

    @Override
    public String toString() {
        // NO_FILL with message "x" and no exception prints as NO_FILL(1001) x.
        return type + "(" + getErrorCode() + ") " + message + (exception != null ? " " + exception : "");
    }
}
