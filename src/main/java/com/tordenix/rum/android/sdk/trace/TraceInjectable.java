package com.tordenix.rum.android.sdk.trace;

import annotations.Nullable;

import com.tordenix.rum.android.sdk.span.Span;

public interface TraceInjectable {

    /*
    header注入操作
     */
    public <C> void inject(@Nullable C carrier,
            TraceSetter<C> setter,
            Span span);
}
