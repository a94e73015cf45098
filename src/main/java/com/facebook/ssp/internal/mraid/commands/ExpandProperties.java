package com.facebook.ssp.internal.mraid.commands;

/** The size (dp) and close button that the ad asks for when it expands. */
public class ExpandProperties {
    public final int width;
    public final int height;
    public final boolean useCustomClose;

    public ExpandProperties(int width, int height, boolean useCustomClose) {
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
    }
}
