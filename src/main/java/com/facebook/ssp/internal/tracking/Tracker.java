/*
 * Looks up the URL array stored under the event's enum name and queues one fetch per URL,
 * substituting an error code into each when one is given.
 */
package com.facebook.ssp.internal.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.ssp.internal.dto.TrackingEvent;
import com.facebook.ssp.internal.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Requests the URLs listed for an event, in order, off the main thread. */
public class Tracker {
    private final JSONObject trackingUrls;

    public Tracker(Context context, JSONObject trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public void track(TrackingEvent event) {
        send(event, null);
    }

    public void trackError(TrackingEvent event, int errorCode) {
        send(event, String.valueOf(errorCode));
    }

    private void send(TrackingEvent event, String errorCode) {
        // No tracking URLs at all, or none for this event, means nothing is sent.
        JSONArray urls = trackingUrls != null ? trackingUrls.optJSONArray(event.name()) : null;
        for (int i = 0; urls != null && i < urls.length(); i++) {
            // Only trackError replaces [ERRORCODE], so trackError(event, 1005) sends a URL ending
            // ?code=[ERRORCODE] as ?code=1005; plain track leaves the marker in.
            final String url = errorCode != null ? urls.optString(i).replace("[ERRORCODE]", errorCode) : urls.optString(i);
            // SERIAL_EXECUTOR runs the fetches one at a time in queue order, sharing that queue
            // with other AsyncTasks; results and failures are ignored.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    UrlUtils.fetch(url);
                }
            });
        }
    }
}
