package com.tordenix.rum.android.sdk.trace;

import androidx.annotation.Nullable;

/**
 * Get and Key
 *
 * @param <C> carrier type
 */
public interface TraceExtractor<C> {
    /**
     * The getter for values of span.
     * <p>
     * <p>Returns the first value of the given propagation {@code key} or returns {@code null}.
     *
     * @param carrier   carrier of propagation fields, such as an http request
     * @param key       the key of the field.
     * @return          first value of the given key or {@code null}.
     */
    @Nullable
    String get(@Nullable C carrier, String key);
    Iterable<String> getKeys(C carrier);
}
