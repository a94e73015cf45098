/*
 * Carries out an MRAID expand request by parsing the command's query as JSON, sizing an ad
 * container, and overlaying it on the hosting activity's content view together with a close
 * button. With no url in the request the current ad view is moved into the overlay. With a url, a
 * new banner ad view is created, its HTML is fetched in the background, given the MRAID script by
 * injectScript, and loaded there. The ad view's context must be an Activity, and its parent must
 * be a RelativeLayout, since both are cast. The requested screen orientation is saved on the ad
 * view before the forced one is applied.
 */
package com.facebook.ssp.internal.mraid.commands;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ssp.internal.AdLogEvent;
import com.facebook.ssp.internal.CloseButton;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.MraidListener;
import com.facebook.ssp.internal.mraid.MraidView;
import com.facebook.ssp.internal.server.AdPlacementType;
import com.facebook.ssp.internal.util.StringUtils;
import com.facebook.ssp.internal.util.UrlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandCommand extends MraidCommand {
    /**
     * Case-insensitive patterns that match an opening html or head tag with any attributes;
     * injectScript uses them to find an insertion point.
     */
    private static final Pattern htmlPattern = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern headPattern = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Script address written into every script tag that injectScript adds, whichever insertion
     * branch is taken.
     */
    private static String mraidJsUrl = "https://cdn-static-secure.liverail.com/js/mraid.js";

    /**
     * Tries each insertion point in turn and stops at the first that changes the text; every
     * insertion lengthens the string, so a change in length means a match. For example,
     * "<html><head><title>t</title></head>" has no self-closed head, so the second step returns
     * "<html><head><script ...></script><title>t...".
     */
    public static String injectScript(String content) {
        Matcher m = headPattern.matcher(content);
        // Every self-closed head tag becomes a full head holding the script; this runs first
        // because the head pattern also matches "<head/>" and would put the script after the
        // self-closing tag.
        String result = content.replaceAll("<head/>", "<head><script src=\"" + mraidJsUrl + "\"></script></head>");
        if (result.length() != content.length()) return result;
        // Only the first head tag gets the script, placed right after the tag.
        result = m.replaceFirst("$0<script src=\"" + mraidJsUrl + "\"></script>");
        if (result.length() != content.length()) return result;
        m = htmlPattern.matcher(content);
        // There is no head at all, so a head containing the script is inserted right after the
        // first html tag.
        result = m.replaceFirst("$0<head><script src=\"" + mraidJsUrl + "\"></script></head>");
        if (result.length() != content.length()) return result;
        // Neither tag was found, so the content is treated as a fragment and wrapped in a full
        // document with the script, a non-scalable viewport, and a body with no margin, padding or
        // scrolling and a transparent background.
        result = "<html><head><script src=\"" + mraidJsUrl + "\"></script></head>" +
                "<meta name=\"viewport\" content=\"user-scalable=no, initial-scale=1.0\"/>" +
                "</head><body style=\"margin:0px;padding:0px;overflow:hidden;background-color:transparent;\">" +
                content + "</body></html>";

        return result;
    }

    /**
     * Passed on to the new ad view that is created when the request names a url.
     */
    AdapterConfiguration adapterConfiguration;

    public ExpandCommand(MraidView mraidView, Uri uri, AdapterConfiguration adapterConfiguration) {
        super(mraidView, uri);
        this.adapterConfiguration = adapterConfiguration;
    }

    @Override
    public void execute() {
        // Expanding is refused for interstitials, and the command then changes nothing.
        if (mraidView.getAdType() == AdPlacementType.INTERSTITIAL) {
            Debug.e("Interstitial ads could not be expanded");
            return;
        }
        JSONObject json = null;
        try {
            // The expand parameters arrive as a JSON object in the URI's query; if it does not
            // parse, json stays null and the whole expansion is skipped.
            json = new JSONObject(uri.getQuery());
        } catch (JSONException e) {
            Debug.e("The query string is not a json object: " + uri.getQuery());
        }
        if (json != null) {

            // optString yields an empty string for absent keys, so a missing url selects the
            // branch that expands the existing view.
            String url = json.optString("url");
            String useCustomCloseStr = json.optString("useCustomClose");
            // Sizes stay 0 when the key is missing or empty, which later forces the fallback size;
            // optInt also yields 0 for a non-numeric value.
            int expandedWidth = 0;
            if (!StringUtils.isEmpty(json.optString("width"))) {
                expandedWidth = json.optInt("width");
            }

            int expandedHeight = 0;
            if (!StringUtils.isEmpty(json.optString("height"))) {
                expandedHeight = json.optInt("height");
            }

            // Anything other than "true" (ignoring case) means the default close button is drawn.
            boolean useCustomClose = Boolean.parseBoolean(useCustomCloseStr);
            // The orientation is saved and the forced one applied only on the first expand, so a
            // repeated expand cannot overwrite the saved value with the forced one.
            if (!mraidView.isExpanded()) {
                Activity activity = (Activity) mraidView.getContext();
                mraidView.setPreviousScreenOrientation(activity.getRequestedOrientation());
                activity.setRequestedOrientation(mraidView.getForcedOrientation());
            }

            // determine the device size
            DisplayMetrics metrics = mraidView.getContext().getResources().getDisplayMetrics();

            // Screen size in pixels at the moment of expanding; the overlay root and its rotation
            // handling keep using these values.
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            int width;
            int height;

            // Requested sizes are in density-independent units, and the request is ignored if
            // either size is missing, not positive, or at least the screen size once scaled. With
            // density 2 on a 720x1280 screen, 320x480 becomes 640x960 and is kept. A width of 400
            // gives 800, which is not below 720, so the fallback is used.
            if (expandedWidth <= 0 || expandedWidth * metrics.density >= screenWidth ||
                    expandedHeight <= 0 || expandedHeight * metrics.density >= screenHeight) {
                // The fallback uses the view's expand properties scaled by density, and their
                // custom-close flag replaces the query's; without properties the container fills
                // the root.
                ExpandProperties expandProperties = mraidView.getExpandProperties();
                if (expandProperties != null) {
                    width = (int) (expandProperties.width * metrics.density);
                    height = (int) (expandProperties.height * metrics.density);
                    useCustomClose = expandProperties.useCustomClose;
                } else {
                    width = ViewGroup.LayoutParams.FILL_PARENT;
                    height = ViewGroup.LayoutParams.FILL_PARENT;
                }
            } else {
                width = (int) (expandedWidth * metrics.density);
                height = (int) (expandedHeight * metrics.density);
            }

            // The container is centred in a root that spans the whole screen, so a smaller
            // container still leaves the rest of the screen covered.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);

            // On rotation the root swaps its saved width and height when the new orientation does
            // not match the shape captured at expand time. For example, 720x1280 captured in
            // portrait becomes 1280x720 on turning to landscape and goes back to 720x1280 on
            // turning back.
            final RelativeLayout root = new RelativeLayout(mraidView.getContext()) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    if (screenWidth < screenHeight &&
                            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                    } else if (screenWidth > screenHeight &&
                            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                    } else {
                        setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                    }
                }
            };
            root.setLayoutParams(rootParams);
            RelativeLayout adContainer = new RelativeLayout(mraidView.getContext());
            adContainer.setLayoutParams(layoutParams);
            root.addView(adContainer);

            final View.OnClickListener clickTarget;
            // Read before the ad view is moved, because it is handed to expandInto afterwards.
            final RelativeLayout parent = (RelativeLayout) mraidView.getParent();
            // Created with the final custom-close choice, from whichever source it came; the
            // listeners below update the button if the ad changes that choice later.
            final CloseButton closeButton = new CloseButton(mraidView.getContext(), 50, 35, useCustomClose);

            if (StringUtils.isEmpty(url)) {
                // A view can have only one parent, so the ad view is removed from its parent
                // before it is added to the container, where it fills the space.
                parent.removeView(mraidView);
                adContainer.addView(mraidView);
                mraidView.requestFocus();
                mraidView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // The original parent goes to expandInto, and the close button closes this same
                // view.
                mraidView.expandInto(root, adContainer, parent, null);
                clickTarget = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mraidView.close();
                    }
                };
                mraidView.setMRAIDCustomCloseListener(new MraidCloseListener() {
                    @Override
                    public void onCustomCloseChanged(boolean useCustomClose) {
                        if (closeButton != null) {
                            closeButton.setCustomClose(useCustomClose);
                        }
                    }
                });
            } else {
                // Load the content of the given url into a new MRAID view
                final MraidListener listener = mraidView.getListener();
                // A separate banner view shows the url's content; its listener forwards only
                // expanded, closed and log events to the original view's listener and ignores the
                // other callbacks.
                final MraidView expandView = new MraidView(mraidView.getContext(), AdPlacementType.BANNER, new MraidListener() {
                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onExpanded() {
                        if (listener != null) {
                            listener.onExpanded();
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }

                    @Override
                    public void onLeftApplication() {
                    }

                    @Override
                    public void onLoadFailed() {
                    }

                    @Override
                    public void onAdLog(AdLogEvent adLogEvent) {
                        if (listener != null) {
                            listener.onAdLog(adLogEvent);
                        }
                    }
                }, mraidView.getProtocol(), adapterConfiguration);

                expandView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                adContainer.addView(expandView);
                expandView.requestFocus();

                // The page is fetched off the main thread, and doInBackground returns null unless
                // exactly one url is passed. onPostExecute runs on the main thread, where the
                // views may be changed.
                AsyncTask<String, Void, String> fetcher = new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        if (params.length == 1) {
                            return UrlUtils.fetch(params[0]);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The fetched HTML gets the MRAID script before it is loaded. expandInto
                        // then receives the original view as its last argument where the other
                        // branch passes the parent.
                        result = injectScript(result);
                        expandView.loadContent(result, url);
                        expandView.expandInto(root, adContainer, null, mraidView);
                    }
                };
                fetcher.execute(url);
                // In this branch the close button closes the new view, not the original.
                clickTarget = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandView.close();
                    }
                };

                expandView.setMRAIDCustomCloseListener(new MraidCloseListener() {
                    @Override
                    public void onCustomCloseChanged(boolean useCustomClose) {
                        if (closeButton != null) {
                            closeButton.setCustomClose(useCustomClose);
                        }
                    }
                });

            }

            // The close button is added last and brought to front so the ad view cannot cover it.
            adContainer.addView(closeButton);
            closeButton.setOnClickListener(clickTarget);
            ViewGroup contentView = ((Activity) mraidView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
            closeButton.bringToFront();
            // The overlay goes on the activity's content view only after the container, ad view
            // and button are in place.
            contentView.addView(root);
        }
    }
}
