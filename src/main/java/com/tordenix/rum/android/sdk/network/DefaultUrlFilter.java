/*
 * Answers UrlFilter's questions from one lookup, findRule, which scans the config's pages in order
 * and, within each "network" page, that page's resources in order. isIgnored and getDecision both
 * start from that rule, so one matching rule decides both whether a request is dropped and how it
 * is traced.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.config.ResourceRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.span.Span;

import java.util.List;
import java.util.Map;

/**
 * The rules are the resources of the config page whose url is "network", read from the current
 * config on every call. The first rule whose host the URL contains decides: succeeded false
 * ignores the URL, cached true injects trace headers of the protocol in contentType.
 */
public class DefaultUrlFilter implements UrlFilter {
    public static final String TAG = "DefaultUrlFilter";
    public static final String NETWORK_PAGE = "network";
    public final SdkContext sdkContext;

    public DefaultUrlFilter(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public ResourceRecord findRule(String url) {
        if (url == null || sdkContext == null || sdkContext.appConfig == null
                || sdkContext.appConfig.getPages() == null) {
            return null;
        }
        for (PageRecord page : sdkContext.appConfig.getPages()) {
            // The page url is matched case-insensitively, so "Network" counts; several such pages
            // are searched in turn.
            if (!NETWORK_PAGE.equalsIgnoreCase(page.getUrl()) || page.getResources() == null) {
                continue;
            }
            for (ResourceRecord rule : page.getResources()) {
                // A plain substring test anywhere in the URL: host "shop" matches a URL that has
                // "shop" only in its path. An empty host would match every URL, so it is skipped.
                if (rule.getHost() != null && !rule.getHost().isEmpty() && url.contains(rule.getHost())) {
                    return rule;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isIgnored(String url) {
        ResourceRecord rule = findRule(url);
        // No rule means the URL is captured.
        return rule != null && !rule.isSucceeded();
    }

    @Override
    public UrlDecision getDecision(String url) {
        ResourceRecord rule = findRule(url);
        if (rule == null) {
            // No rule: no trace headers and an empty protocol.
            return new UrlDecision(false, "");
        }
        return new UrlDecision(rule.isCached(), rule.getContentType());
    }

    @Override
    public boolean hasTraceHeader(Map<String, List<String>> headers, Span span) {
        if (headers == null) {
            return false;
        }
        for (String name : headers.keySet()) {
            // Header names are compared case-insensitively, and either trace header counts.
            if (AgentConstants.TRACE_PARENT.equalsIgnoreCase(name) || AgentConstants.SW8.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
