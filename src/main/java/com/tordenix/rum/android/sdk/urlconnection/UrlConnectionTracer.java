package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config2.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

import java.net.URLConnection;

// TODO(#4): trace headers and resource events for HttpURLConnection.
public class UrlConnectionTracer extends BaseCapture {
    public static UrlConnectionTracer instance;

    public UrlConnectionTracer(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    public static UrlConnectionTracer create(SdkContext sdkContext, CaptureOptions options) {
        return new UrlConnectionTracer(sdkContext, options);
    }

    public static URLConnection trace(URLConnection connection) {
        return connection;
    }

    @Override
    public String captureName() {
        return "urlconnection";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(PageRecord page) {
        instance = this;
    }

    @Override
    public void onUninstall(PageRecord page) {
        instance = null;
    }
}
