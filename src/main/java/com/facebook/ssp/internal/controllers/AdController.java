/*
 * Plays a pod of instream ads for one placement by cycling between the ad server and an ad
 * adapter. load sends a request, and handleResponse sets up the pod on the first response, builds
 * trackers and an adapter, then either reports the ad as loaded or starts the adapter right away.
 * Adapter callbacks come back through the listener built by createListener, which fires tracking
 * URLs and forwards events to the outer listener. When a slot stops, is skipped or fails, the slot
 * is closed and playNextSlot requests again with refreshed request fields, until the pod reports
 * complete. The state field gates which callbacks count, and the pod is set to null when a run
 * ends so the next load builds a new one.
 */
package com.facebook.ssp.internal.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.adapters.AdapterFactory;
import com.facebook.ssp.internal.adapters.InstreamAdAdapter;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdData;
import com.facebook.ssp.internal.dto.AdRequest;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.dto.ClickThroughData;
import com.facebook.ssp.internal.dto.PlacementConfiguration;
import com.facebook.ssp.internal.dto.PodHistory;
import com.facebook.ssp.internal.dto.PodUpdate;
import com.facebook.ssp.internal.dto.TrackingEvent;
import com.facebook.ssp.internal.inventory.AdPod;
import com.facebook.ssp.internal.logging.EventLogger;
import com.facebook.ssp.internal.server.AdPlacementType;
import com.facebook.ssp.internal.server.AdServer;
import com.facebook.ssp.internal.server.PlacementResponse;
import com.facebook.ssp.internal.server.Response;
import com.facebook.ssp.internal.tracking.Tracker;
import com.facebook.ssp.internal.util.StringUtils;

/**
 * The listener field used throughout is inherited from AdControllerBase, and every outer callback
 * checks it for null first.
 */
public class AdController extends AdControllerBase {

    /**
     * Supplies the Context passed to each adServer.loadAd call.
     */
    private View view;

    /**
     * Non-null only while registered with the content resolver; it is removed whenever the state
     * goes to IDLE.
     */
    private SettingsObserver settingsObserver;
    /**
     * Read by checkVolume for the music stream volume.
     */
    private AudioManager audioManager;
    //the main adRequest object;
    AdRequest adRequest;
    //current state adapter
    InstreamAdAdapter adapter;
    /// to post the pod callbacks
    private Handler handler = new Handler();

    //the controller ad server
    private AdServer adServer;
    //fb ad parameters
    AdParameters adParameters;
    //the current adapter configuration
    private AdapterConfiguration adapterConfiguration;
    //The current ad data
    AdData adData;
    //the ad pod, which manages the ad slots
    AdPod pod;


    /**
     * Set by the first adapter start so the outer onAdStarted fires only once until the next IDLE
     * transition clears it.
     */
    boolean started;

    //the placement level tracking
    private Tracker placementTracker;
    //the ad level tracking object
    Tracker adTracker;


    /**
     * setState ignores a move into the current state, so IDLE cleanup runs once per entry.
     */
    State state = State.IDLE;


    /**
     * The first pod is built here, so the first load skips updateEnvironment and sends the request
     * exactly as the AdRequest constructor left it.
     */
    public AdController(String placementId, AdPlacementType placementType, View view, AdParameters params) {
        this.adRequest = new AdRequest(placementId, placementType, view, params);
        this.view = view;
        this.adServer = new AdServer();
        this.adParameters = params;
        this.audioManager = (AudioManager) adRequest.context.getSystemService(Context.AUDIO_SERVICE);

        this.pod = new AdPod(placementType, params);
    }

    public void load() {
        // A pod that ended was dropped: a new load starts a new one, and the request follows it.
        if (this.pod == null) {
            this.pod = new AdPod(adRequest.placementType, adParameters);
            this.updateEnvironment();
        }

        // A fresh server listener is set on every load because entering IDLE clears it to null.
        this.adServer.setListener(new AdServer.Listener() {
            @Override
            public void onResponse(PlacementResponse serverResponse) {
                handleResponse(serverResponse);
            }

            @Override
            public void onError(AdLogEvent adLogEvent) {
                handleError(adLogEvent);
            }

            @Override
            public void onUpdate(PodUpdate update) {
                // Server updates are appended to the history of whichever pod is current when the
                // update arrives.
                pod.history.addUpdate(update);
            }
        });

        // Entering LOADING drops any adapter and ad tracker left over from a previous slot before
        // the request goes out.
        this.setState(State.LOADING);
        this.adServer.loadAd(view.getContext(), adParameters, adRequest);
    }


