/*
 * Shows an MRAID creative in a WebView with JavaScript on, and a client built from the settings
 * and configuration handles the page's requests. onPageLoaded reports onReady, and finishCommand
 * calls the page's completion hook. expandInto records the containers used for an expansion so
 * that close can undo it and restore the saved orientation. Changes to useCustomClose are passed
 * on to the close listener.
 */
package com.facebook.ssp.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.commands.ExpandProperties;
import com.facebook.ssp.internal.mraid.commands.MraidCloseListener;
import com.facebook.ssp.internal.server.AdPlacementType;

/** A WebView that shows a MRAID creative and runs the commands its page sends. */
public class MraidView extends WebView {
    private final AdPlacementType adType;
    private final MraidListener listener;
    private final MraidSettings protocol;
    private MraidCloseListener closeListener;
    private ExpandProperties expandProperties;
    /**
     * UNSPECIFIED until setPreviousScreenOrientation stores a value; close restores it.
     */
    private int previousScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean expanded;
    //where the expanded view came from: its parent when expanded in place, else the view it expanded
    private ViewGroup root;
    private ViewGroup adContainer;
    private ViewGroup parent;
    private MraidView originalView;

    public MraidView(Context context, AdPlacementType adType, MraidListener listener, MraidSettings protocol,
            AdapterConfiguration configuration) {
        super(context);
        this.adType = adType;
        this.listener = listener;
        this.protocol = protocol;
        // The javascript: URL that finishCommand loads runs only with JavaScript on.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new MraidWebViewClient(this, protocol, configuration));
    }

    public MraidListener getListener() {
        return listener;
    }

    public AdPlacementType getAdType() {
        return adType;
    }

    public MraidSettings getProtocol() {
        return protocol;
    }

    public void loadContent(String html, String baseUrl) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    public void onPageLoaded() {
        // The listener may be null, and then the page load goes unreported.
        if (listener != null) {
            listener.onReady();
        }
    }

    public void finishCommand() {
        // The guards make this do nothing on pages without an mraid object or without
        // nativeCallComplete.
        loadUrl("javascript:window.mraid && mraid.nativeCallComplete && mraid.nativeCallComplete()");
    }

    public void showError(String message, String url) {
        // Shows the message and the url together in a long toast on the view's context.
        Toast.makeText(getContext(), message + ": " + url, Toast.LENGTH_LONG).show();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setPreviousScreenOrientation(int orientation) {
        previousScreenOrientation = orientation;
    }

    public int getForcedOrientation() {
        // Returns UNSPECIFIED, so no orientation is forced.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    public void setExpandProperties(ExpandProperties properties) {
        // The old useCustomClose is read before the properties are replaced, and a view with no
        // properties yet counts as not using custom close.
        boolean customClose = expandProperties != null && expandProperties.useCustomClose;
        expandProperties = properties;
        // The close listener is told only when the value changes, for example from false to true;
        // properties must not be null.
        if (closeListener != null && customClose != properties.useCustomClose) {
            closeListener.onCustomCloseChanged(properties.useCustomClose);
        }
    }

    public void setMRAIDCustomCloseListener(MraidCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * When parent is non-null, close moves this view from adContainer back into parent.
     */
    public void expandInto(ViewGroup root, ViewGroup adContainer, ViewGroup parent, MraidView originalView) {
        this.root = root;
        this.adContainer = adContainer;
        this.parent = parent;
        this.originalView = originalView;
        expanded = true;
        if (listener != null) {
            listener.onExpanded();
        }
    }

    public void close() {
        // Closing a view that is not expanded does nothing, so repeated close calls report
        // onClosed once.
        if (!expanded) {
            return;
        }
        // Cleared before any view work, so a close called again during removal or from onClosed
        // returns at once.
        expanded = false;
        // expandInto must have set root, since it is used here without a null check.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (parent != null) {
            adContainer.removeView(this);
            // Reattached so that it fills its parent in both directions.
            parent.addView(this, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // When originalView is set, its saved orientation is restored rather than this view's;
        // getContext must be an Activity, or the cast throws ClassCastException.
        MraidView expandedFrom = originalView != null ? originalView : this;
        ((Activity) getContext()).setRequestedOrientation(expandedFrom.previousScreenOrientation);
        if (listener != null) {
            listener.onClosed();
        }
    }
}
