/*
 * Checks MraidView and MraidWebViewClient under Robolectric: how page URLs are routed, expanding
 * in place or into a new view and closing back, storing pictures through permission checks and a
 * confirm dialog, and how the MRAID script is put into HTML. URLs are fed straight to the web view
 * client through open, and the listener proxy logs argumentless callbacks by method name and the
 * others by their AdLogEvent type, so calls reads like onReady, onExpanded or
 * STORE_PICTURE_FAILED.
 */
package com.facebook.ssp.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.dto.PlacementConfiguration;
import com.facebook.ssp.internal.mraid.commands.ExpandCommand;
import com.facebook.ssp.internal.mraid.commands.Permission;
import com.facebook.ssp.internal.mraid.commands.PermissionManager;
import com.facebook.ssp.internal.server.AdPlacementType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PageLoadingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class MraidViewTest {
    Activity activity;
    RelativeLayout parent;
    final List<String> calls = new ArrayList<String>();
    /**
     * Read when each view is built, so replacing it affects only views made afterwards.
     */
    AdapterConfiguration config = new AdapterConfiguration(new PlacementConfiguration(null), null, null);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
    }

    MraidView view(AdPlacementType type) {
        MraidView view = new MraidView(activity, type, (MraidListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MraidListener.class}, (proxy, method, args) -> {
                    // A callback with arguments is taken to carry an AdLogEvent first; any other
                    // argument type would fail the cast.
                    calls.add(args == null ? method.getName() : ((AdLogEvent) args[0]).type.name());
                    return null;
                }), new MraidSettings(), config);
        parent.addView(view);
        return view;
    }

    boolean open(MraidView view, String url) {
        // Returns whether the client kept the URL from loading in the web view.
        return view.getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    String started() {
        // Pops the next started activity, so each call sees a fresh intent; null means none was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    ViewGroup content() {
        // The activity's content frame, where parent is the only child until an expansion adds
        // another.
        return activity.findViewById(android.R.id.content);
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idle runs what is queued without advancing the clock; the 10 ms sleeps let worker
            // threads finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void routesLinks() throws Exception {
        MraidView view = view(AdPlacementType.BANNER);
        view.loadContent("<p>ad</p>", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onReady", calls.get(0));
        assertTrue(open(view, "mraid://setExpandProperties?{\"width\":100,\"height\":50}"));
        assertEquals(100, view.getExpandProperties().width);
        // Handling a command answers the page by loading a javascript: URL into the view.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
        open(view, "console://console?hello");
        // A client built with true as its third argument keeps console messages out of the log.
        new MraidWebViewClient(view, new MraidSettings(), true, config).shouldOverrideUrlLoading(view, "console://console?quiet");
        assertTrue(ShadowLog.getLogsForTag(Debug.TAG).stream().anyMatch(l -> l.msg.equals("console: hello")));
        assertFalse(ShadowLog.getLogsForTag(Debug.TAG).stream().anyMatch(l -> l.msg.contains("quiet")));
        // sms, tel and calendar links are all claimed, yet under the default configuration none
        // starts an activity.
        assertTrue(open(view, "sms:123") && open(view, "tel:123") && open(view, "content://com.android.calendar/events"));
        assertNull(started());
        // allowTel in the placement configuration lets tel links open, but only in views built
        // after this.
        config = new AdapterConfiguration(new PlacementConfiguration(new JSONObject("{\"allowTel\":true}")), null, null);
        open(view(AdPlacementType.BANNER), "tel:123");
        assertEquals("android.intent.action.VIEW tel:123", started());
        open(view, "https://example.com/page");
        assertEquals("android.intent.action.VIEW https://example.com/page", started());
        // Opening a web page is also reported as an HTML_REDIRECT log event.
        assertEquals("HTML_REDIRECT", calls.get(calls.size() - 1));
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, an unknown scheme is still claimed and nothing throws.
        assertTrue(open(view, "nothing://here"));
    }

    @Test
    public void expandsInPlaceAndClosesBack() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MraidView view = view(AdPlacementType.BANNER);
        open(view, "mraid://setExpandProperties?{\"width\":100,\"height\":50,\"useCustomClose\":true}");
        // The expand query's width "10.5" and height "big" don't override the stored size: the
        // container width checked below is 100 dp converted to pixels.
        open(view, "mraid://expand?{\"width\":\"10.5\",\"height\":\"big\"}");
        ViewGroup container = (ViewGroup) view.getParent();
        Button close = (Button) container.getChildAt(1);
        // useCustomClose true leaves the close button without text.
        assertTrue(view.isExpanded() && close.getText().length() == 0);
        assertEquals((int) (100 * activity.getResources().getDisplayMetrics().density), container.getLayoutParams().width);
        // Orientation is unlocked while expanded, and the portrait request comes back on close.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Turning custom close off while expanded gives the button its Close label at once.
        open(view, "mraid://setExpandProperties?{\"useCustomClose\":false}");
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertEquals(parent, view.getParent());
        assertEquals(1, content().getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of("onExpanded", "onClosed"), calls);
        // An interstitial ignores expand, so no view is added to the content frame.
        open(view(AdPlacementType.INTERSTITIAL), "mraid://expand?{}");
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void expandsAUrlIntoANewView() throws Exception {
        File page = File.createTempFile("expanded", ".html");
        Files.write(page.toPath(), "<html><body>big</body></html>".getBytes());
        MraidView view = view(AdPlacementType.BANNER);
        open(view, "mraid://expand?{\"url\":\"" + page.toURI() + "\"}");
        waitFor(() -> calls.contains("onExpanded"));
        // The expansion sits at content child 1, wrapping a container with the new MraidView at 0
        // and the close button at 1.
        ViewGroup container = (ViewGroup) ((ViewGroup) content().getChildAt(1)).getChildAt(0);
        MraidView expanded = (MraidView) container.getChildAt(0);
        // The fetched page is loaded with the MRAID script injected into its head.
        assertTrue(shadowOf(expanded).getLastLoadDataWithBaseURL().data.contains("<html><head><script"));
        container.getChildAt(1).performClick();
        assertEquals(1, content().getChildCount());
        assertEquals(parent, view.getParent());
        assertEquals("onClosed", calls.get(calls.size() - 1));
    }

    @Test
    public void storesPictures() throws Exception {
        MraidView view = view(AdPlacementType.BANNER);
        // permissions is static and shared by every test, so it is switched back on right after
        // use.
        PermissionManager.permissions.put(Permission.STORE_PICTURE, false);
        open(view, "mraid://storePicture?{\"url\":\"file:///none\"}");
        PermissionManager.permissions.put(Permission.STORE_PICTURE, true);
        // A denied permission shows no dialog and reports STORE_PICTURE_PERMISSION_DENIED.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A query that isn't JSON gives UNEXPECTED_JSON_STRUCTURE.
        open(view, "mraid://storePicture?picture");
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        open(view, "mraid://storePicture?{\"url\":\"" + picture.toURI() + "\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save this picture?", shadowOf(dialog).getTitle());
        // Cancel reports STORE_PICTURE_CANCELLED; the positive click afterwards still starts the
        // download.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading picture", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString("_display_name").startsWith("FB_MRAID"));
        // A URL to a missing file fails after the user accepts, with both a log event and a toast.
        open(view, "mraid://storePicture?{\"url\":\"file:///none/picture.png\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> calls.contains("STORE_PICTURE_FAILED"));
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("could not store picture"));
        // Successful steps add nothing to calls; only the four failures appear, in this order.
        assertEquals(List.of("STORE_PICTURE_PERMISSION_DENIED", "UNEXPECTED_JSON_STRUCTURE", "STORE_PICTURE_CANCELLED",
                "STORE_PICTURE_FAILED"), calls);
    }

    @Test
    public void injectsTheScript() {
        String script = "<script src=\"https://cdn-static-secure.liverail.com/js/mraid.js\"></script>";
        // A self-closing head becomes an open and closed head holding the script.
        assertEquals("<html><head>" + script + "</head></html>", ExpandCommand.injectScript("<html><head/></html>"));
        // Attributes on an existing head are kept.
        assertEquals("<head lang=\"en\">" + script + "</head>", ExpandCommand.injectScript("<head lang=\"en\"></head>"));
        // With no head, one is inserted right after the html tag.
        assertEquals("<html dir=\"ltr\"><head>" + script + "</head><p/></html>", ExpandCommand.injectScript("<html dir=\"ltr\"><p/></html>"));
        // A bare fragment is wrapped in html, a head with the script, and a body.
        assertTrue(ExpandCommand.injectScript("<p>ad</p>").matches("<html><head>" + script + "</head>.*<body[^>]*><p>ad</p></body></html>"));
    }
}
