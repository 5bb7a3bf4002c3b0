/*
 * Three questions asked of a request's URL or headers; DefaultUrlFilter answers them from the
 * config's network page.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.span.Span;

import java.util.List;
import java.util.Map;

/**
 * Decides, by URL, whether a request is captured and which trace headers it gets.
 */
public interface UrlFilter {
    /**
     * True when the request should not be captured at all.
     */
    boolean isIgnored(String url);

    UrlDecision getDecision(String url);

    /**
     * True when the request already carries trace context.
     */
    boolean hasTraceHeader(Map<String, List<String>> headers, Span span);
}
