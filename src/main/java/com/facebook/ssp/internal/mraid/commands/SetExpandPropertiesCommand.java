/*
 * Reads a JSON object from the URL's query and stores it on the view as its expand properties.
 */
package com.facebook.ssp.internal.mraid.commands;

import android.net.Uri;

import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.mraid.MraidView;

import org.json.JSONException;
import org.json.JSONObject;

public class SetExpandPropertiesCommand extends MraidCommand {

    public SetExpandPropertiesCommand(MraidView mraidView, Uri uri) {
        super(mraidView, uri);
    }

    @Override
    public void execute() {
        try {
            JSONObject json = new JSONObject(uri.getQuery());
            // Each call replaces all three values: a missing width or height becomes 0 and a
            // missing useCustomClose becomes false, so {"useCustomClose":false} also zeroes the
            // size.
            mraidView.setExpandProperties(new ExpandProperties(json.optInt("width"), json.optInt("height"),
                    json.optBoolean("useCustomClose")));
        } catch (JSONException | NullPointerException e) {
            Debug.e("The query string is not a json object: " + uri.getQuery());
        }
    }
}
