/*
 * Holds an unchanging pair of ids; TraceInjectorFactory's injector reads both to build one
 * request's headers.
 */
package com.tordenix.rum.android.sdk.span;

/**
 * The trace and span ids of one request, as hex of W3C sizes (32 and 16 digits).
 */
public class Span {
    public final String traceId;
    public final String spanId;

    /**
     * Neither id is checked here.
     */
    public Span(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }
}
