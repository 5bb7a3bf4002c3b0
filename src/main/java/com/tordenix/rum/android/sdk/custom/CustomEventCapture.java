/*
 * Keeps a static on/off switch for custom events that all instances share: onInstall sets it true,
 * onUninstall sets it false, and isFeatureEnabled returns the value set by whichever of them ran
 * last. Each write happens under the instance's lock, with a debug log line before and after.
 */
package com.tordenix.rum.android.sdk.custom;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;

import java.util.concurrent.locks.ReentrantLock;

public class CustomEventCapture extends BaseCapture {
    public static final String TAG = "CustomEventCapture";

    /**
     * Starts as true, so custom events count as enabled before any install has run.
     */
    public static Boolean enabled = true;


    public final ReentrantLock lock = new ReentrantLock();

    public CustomEventCapture(SdkContext context, CaptureOptions options) {
        super(context, options);
    }

    public static CustomEventCapture create(SdkContext context, CaptureOptions config) {
        return new CustomEventCapture(context, config);
    }

    @Override
    public String captureName() {
        // The name and the type are both "customevent".
        return "customevent";
    }

    @Override
    public String captureType() {
        return "customevent";
    }

    @Override
    public void onInstall(PageRecord record) {
        Logger.d(TAG, "start install");
        lock.lock();
        try {
            // The page record is not used; installing only sets the shared flag.
            enabled = true;
        } finally {
            lock.unlock();
        }
        Logger.d(TAG, "end install");
    }

    @Override
    public void onUninstall(PageRecord record) {
        Logger.d(TAG, "start uninstall");
        lock.lock();
        try {
            enabled = false;
        } finally {
            lock.unlock();
        }
        Logger.d(TAG, "end uninstall");
    }

    public static Boolean isFeatureEnabled() {
        return enabled;
    }

}
