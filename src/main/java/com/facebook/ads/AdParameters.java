package com.facebook.ads;

import android.view.View;

/**
 * What the app sets for its ads: the view that opens the click-through URL, whether the app
 * handles that URL itself, and the ad server's address.
 */
public class AdParameters {
    private View clickElement;
    private boolean appHandlesClick;
    private String serverUrl = "http://localhost:8080/ad";

    public View getClickElement() {
        return clickElement;
    }

    public void setClickElement(View clickElement) {
        this.clickElement = clickElement;
    }

    public boolean isAppHandlesClick() {
        return appHandlesClick;
    }

    public void setAppHandlesClick(boolean appHandlesClick) {
        this.appHandlesClick = appHandlesClick;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
