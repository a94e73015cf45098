package com.facebook.ssp.internal.mraid.commands;

import android.net.Uri;

import com.facebook.ssp.internal.mraid.MraidView;

/** A command a MRAID page sent as a mraid:// URL. */
public abstract class MraidCommand {
    protected final MraidView mraidView;
    protected final Uri uri;

    public MraidCommand(MraidView mraidView, Uri uri) {
        this.mraidView = mraidView;
        this.uri = uri;
    }

    public abstract void execute();
}
