/*
 * Pulls the clickThroughUrl field out of a creative's JSON text.
 */
package com.facebook.ssp.internal.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickThroughData {
    //never null: empty when the creative has none
    public final String clickThroughUrl;

    private ClickThroughData(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public static ClickThroughData parse(String creativeData) {
        try {
            // A missing field gives an empty string, and malformed JSON or a null creativeData
            // also end in an empty URL.
            return new ClickThroughData(new JSONObject(creativeData).optString("clickThroughUrl"));
        } catch (JSONException | NullPointerException e) {
            return new ClickThroughData("");
        }
    }
}
