/*
 * Writes one info line per event with the placement, the response id and the ad id, showing null
 * for any that is absent.
 */
package com.facebook.ssp.internal.logging;

import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdData;
import com.facebook.ssp.internal.dto.AdRequest;

public class EventLogger {
    public static void log(AdLogEvent event, AdRequest request, AdData adData) {
        Debug.i("Event " + event + ", placement: " + request.placementId + ", response: " + request.responseId
                + ", ad: " + (adData != null ? adData.id : null));
    }
}
