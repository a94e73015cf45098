/*
 * Each getter looks up its key in the adapter settings JSON. If the key is absent, it returns the
 * PlacementConfiguration field of the same name.
 */
package com.facebook.ssp.internal.dto;

import com.facebook.ads.AdParameters;

import org.json.JSONObject;

/** What an adapter may do and say: the placement's configuration, where adapterSettings does not override it. */
public class AdapterConfiguration {
    private final PlacementConfiguration config;
    private final JSONObject settings;

    public AdapterConfiguration(PlacementConfiguration config, JSONObject adapterSettings, AdParameters params) {
        this.config = config;
        // A null adapterSettings becomes an empty object, so every getter falls back to the
        // placement.
        this.settings = adapterSettings != null ? adapterSettings : new JSONObject();
    }

    public boolean isAllowSMS() {
        // optBoolean also accepts the strings "true" and "false", and any other value under the
        // key yields the placement's value.
        return settings.optBoolean("allowSMS", config.allowSMS);
    }

    public boolean isAllowTel() {
        return settings.optBoolean("allowTel", config.allowTel);
    }

    public boolean isAllowCalendar() {
        return settings.optBoolean("allowCalendar", config.allowCalendar);
    }

    public String getStorePicturePromptMessage() {
        // A number or boolean stored under the key is returned as its text.
        return settings.optString("storePicturePromptMessage", config.storePicturePromptMessage);
    }

    public String getSaveMessage() {
        return settings.optString("saveMessage", config.saveMessage);
    }

    public String getDownloadingMessage() {
        return settings.optString("downloadingMessage", config.downloadingMessage);
    }

    public String getCancelMessage() {
        return settings.optString("cancelMessage", config.cancelMessage);
    }
}
