/*
 * Delegates web view span creation and ending to static CaptureOptions methods behind the
 * SpanManager interface. Any Exception from either call is logged rather than thrown, and
 * createSpan returns null when creation fails.
 */
package com.tordenix.rum.android.sdk.webview;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.android.sdk.util.SpanManager;

import java.util.HashMap;

public class WebViewSpanManager implements SpanManager {
    public static final String TAG = "WebView [SpanManager]";

    @Override
    public Span createSpan(String name) {
        try {
            // A new empty map is built on every call, so no map instance is shared between spans.
            return CaptureOptions.createSpan(name, new HashMap<>(), false);
        } catch (Exception e) {
            Logger.e(TAG, "<createSpan> error creating span: %s", e.getMessage());
            // Callers receive null on failure and must check for it before using or ending the
            // span.
            return null;
        }
    }

    @Override
    public void endSpan(Span span) {
        try {
            // A failure here is only logged, so the caller cannot tell whether the span ended.
            CaptureOptions.endSpan(span);
        } catch (Exception e) {
            Logger.e(TAG, "<endSpan> error ending span: %s", e.getMessage());
        }
    }
}
