/*
 * An activity pipeline whose type parameter is String; its constructor takes the SDK context and
 * capture options but keeps neither, so an instance carries no state.
 */
package com.tordenix.rum.capture.activity;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.core.capture.ICapturePipeline;

/**
 * The activity service's pipeline. Its views reach the app through ViewManager, so it holds
 * nothing.
 */
public class CaptureActivityLifecyclePipeline implements ICapturePipeline<String> {
    public CaptureActivityLifecyclePipeline(SdkContext sdkContext, CaptureOptions options) {
    }
}
