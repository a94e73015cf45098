/*
 * Receives a MraidView's events: page ready, expand, close, leaving the app, load failure and
 * logs.
 */
package com.facebook.ssp.internal.mraid;

import com.facebook.ssp.internal.AdLogEvent;

public interface MraidListener {
    void onReady();

    void onExpanded();

    void onClosed();

    void onLeftApplication();

    void onLoadFailed();

    void onAdLog(AdLogEvent adLogEvent);
}
