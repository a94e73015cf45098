package com.facebook.ssp.internal.mraid.commands;

import android.net.Uri;

import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.MraidView;

public class MraidCommandFactory {
    /** The command named by the URI's host, or null for an unknown one. */
    public static MraidCommand create(MraidView mraidView, Uri uri, AdapterConfiguration adapterConfiguration) {
        // getHost() is null for a URI without a host; equals on the literal handles that and falls
        // through to the null result, so callers must check before execute.
        String host = uri.getHost();
        if ("expand".equals(host)) {
            return new ExpandCommand(mraidView, uri, adapterConfiguration);
        } else if ("storePicture".equals(host)) {
            return new StorePictureCommand(mraidView, uri, adapterConfiguration);
        } else if ("setExpandProperties".equals(host)) {
            return new SetExpandPropertiesCommand(mraidView, uri);
        }
        return null;
    }
}
