package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.span.Span;

import java.util.List;
import java.util.Map;

// TODO(#4): rules from the network page's resources.
public class DefaultUrlFilter implements UrlFilter {
    public final SdkContext sdkContext;

    public DefaultUrlFilter(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @Override
    public boolean isIgnored(String url) {
        return false;
    }

    @Override
    public UrlDecision getDecision(String url) {
        return new UrlDecision(false, "");
    }

    @Override
    public boolean hasTraceHeader(Map<String, List<String>> headers, Span span) {
        return false;
    }
}
