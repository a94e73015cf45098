/*
 * Reads a URL's body into memory as a UTF-8 string or streams it into a file, both through one
 * shared copy loop.
 */
package com.facebook.ssp.internal.util;

import com.facebook.ssp.internal.dev.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UrlUtils {
    /** The body at the url, or null when it can't be had. */
    public static String fetch(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(url, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Debug.e("could not fetch " + url + ": " + e);
            return null;
        }
    }

    public static void download(String url, File file) throws IOException {
        // The file is created or truncated before the download starts.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(url, out);
        }
    }

    private static void copy(String url, OutputStream out) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Reads stop at end of stream, when read returns -1; try-with-resources closes the
            // input even when a read fails.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
