/*
 * Parses one server answer and tolerates each optional part being absent: the ad and update stay
 * null when missing, so getAdData and update must be null-checked by callers.
 */
package com.facebook.ssp.internal.server;

import com.facebook.ssp.internal.dto.AdData;
import com.facebook.ssp.internal.dto.PlacementConfiguration;
import com.facebook.ssp.internal.dto.PodUpdate;

import org.json.JSONObject;

/** The server's answer for one slot; placement is never null. */
public class PlacementResponse extends Response {
    public final String responseId;
    public final Placement placement;
    public final PodUpdate update;
    private final AdData adData;

    public PlacementResponse(JSONObject json) {
        super(json);
        // optString gives an empty string, not null, when responseId is absent.
        responseId = json.optString("responseId");
        JSONObject placementJson = json.optJSONObject("placement");
        placement = new Placement(placementJson != null ? placementJson : new JSONObject());
        JSONObject ad = json.optJSONObject("ad");
        adData = ad != null ? new AdData(ad) : null;
        JSONObject updateJson = json.optJSONObject("update");
        update = updateJson != null ? new PodUpdate(updateJson) : null;
    }

    public AdData getAdData() {
        return adData;
    }

    public static class Placement {
        private final PlacementConfiguration configuration;
        public final JSONObject trackingUrls;

        Placement(JSONObject json) {
            // A missing configuration passes null to PlacementConfiguration; trackingUrls may stay
            // null, which Tracker accepts.
            configuration = new PlacementConfiguration(json.optJSONObject("configuration"));
            trackingUrls = json.optJSONObject("trackingUrls");
        }

        public PlacementConfiguration getConfiguration() {
            return configuration;
        }
    }
}
