/*
 * Reads the status and error fields common to server answers.
 */
package com.facebook.ssp.internal.server;

import org.json.JSONObject;

public class Response {
    public enum Status {OK, ERROR}

    private final Status status;
    public final int errorCode;
    public final String errorMessage;

    public Response(JSONObject json) {
        // Only an exact OK counts; a missing or other status is ERROR, and absent error fields
        // read as 0 and empty.
        status = "OK".equals(json.optString("status")) ? Status.OK : Status.ERROR;
        errorCode = json.optInt("errorCode");
        errorMessage = json.optString("errorMessage");
    }

    public Status getStatus() {
        return status;
    }
}
