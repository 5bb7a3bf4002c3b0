/*
 * An immutable value holding a header protocol, a trace id, a span id and a sampled flag stored as
 * an int. All four are set once in the constructor and then only read back through the getters.
 */
package com.tordenix.rum.capture.resource.customTrace;

/**
 * The trace and span that one request's trace headers carry, and the protocol that writes them.
 */
public class TraceContext {
    public enum Protocol {
        W3C,
        SKYWALKING
    }

    public final Protocol protocol;
    public final String traceId;
    public final String spanId;
    public final int sampled;

    public TraceContext(Protocol protocol, String traceId, String spanId, int sampled) {
        this.protocol = protocol;
        this.traceId = traceId;
        this.spanId = spanId;
        this.sampled = sampled;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public int getSampled() {
        return sampled;
    }
}
