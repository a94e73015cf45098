/*
 * Parses the three id arrays ads, creatives and campaigns from a JSON object into lists.
 */
package com.facebook.ssp.internal.dto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Ids of ads, creatives and campaigns that the server counts as played in this pod. */
public class PodUpdate {
    public final List<String> ads;
    public final List<String> creatives;
    public final List<String> campaigns;

    public PodUpdate(JSONObject json) {
        ads = ids(json.optJSONArray("ads"));
        creatives = ids(json.optJSONArray("creatives"));
        campaigns = ids(json.optJSONArray("campaigns"));
    }

    private static List<String> ids(JSONArray array) {
        List<String> ids = new ArrayList<String>();
        // A missing or non-array key gives an empty list, and a number element such as 42 becomes
        // "42".
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }
}
