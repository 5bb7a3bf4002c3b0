package com.tordenix.rum.capture.activity;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * The activity service's pipeline. Its views reach the app through ViewManager, so it holds only
 * what the service was built with.
 */
public class CaptureActivityLifecyclePipeline implements ICapturePipeline<String> {
    public final SdkContext sdkContext;
    public final CaptureOptions options;

    public CaptureActivityLifecyclePipeline(SdkContext sdkContext, CaptureOptions options) {
        this.sdkContext = sdkContext;
        this.options = options;
    }
}
