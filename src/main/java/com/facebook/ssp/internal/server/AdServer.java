/*
 * loadAd turns the AdRequest into query parameters on the server URL, an AsyncTask fetches and
 * parses the body on a worker thread, and onPostExecute hands either an AdLogEvent or a
 * PlacementResponse to the listener. The listener field is read only when the result arrives, so a
 * listener set after loadAd still hears it, and with none set the result is dropped.
 */
package com.facebook.ssp.internal.server;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.dto.AdRequest;
import com.facebook.ssp.internal.dto.PodUpdate;
import com.facebook.ssp.internal.util.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the ad server for a slot off the main thread and answers the listener on it. */
public class AdServer {
    /**
     * For one result the listener gets either onError alone, or onUpdate (only when the answer
     * carries one) followed by onResponse.
     */
    public interface Listener {
        void onResponse(PlacementResponse response);

        void onError(AdLogEvent adLogEvent);

        void onUpdate(PodUpdate update);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(Context context, AdParameters params, AdRequest request) {
        // The builder URL-encodes each value; a null responseId is sent empty and the played lists
        // are comma-joined, so two played ads go as playedAds=x1,y1.
        final String url = Uri.parse(params.getServerUrl()).buildUpon()
                .appendQueryParameter("placementId", request.placementId)
                .appendQueryParameter("placementType", String.valueOf(request.placementType))
                .appendQueryParameter("adPosition", String.valueOf(request.adPosition))
                .appendQueryParameter("podSize", String.valueOf(request.podSize))
                .appendQueryParameter("slotIndex", String.valueOf(request.slotIndex))
                .appendQueryParameter("sequenceNumber", String.valueOf(request.sequenceNumber))
                .appendQueryParameter("responseId", request.responseId != null ? request.responseId : "")
                .appendQueryParameter("remainingDuration", String.valueOf(request.remainingDuration))
                .appendQueryParameter("playedAds", TextUtils.join(",", request.playedAds))
                .appendQueryParameter("playedCreatives", TextUtils.join(",", request.playedCreatives))
                .appendQueryParameter("playedCampaigns", TextUtils.join(",", request.playedCampaigns))
                .build().toString();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                String body = UrlUtils.fetch(url);
                if (body == null) {
                    // A null body means the fetch failed; UrlUtils has already logged why.
                    return AdLogType.SERVER_ERROR.getAdLogEvent("no answer from " + url);
                }
                try {
                    return new PlacementResponse(new JSONObject(body));
                } catch (JSONException e) {
                    // Only new JSONObject can throw here; an answer whose status is ERROR still
                    // parses and reaches onResponse, where getStatus must be checked.
                    return AdLogType.UNEXPECTED_JSON_STRUCTURE.getAdLogEvent(body, e);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener == null) {
                    return;
                }
                if (result instanceof AdLogEvent) {
                    listener.onError((AdLogEvent) result);
                    return;
                }
                // Any result that isn't an AdLogEvent is a PlacementResponse, since doInBackground
                // returns nothing else.
                PlacementResponse response = (PlacementResponse) result;
                if (response.update != null) {
                    listener.onUpdate(response.update);
                }
                listener.onResponse(response);
            }
        }.execute();
    }
}
