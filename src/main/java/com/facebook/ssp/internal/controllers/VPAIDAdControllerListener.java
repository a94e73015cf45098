/*
 * Callbacks an app receives about one ad: loading, its view, playback and quartile progress, user
 * actions, errors and log events.
 */
package com.facebook.ssp.internal.controllers;

import android.view.View;

import com.facebook.ssp.internal.AdLogEvent;

public interface VPAIDAdControllerListener {
    void onAdLoaded();

    void onAdStopped();

    void onAdError(AdLogEvent error);

    /**
     * Receives the view that shows the ad, which the app adds to its own layout.
     */
    void onAdViewPresented(View view);

    void onAdStarted();

    void onAdSkipped();

    void onAdSkippableStateChange();

    void onAdDurationChange();

    void onAdImpression();

    void onAdVideoStart();

    void onAdVideoFirstQuartile();

    void onAdVideoMidpoint();

    void onAdVideoThirdQuartile();

    void onAdVideoComplete();

    void onAdClickThruWithURL(String url, boolean useWebView);

    void onAdUserClose();

    void onAdUserAcceptInvitation();

    void onAdUserMinimize();

    void onAdPaused();

    void onAdPlaying();

    void onAdLog(AdLogEvent event);
}
