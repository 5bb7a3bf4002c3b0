package com.tordenix.rum.android.sdk.trace;

import androidx.annotation.Nullable;

/**
 * Set and V
 *
 * @param <C> carrier type
 */
public interface TraceSetter<C> {
    /**
     * The setter for values of span.
     *
     * @param carrier carrier of propagation fields, such as an http request
     * @param key     the key of the field.
     * @param value   the value of the field.
     */
    void set(@Nullable C carrier, String key, String value);

}
