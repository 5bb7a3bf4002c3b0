/*
 * An immutable pair of values that UrlFilter.getDecision returns for one URL.
 */
package com.tordenix.rum.android.sdk.network;

/**
 * shouldCapture: inject trace headers; traceProtocol: the trace protocol ("w3c", "skywalking", or empty
 * for the SDK's own header), never null.
 */
public class UrlDecision {
    public final boolean shouldCapture;
    public final String traceProtocol;

    public UrlDecision(boolean shouldCapture, String traceProtocol) {
        this.shouldCapture = shouldCapture;
        // Null becomes "", so callers can compare the protocol without a null check.
        this.traceProtocol = traceProtocol == null ? "" : traceProtocol;
    }
}
