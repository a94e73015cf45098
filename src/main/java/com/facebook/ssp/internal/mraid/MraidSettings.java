package com.facebook.ssp.internal.mraid;

/** The URL schemes a MRAID page uses to talk to the view. */
public class MraidSettings {
    public final String SCHEME_MRAID = "mraid";
    public final String SCHEME_CONSOLE = "console";
}
