/*
 * Turns a configured trace type into a TraceInjectable. The type is matched once, when the
 * injector is made, not on every request. Each inject call then builds a TraceContext from the
 * span and writes every generated header onto the caller's carrier through the caller's setter.
 */
package com.tordenix.rum.android.sdk.trace;

import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;

import java.util.Map;

/**
 * Injectors for the standard trace protocols: "w3c" writes traceparent, "skywalking" writes sw8,
 * both through TraceHeaderWriter with the span's ids, sampled. Any other type writes nothing.
 */
public class TraceInjectorFactory {

    /**
     * The protocol a config names, or null for one TraceHeaderWriter cannot write.
     */
    public static TraceContext.Protocol protocolOf(String type) {
        // Matching ignores case, and a null type matches nothing.
        if (AgentConstants.W3C.equalsIgnoreCase(type)) {
            return TraceContext.Protocol.W3C;
        }
        if (AgentConstants.SKYWALKING.equalsIgnoreCase(type)) {
            return TraceContext.Protocol.SKYWALKING;
        }
        return null;
    }

    public static TraceInjectable create(String type) {
        final TraceContext.Protocol protocol = protocolOf(type);
        return new TraceInjectable() {
            @Override
            public <C> void inject(C carrier, TraceSetter<C> setter, Span span) {
                // An unmatched type returns before the span is read, so a null span causes no
                // error here.
                if (protocol == null) {
                    return;
                }
                TraceContext context = new TraceContext(protocol, span.getTraceId(), span.getSpanId(), 1);
                // Whatever headers TraceHeaderWriter returns for the protocol are written, with
                // one setter call for each.
                for (Map.Entry<String, String> header : TraceHeaderWriter.generateHeaders(context).entrySet()) {
                    setter.set(carrier, header.getKey(), header.getValue());
                }
            }
        };
    }
}
