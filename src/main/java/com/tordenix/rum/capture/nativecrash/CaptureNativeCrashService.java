package com.tordenix.rum.capture.nativecrash;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config2.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

// TODO(#6): report native crashes of earlier runs from the exit reasons.
public class CaptureNativeCrashService extends BaseCapture {

    public CaptureNativeCrashService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "nativecrash";
    }

    @Override
    public String captureType() {
        return "crash";
    }

    @Override
    public void onInstall(PageRecord page) {
    }

    @Override
    public void onUninstall(PageRecord page) {
    }
}
