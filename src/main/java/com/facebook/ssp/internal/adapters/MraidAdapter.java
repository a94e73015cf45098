/*
 * Plays an HTML creative as a timed ad. initAd parses the JSON creative, reads its duration and
 * loads its html into a MraidView inside a RelativeLayout, and the view's onReady becomes
 * onAdLoaded. startAd hands that layout to the listener and starts a clock on a Handler that fires
 * once per quartile of adDuration seconds. pauseAd banks the time played so that resumeAd
 * schedules the next tick at the right point, and the fourth tick reports completion and stop. The
 * view's other MRAID callbacks are forwarded to the controller's listener or logged.
 */
package com.facebook.ssp.internal.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.MraidListener;
import com.facebook.ssp.internal.mraid.MraidSettings;
import com.facebook.ssp.internal.mraid.MraidView;
import com.facebook.ssp.internal.mraid.commands.ExpandCommand;
import com.facebook.ssp.internal.server.AdPlacementType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an HTML creative ({"html", "duration"}) in a MraidView and plays it as an ad of
 * adDuration seconds, with the quartiles on a clock that pauses and resumes.
 */
public class MraidAdapter extends InstreamAdAdapter implements MraidListener {
    private final AdPlacementType adType;
    /**
     * Bound to the looper of the thread that constructs the adapter, and every clock tick runs
     * there.
     */
    private final Handler handler = new Handler();
    private RelativeLayout layout;
    //the next quartile, 1 to 4, and the ms played before resumedAt
    private int quartile = 1;
    private long played;
    /**
     * -1 before startAd, after the final quartile and after onDestroy, and pauseAd does nothing
     * while it is -1.
     */
    private long resumedAt = -1;
    private boolean paused;

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            // Sets played to the exact quartile boundary rather than adding elapsed time, so
            // handler lateness does not add up; for a 20 s ad, quartile 2 sets played to 2*20*250
            // = 10000 ms.
            played = quartile * adDuration * 250L;
            // Restarts the interval, so a pause before the next tick measures from this tick.
            resumedAt = SystemClock.uptimeMillis();
            // The post-increment lets the case see the quartile just reached while the field
            // already names the next one.
            switch (quartile++) {
                case 1:
                    listener.onAdVideoFirstQuartile();
                    break;
                case 2:
                    listener.onAdVideoMidpoint();
                    break;
                case 3:
                    listener.onAdVideoThirdQuartile();
                    break;
                default:
                    // Marks the clock as stopped so a later pauseAd is ignored, and returns
                    // without posting again.
                    resumedAt = -1;
                    listener.onAdVideoComplete();
                    listener.onAdStopped();
                    return;
            }
            // For a 20 s ad after the midpoint, quartile is 3 and played is 10000, so the next
            // delay is 3*20*250 - 10000 = 5000 ms.
            handler.postDelayed(this, untilNextQuartile());
        }
    };

    /**
     * Milliseconds from the banked play time to the next quartile boundary; an adDuration of 0
     * gives 0, so all four quartiles fire back to back.
     */
    private long untilNextQuartile() {
        return quartile * adDuration * 250L - played;
    }

    public MraidAdapter(AdPlacementType adType) {
        this.adType = adType;
    }

    @Override
    public void initAd(Context context, String creativeData, AdapterConfiguration configuration, int adPosition, int podSize) {
        JSONObject creative;
        try {
            creative = new JSONObject(creativeData);
        } catch (JSONException e) {
            // A creative that is not a JSON object is reported as UNEXPECTED_JSON_STRUCTURE with
            // its raw text, and no view is created, so no onAdLoaded follows.
            listener.onAdError(AdLogType.UNEXPECTED_JSON_STRUCTURE.getAdLogEvent(creativeData, e));
            return;
        }
        // A missing or non-numeric duration reads as 0.
        adDuration = creative.optInt("duration");
        layout = new RelativeLayout(context);
        // The adapter is the view's MraidListener, so page ready, expand and close come back
        // through the callbacks below.
        MraidView view = new MraidView(context, adType, this, new MraidSettings(), configuration);
        layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loading finishes later; onReady, not this call, signals that the ad may start.
        view.loadContent(ExpandCommand.injectScript(creative.optString("html")), null);
    }

    @Override
    public void startAd() {
        // The listener sees the view to show first, then started, impression and video start, all
        // before the clock begins.
        listener.onAdViewPresented(layout);
        listener.onAdStarted();
        listener.onAdImpression();
        listener.onAdVideoStart();
        // Timing starts now with played still 0, so the first tick comes after a quarter of
        // adDuration: 5000 ms for a 20 s ad.
        resumedAt = SystemClock.uptimeMillis();
        handler.postDelayed(clock, untilNextQuartile());
    }

    @Override
    public void stopAd() {
        // Removing the pending tick stops further quartile events before the stop is reported.
        handler.removeCallbacks(clock);
        listener.onAdStopped();
    }

    @Override
    public void pauseAd() {
        // Acts only while the clock runs and is not already paused, so repeated pauses report
        // onAdPaused once and count no time twice.
        if (resumedAt >= 0 && !paused) {
            handler.removeCallbacks(clock);
            // For a 20 s ad paused 3000 ms after its first tick, played goes from 5000 to 8000, so
            // on resume the next delay is 2000 ms.
            played += SystemClock.uptimeMillis() - resumedAt;
            paused = true;
            listener.onAdPaused();
        }
    }

    @Override
    public void resumeAd() {
        if (paused) {
            paused = false;
            // Time after this point is measured from the resume, not from the pause.
            resumedAt = SystemClock.uptimeMillis();
            handler.postDelayed(clock, untilNextQuartile());
            listener.onAdPlaying();
        }
    }

    @Override
    public void skipAd() {
        handler.removeCallbacks(clock);
        listener.onAdSkipped();
    }

    @Override
    public void onDestroy() {
        // Clears the clock and the pause state, so nothing fires after release and later pauseAd
        // or resumeAd calls are ignored.
        handler.removeCallbacks(clock);
        resumedAt = -1;
        paused = false;
        // The layout is null after a failed initAd and has no parent if it was never shown; both
        // cases are skipped.
        if (layout != null && layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    @Override
    public void onReady() {
        // The page in the view has loaded, which the controller hears as the ad being loaded.
        listener.onAdLoaded();
    }

    @Override
    public void onExpanded() {
        // An MRAID expand maps to the VPAID accept-invitation event.
        listener.onAdUserAcceptInvitation();
    }

    @Override
    public void onClosed() {
        // Closing the expanded view maps to minimize.
        listener.onAdUserMinimize();
    }

    @Override
    public void onLeftApplication() {
        // Only logged; the controller's listener hears nothing of it.
        Debug.v("MRAID ad left the application");
    }

    @Override
    public void onLoadFailed() {
        Debug.e("MRAID ad failed to load");
    }

    @Override
    public void onAdLog(AdLogEvent adLogEvent) {
        listener.onAdLog(adLogEvent);
    }
}
