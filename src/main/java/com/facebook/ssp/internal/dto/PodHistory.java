/*
 * Collects the ids played in a pod, both from ads that played and from server updates. It hands
 * them out as lists in order.
 */
package com.facebook.ssp.internal.dto;

import com.facebook.ssp.internal.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What this pod has played, sent with each request. */
public class PodHistory {
    /**
     * LinkedHashSet drops repeats but keeps first-seen order, so adding an id again leaves its
     * place unchanged.
     */
    private final Set<String> ads = new LinkedHashSet<String>();
    private final Set<String> creatives = new LinkedHashSet<String>();
    private final Set<String> campaigns = new LinkedHashSet<String>();

    public void addUpdate(PodUpdate update) {
        // Server ids are added as given, empty strings included, while addPlayedAd skips empty
        // ones.
        ads.addAll(update.ads);
        creatives.addAll(update.creatives);
        campaigns.addAll(update.campaigns);
    }

    public void addPlayedAd(AdData adData) {
        add(ads, adData.id);
        add(creatives, adData.creativeId);
        add(campaigns, adData.campaignId);
    }

    private static void add(Set<String> ids, String id) {
        if (!StringUtils.isEmpty(id)) {
            ids.add(id);
        }
    }

    public List<String> getPlayedAds() {
        // Each call returns a copy, so callers can change the list without touching the history.
        return new ArrayList<String>(ads);
    }

    public List<String> getPlayedCreatives() {
        return new ArrayList<String>(creatives);
    }

    public List<String> getPlayedCampaigns() {
        return new ArrayList<String>(campaigns);
    }
}
