/*
 * Gives every capture service one lifecycle under the object's lock: install chooses between a
 * config change, a switch-off and a first install, and uninstall tears down, each by calling the
 * subclass's hook. The installed flag is the shared state; isEnabled adds the SDK's started flag,
 * so a service reports only while both hold.
 */
package com.tordenix.rum.android.sdk.capture;

import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * Base of every capture service. install honours the page's success flag and the config's
 * enabled switch: a page that is off switches the service off. A service whose onInstall throws
 * is logged and stays uninstalled. uninstall always runs onUninstall, so a service that was never
 * installed is switched off too (the custom capture flags start on).
 */
public abstract class BaseCapture implements CaptureTarget {
    public static final String TAG = "BaseCapture";

    public final SdkContext sdkContext;
    public final CaptureOptions options;
    public final ICapturePipeline<?> pipeline;
    /**
     * Volatile so that isInstalled and isEnabled, which take no lock, see the latest value.
     */
    public volatile boolean installed;

    public BaseCapture(SdkContext sdkContext, CaptureOptions options) {
        this(sdkContext, options, null);
    }

    public BaseCapture(SdkContext sdkContext, CaptureOptions options, ICapturePipeline<?> pipeline) {
        this.sdkContext = sdkContext;
        this.options = options;
        this.pipeline = pipeline;
    }

    @Override
    public synchronized void install(PageRecord page) {
        // Once installed, a call only passes the page to onCaptureConfigChanged; the success and
        // enabled checks below apply to a first install.
        if (installed) {
            onCaptureConfigChanged(page);
            return;
        }
        if (page == null || !page.isSuccess()
                || sdkContext.appConfig == null || !sdkContext.appConfig.isEnabled()) {
            uninstall(page);
            return;
        }
        try {
            onInstall(page);
            // Set only after onInstall returns, so a throwing onInstall leaves the service
            // uninstalled and a later install tries again.
            installed = true;
        } catch (Throwable t) {
            Logger.e(TAG, "install %s failed: %s", captureName(), t);
        }
    }

    @Override
    public synchronized void uninstall(PageRecord page) {
        // Cleared before onUninstall, so isEnabled is already false while the service tears down,
        // and stays false if onUninstall throws.
        installed = false;
        try {
            onUninstall(page);
        } catch (Throwable t) {
            Logger.warn(TAG, "uninstall %s: %s", captureName(), t);
        }
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    @Override
    public void onCaptureConfigChanged(PageRecord page) {
    }

    @Override
    public boolean isEnabled() {
        return installed && sdkContext.isStarted();
    }

    public abstract void onInstall(PageRecord page);

    public abstract void onUninstall(PageRecord page);
}
