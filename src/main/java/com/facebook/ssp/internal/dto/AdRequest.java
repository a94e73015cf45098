/*
 * Gathers what one ad request carries: the placement, the position in the pod, the sequence, the
 * remaining duration and what the pod has already played.
 */
package com.facebook.ssp.internal.dto;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.server.AdPlacementType;

import java.util.ArrayList;
import java.util.List;

/** What the ad server is asked for one slot; AdServer sends each field as a query parameter. */
public class AdRequest {
    //the volume last seen, -1 until it is first read
    public static int lastVolume = -1;

    public final Context context;
    public final String placementId;
    public final AdPlacementType placementType;
    /**
     * Positions count from 1.
     */
    public int adPosition = 1;
    public int podSize;
    public int slotIndex;
    public int sequenceNumber;
    /**
     * Null until set, and EventLogger then prints it as null.
     */
    public String responseId;
    public int remainingDuration;
    /**
     * The lists start empty rather than null, so a request with no history still has lists to
     * send; the setters replace the list objects themselves.
     */
    public List<String> playedAds = new ArrayList<String>();
    public List<String> playedCreatives = new ArrayList<String>();
    public List<String> playedCampaigns = new ArrayList<String>();

    public AdRequest(String placementId, AdPlacementType placementType, View view, AdParameters adParameters) {
        this.placementId = placementId;
        this.placementType = placementType;
        // Only the view's context is kept, and the view must not be null.
        this.context = view.getContext();
    }

    public void setRemainingDuration(int remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    public void setPlayedAds(List<String> playedAds) {
        this.playedAds = playedAds;
    }

    public void setPlayedCreatives(List<String> playedCreatives) {
        this.playedCreatives = playedCreatives;
    }

    public void setPlayedCampaigns(List<String> playedCampaigns) {
        this.playedCampaigns = playedCampaigns;
    }
}
