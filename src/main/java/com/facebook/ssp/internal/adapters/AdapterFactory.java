package com.facebook.ssp.internal.adapters;

import com.facebook.ssp.internal.server.AdPlacementType;

public class AdapterFactory {
    /** A new adapter for a known name, null otherwise. */
    public static InstreamAdAdapter create(String adapterName, AdPlacementType adapterType) {
        if ("mraid".equals(adapterName)) {
            return new MraidAdapter(adapterType);
        }
        return null;
    }
}
