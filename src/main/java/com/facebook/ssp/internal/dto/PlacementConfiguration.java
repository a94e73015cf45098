/*
 * Reads each field from its own JSON key, with a fixed default when the key is absent.
 */
package com.facebook.ssp.internal.dto;

import org.json.JSONObject;

/** The placement's settings from the server, each with a plain default. */
public class PlacementConfiguration {
    /**
     * 0 or less means the pod is not slot based.
     */
    public final int maxSlots;
    //seconds
    public final int maxDuration;
    /**
     * The percent of maxDuration that counts as filled, so 100 means the full duration.
     */
    public final int fillPercent;
    public final boolean allowSMS;
    public final boolean allowTel;
    public final boolean allowCalendar;
    public final String storePicturePromptMessage;
    public final String saveMessage;
    public final String downloadingMessage;
    public final String cancelMessage;

    public PlacementConfiguration(JSONObject json) {
        // A null object gives every default: 0 slots, 0 seconds, full fill, no SMS, phone or
        // calendar, and the stock English texts.
        if (json == null) {
            json = new JSONObject();
        }
        maxSlots = json.optInt("maxSlots", 0);
        maxDuration = json.optInt("maxDuration", 0);
        fillPercent = json.optInt("fillPercent", 100);
        allowSMS = json.optBoolean("allowSMS", false);
        allowTel = json.optBoolean("allowTel", false);
        allowCalendar = json.optBoolean("allowCalendar", false);
        storePicturePromptMessage = json.optString("storePicturePromptMessage", "Save this picture?");
        saveMessage = json.optString("saveMessage", "Save");
        downloadingMessage = json.optString("downloadingMessage", "Downloading picture");
        cancelMessage = json.optString("cancelMessage", "Cancel");
    }
}
