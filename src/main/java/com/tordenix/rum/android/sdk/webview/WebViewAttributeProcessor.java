/*
 * Copies one key/value pair onto a span for WebView attributes, once
 * CaptureOptions.isValidAttribute accepts it. Numbers and booleans keep their type, JSON objects
 * and BigDecimals become strings, and any other non-null value is logged and dropped.
 */
package com.tordenix.rum.android.sdk.webview;

import java.math.BigDecimal;

import org.json.JSONObject;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.android.sdk.util.AttributeProcessor;

public class WebViewAttributeProcessor implements AttributeProcessor {
    public static final String TAG = "WebView [AttributeProcessor]";

    @Override
    public void process(Span span, String key, Object value) {
        try {
            // A rejected pair is dropped without logging.
            if (!CaptureOptions.isValidAttribute(span, key, value)) {
                return;
            }
            if (value instanceof Integer) {
                span.setAttribute(key, (Integer) value);
            } else if (value instanceof Long) {
                span.setAttribute(key, (Long) value);
            } else if (value instanceof Double) {
                span.setAttribute(key, (Double) value);
            } else if (value instanceof Boolean) {
                // The value is unboxed explicitly so the primitive boolean overload is chosen.
                span.setAttribute(key, ((Boolean) value).booleanValue());
            } else if (value instanceof String) {
                span.setAttribute(key, (String) value);
            } else if (value instanceof JSONObject) {
                span.setAttribute(key, value.toString());
            } else if (value instanceof BigDecimal) {
                // toPlainString avoids exponent notation; for example, 1E+3 is stored as "1000".
                span.setAttribute(key, ((BigDecimal) value).toPlainString());
            } else if (value != null) {
                Logger.e(TAG, "<setAttribute> unsupported attribute type: %s, value: %s", value.getClass().getSimpleName(), value);
            }
        } catch (Throwable t) {
            // Any failure, including one thrown by the span, is logged with its key and not passed
            // on to the caller.
            Logger.e(TAG, "<setAttribute> error setting attribute %s: %s", key, t.getMessage());
        }
    }
}
