/*
 * Ties session rotation to the capture lifecycle under the name and type "session". Uninstalling
 * leaves the current id in place, so it holds until the next install.
 */
package com.tordenix.rum.android.sdk.session;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

/**
 * Starts a new session each time it is installed, that is, at each start of the SDK.
 */
public class CaptureSessionService extends BaseCapture {
    public static final String TAG = "CaptureSessionService";

    public CaptureSessionService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    /**
     * Builds a new instance on each call; nothing is cached.
     */
    public static CaptureSessionService create(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureSessionService(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "session";
    }

    @Override
    public String captureType() {
        return "session";
    }

    @Override
    public void onInstall(PageRecord page) {
        // reset swaps SessionManager.sessionId before this log line runs, so the logged id is the
        // one that new events get.
        Logger.d(TAG, "new session: %s", SessionManager.reset());
    }

    @Override
    public void onUninstall(PageRecord page) {
    }
}
