/*
 * The two kinds of placement an ad can be requested for.
 */
package com.facebook.ssp.internal.server;

public enum AdPlacementType {BANNER, INTERSTITIAL}
