/*
 * Base for an ad controller: the app sets its listener, and the five abstract methods drive
 * playback.
 */
package com.facebook.ssp.internal.controllers;

public abstract class AdControllerBase {
    //the app's listener
    protected VPAIDAdControllerListener listener;

    public void setListener(VPAIDAdControllerListener listener) {
        this.listener = listener;
    }

    public abstract void startAd();

    public abstract void stopAd();

    public abstract void pauseAd();

    public abstract void resumeAd();

    public abstract void skipAd();
}
