package com.tordenix.rum.android.sdk.network;

/**
 * shouldCapture: inject trace headers; traceId: the trace protocol ("w3c", "skywalking", or empty
 * for the SDK's own header), never null.
 */
public class UrlDecision {
    public final boolean shouldCapture;
    public final String traceId;

    public UrlDecision(boolean shouldCapture, String traceId) {
        this.shouldCapture = shouldCapture;
        this.traceId = traceId == null ? "" : traceId;
    }
}
