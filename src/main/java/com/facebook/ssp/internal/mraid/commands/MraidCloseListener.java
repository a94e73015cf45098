/*
 * Callback told when the ad's useCustomClose setting changes.
 */
package com.facebook.ssp.internal.mraid.commands;

public interface MraidCloseListener {
    void onCustomCloseChanged(boolean useCustomClose);
}
