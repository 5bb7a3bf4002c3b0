package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.core.capture.ICapturePipeline;

// TODO(#6): store the ANR under localAnr, send it, then remove it.
public class AnrPipeline implements ICapturePipeline<AnrInfo> {
    public final SdkContext sdkContext;
    public final CaptureOptions options;

    public AnrPipeline(SdkContext sdkContext, CaptureOptions options) {
        this.sdkContext = sdkContext;
        this.options = options;
    }

    public void report(AnrInfo anrInfo) {
    }
}
