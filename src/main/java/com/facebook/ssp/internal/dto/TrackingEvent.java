package com.facebook.ssp.internal.dto;

/** The events a tracking URL may be listed for, by the name the server gives them. */
public enum TrackingEvent {
    PLACEMENT, IMPRESSION, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, CLICKTHRU, SKIP,
    PAUSE, RESUME, MUTE, UNMUTE, ACCEPT, MINIMIZE, CLOSE, ERROR
}