    /**
     * Begin starting ad process.
     */
    @Override
    public void startAd() {
        // adapter and adData are set together by handleResponse, so a non-null adapter means
        // creative data is available.
        if (adapter != null) {
            adapter.initAd(adRequest.context, this.adData.creativeData, this.adapterConfiguration, adRequest.adPosition, adRequest.podSize);
        } else {
            Debug.e("No adapter found ");
            this.completeSlot();
        }
    }

    @Override
    public void stopAd() {
        // With an adapter present, CLOSE is tracked and the adapter is left to report its own
        // stop; without one, the outer listener is told at once.
        if (this.adapter != null) {
            // inform the tracker that the ad was closed
            this.adTracker.track(TrackingEvent.CLOSE);
            this.adapter.stopAd();
        } else if (this.listener != null) {
            this.listener.onAdStopped();
        }
        // IDLE also removes the volume observer and the server listener, but it leaves the pod as
        // it is.
        this.setState(State.IDLE);
    }

    @Override
    public void pauseAd() {
        if (adapter != null) {
            adapter.pauseAd();
        }
    }

    @Override
    public void resumeAd() {
        if (adapter != null) {
            adapter.resumeAd();
        }
    }

    @Override
    public void skipAd() {
        if (adapter != null) {
            adapter.skipAd();
        }
    }


    /**
     * A server error is logged and then handled like a failed slot.
     */
    private void handleError(AdLogEvent adLog) {
        EventLogger.log(adLog, this.adRequest, this.adData);
        this.retryAdSlot();
    }

    final void retryAdSlot() {
        // skip=false makes advancePodSlot retry the current slot unless the ad already played in
        // part.
        this.advancePodSlot(false);
    }

