/*
 * Builds distributed-tracing request headers from a TraceContext and attaches them to outgoing
 * OkHttp or HttpURLConnection requests. generateHeaders picks one header name by the context's
 * protocol: traceparent for W3C, sw8 for SkyWalking. Both setTraceHeaders overloads add that
 * header only when the request does not already carry it. generateSingleHeader returns the same
 * value without the name. SkyWalking values also read service and instance names from the SDK's
 * shared configuration context.
 */
package com.tordenix.rum.capture.resource.customTrace;

import android.util.Base64;

import com.tordenix.rum.android.sdk.util.SdkUtils;
import com.tordenix.rum.android.sdk.core.SdkContext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class TraceHeaderWriter {

    /**
     * Null becomes an empty string instead of throwing. NO_WRAP keeps the output on one line,
     * since a line break cannot appear inside an HTTP header value.
     */
    private static String base64Encode(String s) {
        if (s == null) {
            return "";
        }
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Any protocol other than the two cases leaves the map empty, so the setTraceHeaders overloads
     * then add nothing.
     */
    public static Map<String, String> generateHeaders(TraceContext traceContext) {
        Map<String, String> headers = new HashMap<>();
        switch (traceContext.getProtocol()) {
            case W3C:
                headers.put("traceparent", generateW3CTraceParent(traceContext));
                break;
            case SKYWALKING:
                headers.put("sw8", generateSkyWalkingHeader(traceContext));
                break;
        }
        return headers;
    }

    /**
     * Returns null for any other protocol, so callers must check before using the value.
     */
    public static String generateSingleHeader(TraceContext traceContext) {
        switch (traceContext.getProtocol()) {
            case W3C:
                return generateW3CTraceParent(traceContext);
            case SKYWALKING:
                return generateSkyWalkingHeader(traceContext);
            default:
                return null;
        }
    }

    public static String generateSkyWalkingHeader(TraceContext traceContext) {
        return String.format("%s-%s-%s-%s-%s-%s-%s-%s",
                String.valueOf(traceContext.getSampled() == 0 ? 0 : 1),
                base64Encode(traceContext.getTraceId()),
                base64Encode(traceContext.getSpanId()),
                "0",
                base64Encode(SdkUtils.getServiceName(SdkContext.ConfigHolder.getInstance().getContext())),
                base64Encode(SdkUtils.getInstanceName(SdkContext.ConfigHolder.getInstance().getContext())),
                base64Encode("/"),
                base64Encode("0.0.0.0"));
    }

    public static String generateW3CTraceParent(TraceContext traceContext) {
        // %02x renders sampled as two lowercase hex digits, so 1 gives "01" and 255 gives "ff".
        // Unlike the SkyWalking flag, it is not clamped to 0 or 1. The ids are inserted unchanged,
        // so trace "abc", span "def" and sampled 1 give "00-abc-def-01".
        String traceFlag = String.format("%02x", traceContext.getSampled());
        return String.format("00-%s-%s-%s",
                traceContext.getTraceId(),
                traceContext.getSpanId(),
                traceFlag
        );
    }

    public static void setTraceHeaders(Request.Builder builder, TraceContext traceContext) {
        Map<String, String> traceHeaders = generateHeaders(traceContext);
        // Build a snapshot to see which headers are already set
        Request snapshot = builder.build();
        for (Map.Entry<String, String> entry : traceHeaders.entrySet()) {
            // A header the caller already set wins, so addHeader never duplicates or overrides it.
            if (snapshot.header(entry.getKey()) == null) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void setTraceHeaders(HttpURLConnection conn, TraceContext traceContext) {
        Map<String, String> traceHeaders = generateHeaders(traceContext);
        for (Map.Entry<String, String> entry : traceHeaders.entrySet()) {
            // HttpURLConnection throws IllegalStateException here once it is connected. Catching
            // per entry means an already-connected request simply goes out without the header.
            try {
                if (conn.getRequestProperty(entry.getKey()) == null) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
