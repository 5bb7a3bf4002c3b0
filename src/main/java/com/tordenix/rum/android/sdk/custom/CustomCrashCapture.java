/*
 * Keeps the on/off flag for crash capture: onInstall sets it true, onUninstall sets it false, and
 * isFeatureEnabled returns whichever of the two ran last.
 */
package com.tordenix.rum.android.sdk.custom;

import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Crash capture switch. The on/off state is a static field, so every instance and all callers of
 * isFeatureEnabled see whichever install or uninstall ran last.
 */
public class CustomCrashCapture extends BaseCapture {
    public static final String TAG = "CustomCrashCapture";

    /**
     * Starts as true, so isFeatureEnabled reports crash capture as on before any install or
     * uninstall has run.
     */
    public static Boolean enabled = true;
    /**
     * There is one lock per instance, and it is held only around each write of the flag.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public CustomCrashCapture(SdkContext context, CaptureOptions options) {
        super(context, options);
    }

    public static CustomCrashCapture create(SdkContext context, CaptureOptions config) {
        return new CustomCrashCapture(context, config);
    }

    @Override
    public String captureName() {
        // The name and the type differ here: the name is "customCrash" and the type is "crash".
        return "customCrash";
    }

    @Override
    public String captureType() {
        return "crash";
    }

    @Override
    public void onInstall(PageRecord record) {
        lock.lock();
        try {
            // The PageRecord argument is not read; install only flips the flag.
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
