package com.tordenix.rum.android.sdk.trace;

import com.tordenix.rum.android.sdk.span.Span;

// TODO(#4): W3C and SkyWalking injectors through TraceHeaderWriter.
public class TraceInjectorFactory {

    public static TraceInjectable create(String type) {
        return new TraceInjectable() {
            @Override
            public <C> void inject(C carrier, TraceSetter<C> setter, Span span) {
            }
        };
    }
}
