/*
 * Contract for writing trace propagation fields from a span into a carrier of any type through a
 * setter.
 */
package com.tordenix.rum.android.sdk.trace;

import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.span.Span;

public interface TraceInjectable {

    /*
    header注入操作
     */
    public <C> void inject(@Nullable C carrier,
            TraceSetter<C> setter,
            Span span);
}
