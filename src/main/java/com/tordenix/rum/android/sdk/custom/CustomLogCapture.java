/*
 * Holds the enable switch for custom logging: onInstall sets it true, onUninstall sets it false,
 * and isFeatureEnabled reads it.
 */
package com.tordenix.rum.android.sdk.custom;

import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom log switch. Name and type are both "customlog". The flag is static, so the last install
 * or uninstall on any instance decides isFeatureEnabled for all.
 */
public class CustomLogCapture extends BaseCapture {
    public static final String TAG = "CustomLogCapture";

    /**
     * Defaults to true, so custom logging counts as enabled before any install has run.
     */
    public static Boolean enabled = true;
    /**
     * There is one lock per instance, and it is held only while the flag is written.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public CustomLogCapture(SdkContext context, CaptureOptions options) {
        super(context, options);
    }

    public static CustomLogCapture create(SdkContext context, CaptureOptions config) {
        return new CustomLogCapture(context, config);
    }

    @Override
    public String captureName() {
        return "customlog";
    }

    @Override
    public String captureType() {
        return "customlog";
    }

    @Override
    public void onInstall(PageRecord record) {
        lock.lock();
        try {
            // The page record passed in is not used; only the flag changes.
            enabled = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onUninstall(PageRecord record) {
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
    }

    public static Boolean isFeatureEnabled() {
        return enabled;
    }

}
