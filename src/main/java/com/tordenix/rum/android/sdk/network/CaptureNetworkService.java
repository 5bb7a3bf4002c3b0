/*
 * Adds no behaviour: its constructor only passes the context and options to
 * CaptureNetStateService, so it works as that service under another class name.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

/**
 * CaptureNetStateService under the name CaptureManager registers first; the two share a capture
 * name, so one of them is registered.
 */
public class CaptureNetworkService extends CaptureNetStateService {

    public CaptureNetworkService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }
}
