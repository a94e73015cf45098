/*
 * Saves an image named by the command's JSON query to the device's media store once the user
 * confirms in a dialog. execute checks the store-picture permission and the url, then shows the
 * prompt. Choosing save starts storePicture, which downloads the image in the background, inserts
 * the bitmap into the media store and deletes the temporary file. Refusals and failures are
 * reported as log events to the ad view's listener when there is one.
 */
package com.facebook.ssp.internal.mraid.commands;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.MraidListener;
import com.facebook.ssp.internal.mraid.MraidView;
import com.facebook.ssp.internal.util.StringUtils;
import com.facebook.ssp.internal.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePictureCommand extends MraidCommand {

    /**
     * Gives the date part of the saved image's title as year, full English month name and day
     * joined by underscores; the fixed locale keeps the month name the same on every device.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy_MMMM_dd", Locale.US);

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the command; the download thread shows its error message through it.
     */
    private Handler handler = new Handler();
    AdapterConfiguration adapterConfiguration;

    public StorePictureCommand(MraidView mraidView, Uri uri, AdapterConfiguration adapterConfiguration) {
        super(mraidView, uri);
        this.adapterConfiguration = adapterConfiguration;
    }
    @Override
    public void execute() {
       final MraidListener listener = mraidView.getListener();
        
        // Nothing is shown or stored unless the shared permission table grants storing pictures.
        if (!PermissionManager.permissions.get(Permission.STORE_PICTURE)) {
            if (listener != null) {
                listener.onAdLog(AdLogType.STORE_PICTURE_PERMISSION_DENIED.getAdLogEvent("store picture not supported"));
            }
            return;
        }
        JSONObject json = null;
        try {
            // A query that is not a JSON object is logged and reported, and execute then ends
            // without a dialog.
            json = new JSONObject(uri.getQuery());
        } catch (JSONException e) {
            Debug.e("The query string is not a json object: " + uri.getQuery());
            if (listener != null) {
                listener.onAdLog(AdLogType.UNEXPECTED_JSON_STRUCTURE.getAdLogEvent(uri.getQuery()));
            }
        }
        if (json != null) {
            final String url = json.optString("url");
            // A missing or empty url ends the command without any report.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            // Every prompt and button text comes from the adapter configuration, and no download
            // starts until the user taps the positive button.
            AlertDialog.Builder builder = new AlertDialog.Builder(mraidView.getContext());
            builder.setTitle(adapterConfiguration.getStorePicturePromptMessage());
            builder.setPositiveButton(adapterConfiguration.getSaveMessage(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(mraidView.getContext(), adapterConfiguration.getDownloadingMessage(), Toast.LENGTH_LONG).show();
                    storePicture(url, listener);
                }
            });
            builder.setNegativeButton(adapterConfiguration.getCancelMessage(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Debug.v("cancel storing pictures");
                    if(listener != null) {
                        listener.onAdLog(AdLogType.STORE_PICTURE_CANCELLED.getAdLogEvent(""));
                    }
                }
            });
            builder.show();
        }
    }
    
    private void storePicture(final String url, final MraidListener listener) {
        AsyncTask<Void, Void, Void> downloader = new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                File tempFile = null;
                try {
                    // Constructing a URL checks the string's form; a malformed one throws
                    // MalformedURLException, an IOException, and goes to the same error path
                    // before any file exists.
                    new URL(url);
                    tempFile = File.createTempFile("image", ".tmp");
                    UrlUtils.download(url, tempFile);
                    // The downloaded file is decoded through the content resolver and inserted as
                    // a new image with an empty description, titled with a fixed prefix plus the
                    // current date.
                    MediaStore.Images.Media.insertImage(mraidView.getContext().getContentResolver(),
                            MediaStore.Images.Media.getBitmap(mraidView.getContext().getContentResolver(), Uri.fromFile(tempFile)), "FB_MRAID" + dateFormat.format(System.currentTimeMillis()), "");
                } 
                catch (IOException e) {
                    Debug.e("could not store the picture " + url);
                    // The error is shown through the handler because this code runs on a
                    // background thread, while the listener is called directly from that thread.
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            mraidView.showError("could not store picture", url);
                        }
                    });
                    if (listener != null) {
                        listener.onAdLog(AdLogType.STORE_PICTURE_FAILED.getAdLogEvent(url, e));
                    }
                } finally {
                    // Once the temporary file exists, it is removed whether or not storing
                    // succeeded.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return null;
            }
        };
        downloader.execute();
    }
}