    /**
     * Posted to the handler so that pod changes and the next request run after the current
     * callback returns, on the thread that built the controller. A partly played ad always moves
     * to the next slot; otherwise skip picks between skipSlot and retrySlot. For example, a
     * NO_FILL server code calls this with skip=true, which skips the slot, while an unknown code
     * retries it. If no response has initialized the pod yet, there is nothing to advance, so
     * NO_FILL goes to the listener instead.
     */
    private void advancePodSlot(final boolean skip) {
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (pod.isInitialized()) {
                    // the pod is initialized, play the next slot
                    if (AdController.this.adData != null && AdController.this.adData.isPartiallyPlayed()) {
                        Debug.v("The current pod slot played partially with an error, go to next slot");
                        pod.nextSlot();
                    } else if (!skip) {
                        Debug.v("The current pod slot failed, retry or go to next pod slot");
                        pod.retrySlot();
                    } else {
                        pod.skipSlot();
                    }

                    playNextSlot();
                } else {
                    // the pod is not initialized, report no fill to the listener
                    if (AdController.this.listener != null) {
                        AdController.this.listener.onAdError(AdLogType.NO_FILL.getAdLogEvent(""));
                    }
                }
            }
        });
    }

    /**
     * Posted for the same ordering reason as advancePodSlot. Dropping the pod ends the run, and
     * the next load starts a new pod.
     */
    private void reportErrorAndReset(final AdLogEvent error) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdError(error);
                }
                pod = null;
                setState(State.IDLE);
            }
        });

    }

    /**
     * A completed pod reports onAdStopped if at least one ad played, or NO_FILL if none did, and
     * then resets. Otherwise the request fields are refreshed from the pod before the next
     * request, so the server sees the new slot position.
     */
    public void playNextSlot() {
        // the ad pod is complete
        if (this.pod.isComplete()) {
            //let the listener know if the ad pod is complete
            if (this.listener != null) {
                if (this.pod.getPlayedCount() > 0) {
                    this.listener.onAdStopped();
                } else {
                    this.listener.onAdError(AdLogType.NO_FILL.getAdLogEvent(""));
                }


            }
            // set the ad pod to null and reset the application state
            this.pod = null;
            this.setState(State.IDLE);
        } else {
            this.logPodState();
            this.setState(State.LOADING);
            Debug.v("Pod Slot: current pod slot is initializing");
            this.updateEnvironment();
            this.adServer.loadAd(this.view.getContext(), this.adParameters, this.adRequest);
        }

    }


    /**
     * Copies slot position, size, remaining duration and play history from the pod into adRequest.
     */
    private void updateEnvironment() {

        Debug.v("update the environment data with the latest information from pod");

        // Positions look one-based: with current position 3, slot offset 1 and 5 total slots,
        // adPosition is 2, slotIndex is 2 and podSize is 4.
        adRequest.adPosition = this.pod.getCurrentPosition() - this.pod.getSlotOffset();
        adRequest.slotIndex = this.pod.getCurrentPosition() - 1;
        adRequest.sequenceNumber = this.pod.getSequenceNumber();
        if (this.pod.isSlotBased()) {
            adRequest.podSize = this.pod.getTotalSlots() - this.pod.getSlotOffset();
        } else {
            // A pod that is not slot based sends a size of 0.
            adRequest.podSize = 0;
        }
        adRequest.setRemainingDuration(this.pod.getRemainingDuration());
        final PodHistory podHistory = this.pod.history;
        this.adRequest.setPlayedAds(podHistory.getPlayedAds());
        this.adRequest.setPlayedCreatives(podHistory.getPlayedCreatives());
        this.adRequest.setPlayedCampaigns(podHistory.getPlayedCampaigns());
    }


    private void handleResponse(PlacementResponse serverResponse) {


        // LOADED is entered before the status is checked, so error responses also pass through
        // LOADED before the slot advances.
        this.setState(State.LOADED);

        boolean podSlotAdded = false;

        final PlacementConfiguration config = serverResponse.placement.getConfiguration();
        // The placement tracker is rebuilt and PLACEMENT is fired on every response, including
        // error responses.
        this.placementTracker = new Tracker(this.adRequest.context, serverResponse.placement.trackingUrls);
        this.placementTracker.track(TrackingEvent.PLACEMENT);

        // Initialize Pod Playback Behavior, assuming this is the first time the ad pod is initializing....
        if (!this.pod.isInitialized()) {
            this.pod.initialize(config.maxSlots, config.maxDuration, config.fillPercent);
            podSlotAdded = true;
        }


        this.adapterConfiguration = new AdapterConfiguration(config, null, this.adParameters);

        this.adData = serverResponse.getAdData();

        // if there is an error or no adData, then no fill, complete this slot so another can be loaded.
        if (serverResponse.getStatus() == Response.Status.ERROR || this.adData == null) {
            EventLogger.log(AdLogType.NO_FILL.getAdLogEvent(serverResponse.errorMessage), this.adRequest, this.adData);
            this.completeSlot();
            int error = serverResponse.errorCode;
            String errMsg = serverResponse.errorMessage;
            // NO_FILL skips to another slot. An invalid placement id or loading too often ends the
            // whole pod with that error, and any other code retries the slot.
            if (error == AdLogType.NO_FILL.getErrorCode()) {
                this.advancePodSlot(true);
            } else if (error == AdLogType.INVALID_PLACEMENT_ID.getErrorCode()) {
                this.reportErrorAndReset(AdLogType.INVALID_PLACEMENT_ID.getAdLogEvent(errMsg));
            } else if (error == AdLogType.LOAD_TOO_FREQUENTLY.getErrorCode()) {
                this.reportErrorAndReset(AdLogType.LOAD_TOO_FREQUENTLY.getAdLogEvent(errMsg));
            } else {
                this.retryAdSlot();
            }

            return;
        }

        // assign the ads information to the request
        this.adRequest.responseId = serverResponse.responseId;

        // create the ad request tracking object
        this.adTracker = new Tracker(this.adRequest.context, this.adData.trackingUrls);

        // fetch the adapter given the ad information
        this.adapter = AdapterFactory.create(this.adData.adapterName, this.adData.adapterType);

        // if the adapter could not be created, complete this slot and retry
        if (this.adapter == null) {
            EventLogger.log(AdLogType.ADAPTER_MISSING.getAdLogEvent("Adapter missing, adapter: " + this.adData.adapterName + ", type:" + this.adData.adapterType),
                    this.adRequest, this.adData);
            this.completeSlot();
            this.retryAdSlot();
            return;
        }

        // assign the adapter's listener and set the controller's state to loaded
        this.adapter.setListener(createListener());
        this.setState(State.LOADED);
        // check to see if we need to start the ad right away
        if (podSlotAdded) {
            if (listener != null) {
                listener.onAdLoaded();
            }
        } else {
            adapter.initAd(adRequest.context, this.adData.creativeData, this.adapterConfiguration, adRequest.adPosition, adRequest.podSize);
        }
    }


    /**
     * Synchronized because callbacks from the server, the adapter and the handler all change
     * state.
     */
    private synchronized void setState(State state) {
        // ignore the state that the controller is already in...
        if (state == this.state) {
            return;
        }
        Debug.i("Controller State Entering: " + state.toString());
        switch (state) {
            // IDLE falls into LOADING, so both drop the adapter and ad tracker; only IDLE also
            // unregisters the volume observer, clears the server listener and resets started.
            case IDLE:
                this.unregisterVolumeObserver();
                this.adServer.setListener(null);
                this.started = false;
                // falls through to clear the tracker and adapter
            case LOADING:
                this.adTracker = null;
                this.adapter = null;
                break;
            // LOADED and PLAYING accept any previous state and only log one that is out of order.
            case LOADED:
                if (this.state != State.LOADING) {
                    Debug.e("Controller State LOADED from " + this.state);
                }
                break;
            case PLAYING:
                if (this.state != State.LOADED) {
                    Debug.e("Controller State PLAYING from " + this.state);
                }
                break;
        }
        this.state = state;
    }

    /**
     * Closes the current slot's side effects and records the ad in the pod history; it does not
     * move the pod to another slot, which callers do afterwards.
     */
    final void completeSlot() {
        // The external click element is disabled so that a click between ads cannot open the
        // previous ad's URL.
        if (adParameters.getClickElement() != null) {
            View clickThruElement = adParameters.getClickElement();
            clickThruElement.setClickable(false);
            clickThruElement.setOnClickListener(null);
        }

        if (this.adapter != null) {
            // get rid of the adapter as all has completed
            this.adapter.onDestroy();
        }

        this.logPodState();
        Debug.v("Pod Slot: current pod slot has completed");
        if (this.adData != null) {
            this.adData.markCompleted();
            this.pod.history.addPlayedAd(this.adData);
            if (this.adData.isPartiallyPlayed()) {
                this.pod.endSlot();
                // Played time is derived from the adapter's adDuration, read after onDestroy, and
                // only a partly played ad ends the slot here.
                this.pod.addPlayedDuration(this.adData.getPlayedDuration(this.adapter.adDuration));
            }
        }
    }

    /**
     * Debug output only; a null pod is ignored because this can run after the pod was dropped.
     */
    private void logPodState() {
        if (this.pod != null) {
            if (this.pod.isSlotBased()) {
                Debug.v("Pod: slot based");
            }
            if (this.pod.isDurationBased()) {
                Debug.v("Pod: duration based");
            }
            Debug.v("Pod Slot: current position: " + this.pod.getCurrentPosition() + ", total slots: " + this.pod.getTotalSlots() + " played duration: " + this.pod.getPlayedDuration()
                    + " remaining duration: " + this.pod.getRemainingDuration());
        }
    }

    /**
     * Quartile, pause, resume, skip and click events act only in PLAYING, which onAdImpression
     * enters, so such events arriving before the impression are dropped.
     */
    private VPAIDAdControllerListener createListener() {
        final AdController controller = this;
        return new VPAIDAdControllerListener() {
            @Override
            public void onAdLoaded() {
                if (controller.adData != null) {
                    controller.adData.markLoaded();
                }

                // only start the ad when a listener is present
                if (controller.listener != null) {
                    // Without an outer listener the adapter is loaded but never started.
                    adapter.startAd();
                }
            }

            @Override
            public void onAdStopped() {
                // completeSlot marks the ad completed as well; the pod then moves on before
                // playNextSlot decides whether to load again.
                controller.adData.markCompleted();
                completeSlot();
                if (pod != null) {
                    pod.nextSlot();
                }
                playNextSlot();
            }

            @Override
            public void onAdError(AdLogEvent error) {
                EventLogger.log(error, controller.adRequest, controller.adData);
                // The error code goes to the ad's error tracking URLs; the slot is then retried,
                // or advanced if the ad played in part.
                controller.adTracker.trackError(TrackingEvent.ERROR, error.getErrorCode());
                completeSlot();
                retryAdSlot();
            }

            @Override
            public void onAdViewPresented(View view) {
                if (controller.listener != null) {
                    controller.listener.onAdViewPresented(view);
                }
            }

            @Override
            public void onAdStarted() {
                EventLogger.log(AdLogType.AD_STARTED.getAdLogEvent(""), controller.adRequest, controller.adData);
                if (controller.listener != null && !controller.started) {
                    controller.listener.onAdStarted();
                }
                // Later onAdStarted calls from the next slots in the same pod are logged but not
                // forwarded.
                controller.started = true;
            }

            @Override
            public void onAdSkipped() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.SKIP);
                    if (controller.listener != null) {
                        controller.listener.onAdSkipped();
                    }
                    // A skip closes the slot and moves the pod forward, just like a normal stop.
                    completeSlot();
                    if (pod != null) {
                        pod.nextSlot();
                    }
                    playNextSlot();
                }
            }

            @Override
            public void onAdSkippableStateChange() {
                if (controller.listener != null) {
                    controller.listener.onAdSkippableStateChange();
                }
            }

            @Override
            public void onAdDurationChange() {
                if (controller.listener != null) {
                    controller.listener.onAdDurationChange();
                }
            }

            @Override
            public void onAdImpression() {

                // PLAYING has to be entered first, because the quartile, click and pause handlers
                // ignore events in any other state.
                setState(State.PLAYING);
                controller.adTracker.track(TrackingEvent.IMPRESSION);
                // Starts volume tracking from this point, sending MUTE or UNMUTE if the volume
                // crossed zero since the last stored value.
                registerVolumeObserver();
                EventLogger.log(AdLogType.AD_IMPRESSION.getAdLogEvent(""), controller.adRequest, controller.adData);
                controller.adData.markImpression();
                if (adParameters.getClickElement() != null) {
                    // The click URL comes from the creative data; the element is wired only when
                    // that URL is non-empty.
                    final ClickThroughData clickThrough = ClickThroughData.parse(controller.adData.creativeData);
                    if (!StringUtils.isEmpty(clickThrough.clickThroughUrl)) {
                        View clickThruElement = adParameters.getClickElement();
                        Debug.i("Found clickElement, setting click listener");
                        clickThruElement.setClickable(true);
                        clickThruElement.setEnabled(true);
                        clickThruElement.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Debug.i("User clicked on the external clickElement");
                                // A click on the external element is sent through the same path as
                                // an adapter click, with useWebView true, so it can open the URL.
                                onAdClickThruWithURL(clickThrough.clickThroughUrl, true);
                            }
                        });
                    } else {
                        Debug.v("Current ad has no click URL defined");
                    }
                }
                if (controller.listener != null) {
                    controller.listener.onAdImpression();
                }
            }

            @Override
            public void onAdVideoStart() {
                if (controller.listener != null) {
                    controller.listener.onAdVideoStart();
                }
            }

            @Override
            public void onAdVideoFirstQuartile() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.FIRST_QUARTILE);
                    if (controller.listener != null) {
                        controller.listener.onAdVideoFirstQuartile();
                    }
                }
            }

            @Override
            public void onAdVideoMidpoint() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.MIDPOINT);
                    if (controller.listener != null) {
                        controller.listener.onAdVideoMidpoint();
                    }
                }
            }

            @Override
            public void onAdVideoThirdQuartile() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.THIRD_QUARTILE);
                    if (controller.listener != null) {
                        controller.listener.onAdVideoThirdQuartile();
                    }
                }
            }

            @Override
            public void onAdVideoComplete() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.COMPLETE);
                    if (controller.listener != null) {
                        controller.listener.onAdVideoComplete();
                    }
                }
            }

            // There are three cases: useWebView false leaves the click to the adapter; an app that
            // handles clicks gets the URL; otherwise the controller opens the URL itself with an
            // ACTION_VIEW intent.
            @Override
            public void onAdClickThruWithURL(String url, boolean useWebView) {
                if (state == State.PLAYING) {
                    EventLogger.log(AdLogType.AD_CLICH_THRU.getAdLogEvent(""), controller.adRequest, controller.adData);
                    controller.adTracker.track(TrackingEvent.CLICKTHRU);
                    boolean hasUrl = !StringUtils.isEmpty(url);
                    Debug.d("Clickthrough event with playerHandles=" + useWebView + " and url " + (hasUrl ? "defined" : "not defined"));
                    boolean playerHandled = false;

                    if (!useWebView) {
                        Debug.v("Adapter handles click, ignoring click url.");
                    } else if (adParameters.isAppHandlesClick()) {
                        // the app wants to handle the click url
                        playerHandled = true;
                        Debug.v("player handles click.");
                    } else {
                        // app doesn't want to handle the click
                        if (hasUrl) {
                            // open the url with a view intent
                            Debug.d("Intent url=" + url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (!(adRequest.context instanceof Activity)) {
                                Debug.d("Context is not instance of Activity");
                                // Starting an activity from a non-Activity context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            intent.setData(Uri.parse(url));
                            try {
                                adRequest.context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Debug.e("No app opens " + url);
                            }
                        }
                    }
                    if (controller.listener != null) {
                        // The URL is passed on only when the app handles clicks and a URL exists;
                        // for example, a URL opened by the controller reaches the listener as ""
                        // and false.
                        controller.listener.onAdClickThruWithURL(hasUrl && playerHandled ? url : "", hasUrl && playerHandled);
                    }
                }
            }

            @Override
            public void onAdUserClose() {
                // Close, accept and minimize are tracked in any state, unlike the events that are
                // gated on PLAYING.
                controller.adTracker.track(TrackingEvent.CLOSE);
                if (controller.listener != null) {
                    controller.listener.onAdUserClose();
                }
            }

            @Override
            public void onAdUserAcceptInvitation() {
                controller.adTracker.track(TrackingEvent.ACCEPT);
                if (controller.listener != null) {
                    controller.listener.onAdUserAcceptInvitation();
                }
            }

            @Override
            public void onAdUserMinimize() {
                controller.adTracker.track(TrackingEvent.MINIMIZE);
                if (controller.listener != null) {
                    controller.listener.onAdUserMinimize();
                }
            }

            @Override
            public void onAdPaused() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.PAUSE);
                    if (controller.listener != null) {
                        controller.listener.onAdPaused();
                    }
                }
            }

            @Override
            public void onAdPlaying() {
                if (state == State.PLAYING) {
                    controller.adTracker.track(TrackingEvent.RESUME);
                    if (controller.listener != null) {
                        controller.listener.onAdPlaying();
                    }
                }
            }

            @Override
            public void onAdLog(AdLogEvent event) {
                EventLogger.log(event, controller.adRequest, controller.adData);
            }
        };
    }


    /**
     * checkVolume runs first so the volume at impression is compared with the stored value; the
     * observer is registered once per run.
     */
    final void registerVolumeObserver() {
        checkVolume();
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver(new Handler());
            // Watches Settings.System and its descendants; each change runs checkVolume through
            // SettingsObserver.
            adRequest.context.getApplicationContext().getContentResolver().
                    registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }
    }

    /**
     * Setting the field to null lets the next impression register a new observer.
     */
    private void unregisterVolumeObserver() {
        if (settingsObserver != null) {
            adRequest.context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
    }

    /**
     * lastVolume is static on AdRequest, so it is shared across controllers. Only crossings of
     * zero are tracked: 0 to 5 sends UNMUTE, 5 to 0 sends MUTE, and 5 to 3 only updates the stored
     * value. Between slots, when there is no ad tracker, a change waits for the next ad's first
     * check.
     */
    private void checkVolume() {
        final int val = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int ex = AdRequest.lastVolume;
        if (ex != val && adTracker != null) {
            Debug.d("Volume set to " + val + " from " + ex);
            if (ex == 0 && val != 0) {
                adTracker.track(TrackingEvent.UNMUTE);
            } else if (ex != 0 && val == 0) {
                adTracker.track(TrackingEvent.MUTE);
            }
            AdRequest.lastVolume = val;
        }
    }


    /**
     * load moves to LOADING, a response moves to LOADED, the impression moves to PLAYING, and each
     * new slot goes back to LOADING; a finished pod, an error reset or stopAd returns to IDLE.
     */
    enum State {IDLE, LOADING, LOADED, PLAYING}

    /**
     * An inner class so that each settings change calls this controller's checkVolume, whether or
     * not the change was its own.
     */
    private class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            checkVolume();
        }
    }
}
