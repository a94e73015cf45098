/*
 * Base for an ad adapter: setListener comes first, initAd takes the creative, and the other
 * methods drive and release the shown ad.
 */
package com.facebook.ssp.internal.adapters;

import android.content.Context;

import com.facebook.ssp.internal.controllers.VPAIDAdControllerListener;
import com.facebook.ssp.internal.dto.AdapterConfiguration;

/** Shows one ad and reports what happens to the controller's listener. */
public abstract class InstreamAdAdapter {
    //seconds
    public int adDuration;
    /**
     * MraidAdapter calls this without null checks, even inside initAd, so it must be set before
     * any other method.
     */
    protected VPAIDAdControllerListener listener;

    public void setListener(VPAIDAdControllerListener listener) {
        this.listener = listener;
    }

    /**
     * adPosition and podSize give the ad's place in its pod.
     */
    public abstract void initAd(Context context, String creativeData, AdapterConfiguration configuration, int adPosition, int podSize);

    public abstract void startAd();

    public abstract void stopAd();

    public abstract void pauseAd();

    public abstract void resumeAd();

    public abstract void skipAd();

    public abstract void onDestroy();
}
