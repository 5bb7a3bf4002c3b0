package com.tordenix.rum.android.sdk.memory;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config2.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

// TODO(#6): a perf event with the memory figures at each interval.
public class CaptureMemoryService extends BaseCapture {

    public CaptureMemoryService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "memory";
    }

    @Override
    public String captureType() {
        return "perf";
    }

    @Override
    public void onInstall(PageRecord page) {
    }

    @Override
    public void onUninstall(PageRecord page) {
    }
}
