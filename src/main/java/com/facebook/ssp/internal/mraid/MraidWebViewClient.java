package com.facebook.ssp.internal.mraid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.ssp.internal.AdLogType;
import com.facebook.ssp.internal.bridge.ConsoleBridge;
import com.facebook.ssp.internal.dev.Debug;
import com.facebook.ssp.internal.dto.AdapterConfiguration;
import com.facebook.ssp.internal.mraid.commands.MraidCommand;
import com.facebook.ssp.internal.mraid.commands.MraidCommandFactory;

public class MraidWebViewClient extends WebViewClient {
    private MraidView mraidView;
    private MraidSettings settings;
    private boolean consoleDisabled;
    private AdapterConfiguration adapterConfiguration;

    public MraidWebViewClient(MraidView mraidView, MraidSettings settings,
            AdapterConfiguration adapterConfiguration) {
        this(mraidView, settings, false,adapterConfiguration);
    }

    public MraidWebViewClient(MraidView mraidView, MraidSettings settings, boolean consoleDisabled,
            AdapterConfiguration adapterConfiguration) {
        this.mraidView = mraidView;
        this.consoleDisabled = consoleDisabled;
        this.settings = settings;
        this.adapterConfiguration = adapterConfiguration;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        if (settings.SCHEME_MRAID.equals(scheme)) {
            MraidCommand command = MraidCommandFactory.create((MraidView) view, uri, adapterConfiguration);
            if (command != null) {
                command.execute();
            }
            // After a command is executed, the ad should get a command finished event.
            mraidView.finishCommand();
        }
        else if (settings.SCHEME_CONSOLE.equals(scheme)) {
            if (!consoleDisabled) {
                if ("console".equalsIgnoreCase(uri.getHost())) {
                    new ConsoleBridge(uri).execute();
                } else {
                    Debug.v("unknown command " + uri.toString());
                }
            }
            // After a command is executed, the ad should get a command finished event.  
            mraidView.finishCommand();
        } else if(("sms".equalsIgnoreCase(scheme) && !adapterConfiguration.isAllowSMS()) ||
                ("tel".equalsIgnoreCase(scheme) && !adapterConfiguration.isAllowTel()) ||
                ("com.android.calendar".equalsIgnoreCase(authority) && !adapterConfiguration.isAllowCalendar())) {
                //The tel:, sms: and calendar protocols are disabled unless they are explicitly allowed.
            return true;
        }
        // while we are going to use a native activity to handle the external url, 
        // we also want to notify the listener that the user had made such click.
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (mraidView.getListener() != null) {
                mraidView.getListener().onAdLog(AdLogType.HTML_REDIRECT.getAdLogEvent(uri.toString()));
            }
            try {
                mraidView.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Debug.e("No app opens " + uri);
            }
        }
        return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        mraidView.onPageLoaded();
    }
}
