package com.facebook.ssp.internal.bridge;

import android.net.Uri;

import com.facebook.ssp.internal.dev.Debug;

/** Logs what the page wrote to its console (console://console?message). */
public class ConsoleBridge {
    private final Uri uri;

    public ConsoleBridge(Uri uri) {
        this.uri = uri;
    }

    public void execute() {
        Debug.d("console: " + uri.getQuery());
    }
}
