/*
 * Wraps each traceable HttpURLConnection so its request can be recorded, and returns every other
 * connection unchanged. trace() is static and reads the installed tracer from the static instance,
 * which onInstall sets and onUninstall clears. Nothing is traced before install or after
 * uninstall. For each connection, trace() checks the filter, starts a resource span under a fresh
 * id, may write trace headers onto the request, and wraps the connection with that same id.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.network.DefaultUrlFilter;
import com.tordenix.rum.android.sdk.network.UrlDecision;
import com.tordenix.rum.android.sdk.network.UrlFilter;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.android.sdk.trace.TraceInjectorFactory;
import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * The HttpURLConnection capture. While it is installed, trace() wraps an HttpURLConnection whose
 * URL the filter does not ignore, after adding the trace headers that its rule asks for, so that
 * its request is recorded through ResourceManager; anything else comes back as it was.
 */
public class UrlConnectionTracer extends BaseCapture {
    public static final String TAG = "UrlConnectionTracer";
    /**
     * trace() reads this into a local once, so its checks and its later uses see the same tracer
     * even if uninstall clears the field meanwhile.
     */
    public static UrlConnectionTracer instance;
    public final UrlFilter urlFilter;

    public UrlConnectionTracer(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
        urlFilter = new DefaultUrlFilter(sdkContext);
    }

    public static UrlConnectionTracer create(SdkContext sdkContext, CaptureOptions options) {
        return new UrlConnectionTracer(sdkContext, options);
    }

    public static URLConnection trace(URLConnection connection) {
        UrlConnectionTracer tracer = instance;
        // Connections that are already wrapped come back as they are, so tracing one twice does
        // not record it twice; non-HTTP connections, such as file URLs, are never wrapped.
        if (tracer == null || !tracer.isEnabled() || !(connection instanceof HttpURLConnection)
                || connection instanceof TracedHttpURLConnection || connection instanceof TracedHttpsURLConnection) {
            return connection;
        }
        String url = connection.getURL().toString();
        if (tracer.urlFilter.isIgnored(url)) {
            Logger.info(TAG, "%s, ignore by ResourceUrlHandler", url);
            return connection;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        String id = StartupChecker.getId();
        // The span starts for every URL the filter does not ignore, before the header decision, so
        // requests that get no trace header are still recorded.
        Span span = ResourceManager.getInstance().startResource(id, url);
        UrlDecision decision = tracer.urlFilter.getDecision(url);
        TraceContext.Protocol protocol = TraceInjectorFactory.protocolOf(decision.traceProtocol);
        // Headers are written only when the rule captures, its protocol maps to a known one, and
        // the request has no trace header yet, so a header the app set itself is kept.
        if (decision.shouldCapture && protocol != null
                && !tracer.urlFilter.hasTraceHeader(http.getRequestProperties(), span)) {
            TraceHeaderWriter.setTraceHeaders(http, new TraceContext(protocol, span.getTraceId(), span.getSpanId(), 1));
        }
        // An HTTPS connection gets the HTTPS wrapper around both the raw connection and an HTTP
        // wrapper with the same id; a plain one gets only the HTTP wrapper.
        if (http instanceof HttpsURLConnection) {
            return new TracedHttpsURLConnection((HttpsURLConnection) http,
                    new TracedHttpURLConnection(http, id, AgentConstants.HTTPS_URL_CONNECTION));
        }
        return new TracedHttpURLConnection(http, id, AgentConstants.HTTP_URL_CONNECTION);
    }

    @Override
    public String captureName() {
        return "urlconnection";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(PageRecord page) {
        instance = this;
    }

    @Override
    public void onUninstall(PageRecord page) {
        instance = null;
    }
}
