/*
 * Runs AdController end to end against AdServerStandIn, which serves the placements in ads.json
 * and records each ad request's query parameters in requests and each tracking hit in tracked.
 * Each test builds a controller whose listener is a dynamic proxy that logs every callback name in
 * calls, starts the ad once it loads and adds each presented view to the player frame. Tests then
 * call waitFor until the expected callbacks and tracking hits show up, and check the order of
 * calls and the parameters of each request.
 */
package com.facebook.ssp.internal.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.os.Looper;
import android.widget.FrameLayout;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.mraid.MraidView;
import com.facebook.ssp.internal.server.AdPlacementType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AdServerStandIn;
import standin.PageLoadingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class AdControllerTest {
    AdServerStandIn server;
    Activity activity;
    FrameLayout player;
    /**
     * One AdParameters shared by every controller a test builds, so changing it mid-test also
     * changes controllers already made.
     */
    AdParameters params = new AdParameters();
    /**
     * calls and args are parallel lists, args holding the arguments of the call at the same index;
     * clear both together or the indexes stop matching.
     */
    final List<String> calls = new ArrayList<String>();
    final List<Object[]> args = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn(new File("src/test/resources/ads.json"));
        params.setServerUrl(server.url() + "/ad");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new FrameLayout(activity);
        activity.setContentView(player);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    AdController controller(String placementId) {
        final AdController controller = new AdController(placementId, AdPlacementType.BANNER, player, params);
        controller.setListener((VPAIDAdControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VPAIDAdControllerListener.class}, (proxy, method, arguments) -> {
                    calls.add(method.getName());
                    args.add(arguments);
                    if (method.getName().equals("onAdLoaded")) {
                        // Starting from inside onAdLoaded means each test plays the pod without
                        // calling startAd itself.
                        controller.startAd();
                    } else if (method.getName().equals("onAdViewPresented")) {
                        // The tests that reach into player's children for the MraidView depend on
                        // the presented view being added here.
                        player.addView((android.view.View) arguments[0]);
                    }
                    return null;
                }));
        return controller;
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds: each advances the main looper by 100 ms, running posted and delayed
        // tasks, then sleeps 10 ms so worker threads can finish their HTTP calls; about 50 s of
        // looper time in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out; calls: " + calls + ", tracked: " + server.tracked, condition.getAsBoolean());
    }

    int errorCode() {
        // Reads the AdLogEvent of the first onAdError; with no onAdError, indexOf gives -1 and get
        // throws.
        return ((AdLogEvent) args.get(calls.indexOf("onAdError"))[0]).getErrorCode();
    }

    @Test
    public void loadAsksTheServerAndReportsLoaded() throws Exception {
        AdController controller = controller("pod");
        controller.load();
        // Loaded alone isn't enough: the placement's own PLACEMENT tracking hit must arrive too.
        waitFor(() -> calls.contains("onAdLoaded") && server.tracked.contains("pod/PLACEMENT"));
        assertEquals("pod", server.requests.get(0).get("placementId"));
        // The pod placement has two slots, played as a1 and b1 in the later tests.
        assertEquals(2, controller.pod.getTotalSlots());
    }

    @Test
    public void errorAnswersEndOrRetryTheSlot() throws Exception {
        // Each placement gives a different server outcome; the entry at the same index of expected
        // is the error reported for it.
        String[] placements = {"empty", "nowhere", "busy", "flaky"};
        AdController controller = null;
        AdLogType[] expected = {AdLogType.NO_FILL, AdLogType.INVALID_PLACEMENT_ID, AdLogType.LOAD_TOO_FREQUENTLY, AdLogType.NO_FILL};
        for (int i = 0; i < placements.length; i++) {
            calls.clear();
            args.clear();
            // Clearing requests each round leaves only the last placement's requests at the end.
            server.requests.clear();
            controller = controller(placements[i]);
            controller.load();
            waitFor(() -> calls.contains("onAdError"));
            assertEquals(placements[i], expected[i].getErrorCode(), errorCode());
            // Every error, final or after retries, leaves the controller IDLE.
            assertEquals(AdController.State.IDLE, controller.state);
        }
        // the failing slot was asked for again, then given up
        assertEquals(3, server.requests.size());
        // The third request still has slotIndex 0, so a retry asks for the same slot rather than
        // moving on.
        assertEquals("0", server.requests.get(2).get("slotIndex"));
        // the same controller asks again once its pod has ended
        calls.clear();
        // controller still holds the flaky one, so this checks that a controller whose pod has
        // ended can load again.
        controller.load();
        waitFor(() -> calls.contains("onAdError"));
        // a call that fails before the pod is set up ends it with no fill
        calls.clear();
        // args is cleared with calls so that errorCode's index into calls lines up with args.
        args.clear();
        // The /none path replaces the ad endpoint for the next controller built from params.
        params.setServerUrl(server.url() + "/none");
        controller("pod").load();
        waitFor(() -> calls.contains("onAdError"));
        assertEquals(AdLogType.NO_FILL.getErrorCode(), errorCode());
    }

    @Test
    public void unknownAdapterAndBadCreativeAreLeftOutWithThePodUpdate() throws Exception {
        // The odd placement plays x1, then y1 fails with an ERROR hit carrying code 1005.
        controller("odd").load();
        waitFor(() -> calls.contains("onAdImpression") && server.tracked.contains("y1/ERROR?code=1005"));
        // Request 1 reports x1 and campaign k9 as played; request 2 lists x1,y1, so the failed y1
        // still counts as played for later requests.
        assertEquals("x1", server.requests.get(1).get("playedAds"));
        assertEquals("k9", server.requests.get(1).get("playedCampaigns"));
        assertEquals("x1,y1", server.requests.get(2).get("playedAds"));
        // The unknown adapter is checked only through the log under Debug.TAG.
        assertTrue(ShadowLog.getLogsForTag(Debug.TAG).stream().anyMatch(l -> l.msg.contains("ADAPTER_MISSING")));
    }

    @Test
    public void playsEachSlotOfThePod() throws Exception {
        controller("pod").load();
        waitFor(() -> calls.contains("onAdStopped"));
        // The seven callbacks each slot sends, from presenting its view to completion.
        List<String> slot = Arrays.asList("onAdViewPresented", "onAdImpression", "onAdVideoStart", "onAdVideoFirstQuartile",
                "onAdVideoMidpoint", "onAdVideoThirdQuartile", "onAdVideoComplete");
        List<String> expected = new ArrayList<String>(Arrays.asList("onAdLoaded"));
        expected.addAll(slot);
        // onAdStarted fires once, for the first slot only, between its onAdViewPresented and
        // onAdImpression: index 2, after onAdLoaded and onAdViewPresented.
        expected.add(2, "onAdStarted");
        expected.addAll(slot);
        expected.add("onAdStopped");
        // Exact equality, so 17 calls in all: loaded, 8 for the first slot, 7 for the second,
        // stopped; any extra or reordered callback fails.
        assertEquals(expected, calls);
        Map<String, String> second = server.requests.get(1);
        // The second request asks for ad position 2, slot index 1, and reports ad a1, creative c1
        // and campaign k1 as played.
        assertEquals("2 1 a1 c1 k1", second.get("adPosition") + " " + second.get("slotIndex") + " "
                + second.get("playedAds") + " " + second.get("playedCreatives") + " " + second.get("playedCampaigns"));
        for (String ad : new String[]{"a1", "b1"}) {
            for (String event : new String[]{"IMPRESSION", "FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE", "COMPLETE"}) {
                // Tracking fetches run on a worker executor and may lag the callbacks, so each hit
                // is waited for rather than checked once.
                waitFor(() -> server.tracked.contains(ad + "/" + event));
            }
        }
    }

    @Test
    public void pauseResumeSkipAndStop() throws Exception {
        AdController controller = controller("pod");
        controller.load();
        waitFor(() -> calls.contains("onAdImpression"));
        controller.pauseAd();
        // Ten seconds of looper time pass while paused; the last two calls show that no quartile
        // fired in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("onAdVideoStart", "onAdPaused"), calls.subList(calls.size() - 2, calls.size()));
        controller.resumeAd();
        waitFor(() -> calls.contains("onAdVideoFirstQuartile") && server.tracked.contains("a1/RESUME"));
        assertTrue(server.tracked.contains("a1/PAUSE"));
        controller.skipAd();
        // The last condition needs a new onAdImpression after the skip, meaning the second slot
        // has started.
        waitFor(() -> calls.contains("onAdSkipped") && server.tracked.contains("a1/SKIP") && calls.lastIndexOf("onAdImpression") > calls.indexOf("onAdSkipped"));
        // After a skip the next request still asks for ad position 2, as in plain playback.
        assertEquals("2", server.requests.get(1).get("adPosition"));
        controller.stopAd();
        waitFor(() -> server.tracked.contains("b1/CLOSE"));
        // Stopping mid-pod tracks CLOSE on the playing ad b1 and returns the controller to IDLE.
        assertEquals(AdController.State.IDLE, controller.state);
    }

    @Test
    public void clickElementOpensTheClickThroughUrl() throws Exception {
        Button click = new Button(activity);
        // Any view can be the click element; clicking it while the first creative plays opens that
        // creative's click-through URL.
        params.setClickElement(click);
        AdController controller = controller("pod");
        controller.load();
        waitFor(() -> calls.contains("onAdImpression"));
        click.performClick();
        assertEquals("https://example.com/one", shadowOf(activity).getNextStartedActivity().getData().toString());
        // From here Robolectric's startActivity throws when no activity can take the intent, so
        // the next click checks that this doesn't break the controller.
        shadowOf(activity.getApplication()).checkActivities(true);
        click.performClick();
        // params is shared with the running controller, so later clicks switch to app handling at
        // once.
        params.setAppHandlesClick(true);
        click.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // With the app handling clicks, no activity starts and the listener gets the URL plus
        // true.
        assertEquals(Arrays.asList("https://example.com/one", true), Arrays.asList(args.get(calls.lastIndexOf("onAdClickThruWithURL"))));
        waitFor(() -> server.tracked.contains("a1/CLICKTHRU"));
        // the second creative has no click-through URL
        waitFor(() -> calls.lastIndexOf("onAdImpression") > calls.indexOf("onAdImpression"));
        // No click listener remains on the element during the second creative.
        assertFalse(click.hasOnClickListeners());
    }

    @Test
    public void mutingTheMusicStreamIsTracked() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts above zero so the later drop to 0 is a change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AdController controller = controller("pod");
        controller.load();
        waitFor(() -> calls.contains("onAdImpression"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Each volume change is followed by notifyChange on Settings.System.CONTENT_URI so that
        // observers of system settings are told of it.
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        waitFor(() -> server.tracked.contains("a1/MUTE"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // UNMUTE must come after MUTE in tracked order, not merely be present.
        waitFor(() -> server.tracked.lastIndexOf("a1/UNMUTE") > server.tracked.indexOf("a1/MUTE"));
        // muted while the next slot loads: tracked on the next ad
        controller.skipAd();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        waitFor(() -> server.tracked.contains("b1/MUTE"));
    }

    @Test
    public void expandAndCloseInAPlayingPodAreTracked() throws Exception {
        controller("pod").load();
        waitFor(() -> calls.contains("onAdImpression"));
        // player's first child is the view from onAdViewPresented, and the MraidView is its first
        // child.
        MraidView view = (MraidView) ((ViewGroup) player.getChildAt(0)).getChildAt(0);
        // Feeds the expand command straight to the web view client, as if the page had navigated
        // there.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraid://expand?{}");
        ViewGroup container = (ViewGroup) view.getParent();
        // Child 1 of the expanded container is the close button, as MraidViewTest also relies on.
        container.getChildAt(1).performClick();
        waitFor(() -> server.tracked.contains("a1/ACCEPT") && server.tracked.contains("a1/MINIMIZE"));
        // ACCEPT is tracked for the expand and MINIMIZE for the close, with the two callbacks
        // adjacent in calls.
        assertEquals(calls.indexOf("onAdUserAcceptInvitation") + 1, calls.indexOf("onAdUserMinimize"));
    }
}
