/*
 * Parses one ad from a JSON object and records uptime stamps for its load, impression and
 * completion; the played seconds come from these stamps.
 */
package com.facebook.ssp.internal.dto;

import android.os.SystemClock;

import com.facebook.ssp.internal.server.AdPlacementType;

import org.json.JSONObject;

/** One ad from the server, and when it was loaded, seen and completed. */
public class AdData {
    public final String id;
    public final String creativeId;
    public final String campaignId;
    public final String adapterName;
    public final AdPlacementType adapterType;
    public final String creativeData;
    public final JSONObject trackingUrls;
    /**
     * -1 marks a moment not reached yet; the times are SystemClock.uptimeMillis values.
     */
    private long loadedAt = -1;
    private long impressionAt = -1;
    private long completedAt = -1;

    public AdData(JSONObject json) {
        id = json.optString("id");
        creativeId = json.optString("creativeId");
        campaignId = json.optString("campaignId");
        adapterName = json.optString("adapterName");
        // A missing adapterType defaults to BANNER; a value that names no AdPlacementType makes
        // valueOf throw IllegalArgumentException.
        adapterType = AdPlacementType.valueOf(json.optString("adapterType", AdPlacementType.BANNER.name()));
        creativeData = json.optString("creativeData");
        // Null when the ad has no trackingUrls object.
        trackingUrls = json.optJSONObject("trackingUrls");
    }

    public void markLoaded() {
        loadedAt = SystemClock.uptimeMillis();
    }

    public void markImpression() {
        impressionAt = SystemClock.uptimeMillis();
    }

    public void markCompleted() {
        // Keeps the first completion time, so later calls do not lengthen the played duration.
        if (completedAt < 0) {
            completedAt = SystemClock.uptimeMillis();
        }
    }

    public boolean isPartiallyPlayed() {
        return impressionAt >= 0;
    }

    /** Seconds from the impression to completion, at most adDuration when that is above 0. */
    public int getPlayedDuration(int adDuration) {
        if (impressionAt < 0 || completedAt < 0) {
            return 0;
        }
        // Impression at 1000 ms and completion at 16500 ms give 15 s after truncation, and an
        // adDuration of 10 caps that at 10.
        int played = (int) ((completedAt - impressionAt) / 1000);
        return adDuration > 0 ? Math.min(played, adDuration) : played;
    }
}
