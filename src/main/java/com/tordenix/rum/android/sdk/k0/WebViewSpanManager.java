package com.tordenix.rum.android.sdk.k0;

import com.tordenix.rum.android.sdk.b1.Logger;
import com.tordenix.rum.android.sdk.c1.CaptureOptions;
import com.tordenix.rum.android.sdk.d1.Span;
import com.tordenix.rum.android.sdk.j0.SpanManager;

import java.util.HashMap;

public class WebViewSpanManager implements SpanManager {
    public static final String TAG = "WebView [SpanManager]";

    @Override
    public Span createSpan(String name) {
        try {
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
            CaptureOptions.endSpan(span);
        } catch (Exception e) {
            Logger.e(TAG, "<endSpan> error ending span: %s", e.getMessage());
        }
    }
}
