/*
 * Gives the OkHttp3 service an ICapturePipeline of ResourceParams that has no fields and adds no
 * behaviour of its own.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.model.network.ResourceParams;

/**
 * The OkHttp3 service's pipeline. Its requests reach ResourceManager through the interceptor, so
 * it holds nothing.
 */
public class OkHttp3Pipeline implements ICapturePipeline<ResourceParams> {
    /**
     * Both arguments are dropped, and nothing is kept from them.
     */
    public OkHttp3Pipeline(SdkContext sdkContext, CaptureOptions options) {
    }
}
