/*
 * Stands in for WebView load calls so that each load can be timed. Every load hook first calls
 * recordStart, which stores the URL and start time in loads under the view. It then forwards the
 * call to whichever of the two WebView types the view is. onProgressChanged removes that entry at
 * progress 100 and reports it. The static instance, set on install and cleared on uninstall, gates
 * both ends.
 */
package com.tordenix.rum.android.sdk.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * WebView hooks. Each does what the app asked on an android.webkit.WebView or an X5
 * com.tencent.smtt.sdk.WebView (a FrameLayout, not a system WebView). While installed, a load
 * records its URL and start per WebView, and progress 100 reports that load once as an h5 view
 * with view.url and view.load_event, the load time in milliseconds.
 */
public class WebViewHooks extends BaseCapture {
    public static final String TAG = "WebViewHooks";

    /**
     * Each hook reads this into a local once, so one call sees a single value even if uninstall
     * runs meanwhile.
     */
    public static WebViewHooks instance;

    /**
     * A load in progress: its URL and its start (SyncClock.elapsedTime, ns).
     */
    public static class Load {
        public final String url;
        public final long start;

        public Load(String url, long start) {
            this.url = url;
            this.start = start;
        }
    }

    /**
     * Views are held weakly, so an entry goes away with its WebView, and the map is synchronized
     * because every hook shares it. A view holds at most one load, and a new load replaces an
     * earlier one that was never reported.
     */
    public static final Map<View, Load> loads = Collections.synchronizedMap(new WeakHashMap<>());

    public WebViewHooks(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    public static WebViewHooks create(SdkContext sdkContext, CaptureOptions options) {
        return new WebViewHooks(sdkContext, options);
    }

    public static void loadUrl(View webView, String url, Map<String, String> headers) {
        recordStart(webView, url);
        // The entry is recorded before the type check, so a view of neither type still gets one
        // while nothing is loaded into it.
        if (webView instanceof android.webkit.WebView) {
            // Without headers, the one-argument loadUrl is called rather than the headers overload
            // with null.
            if (headers == null) {
                ((android.webkit.WebView) webView).loadUrl(url);
            } else {
                ((android.webkit.WebView) webView).loadUrl(url, headers);
            }
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            if (headers == null) {
                ((com.tencent.smtt.sdk.WebView) webView).loadUrl(url);
            } else {
                ((com.tencent.smtt.sdk.WebView) webView).loadUrl(url, headers);
            }
        }
    }

    public static void loadData(View webView, String data, String mimeType, String encoding) {
        // Inline data has no URL, so its load is reported with a null view.url.
        recordStart(webView, null);
        if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadData(data, mimeType, encoding);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).loadData(data, mimeType, encoding);
        }
    }

    public static void loadDataWithBaseUrl(View webView, String baseUrl, String data, String mimeType,
                                           String encoding, String historyUrl) {
        // The base URL names the load; historyUrl is only passed on.
        recordStart(webView, baseUrl);
        if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    public static void postUrl(View webView, String url, byte[] postData) {
        recordStart(webView, url);
        if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).postUrl(url, postData);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).postUrl(url, postData);
        }
    }

    public static void onProgressChanged(View webView, int newProgress) {
        WebViewHooks hooks = instance;
        // Only completion counts; progress below 100, or a call while uninstalled or disabled,
        // does nothing and leaves any entry in place.
        if (newProgress < 100 || hooks == null || !hooks.isEnabled()) {
            return;
        }
        // Removing the entry rather than reading it reports each load once, even if progress 100
        // arrives again; a load that was not hooked has no entry and reports nothing.
        Load load = loads.remove(webView);
        if (load == null) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.VIEW);
        attributes.put(AttributeKeys.VIEW_TYPE, AgentConstants.H5);
        attributes.put(AttributeKeys.VIEW_URL, load.url);
        // Both readings are SyncClock.elapsedTime nanoseconds, and dividing by 1000000 gives
        // milliseconds: 350000000 ns becomes 350.
        attributes.put(AttributeKeys.VIEW_LOAD_EVENT, (SyncClock.elapsedTime() - load.start) / 1000000);
        Logger.debug(TAG, "h5 view loaded: %s", load.url);
        CaptureOptions.report(AgentConstants.VIEW, attributes);
    }

    /**
     * The client setters forward unchanged; there is one per WebView type, so the caller's static
     * type picks the matching hook.
     */
    public static void setWebChromeClient(android.webkit.WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void setWebViewClient(android.webkit.WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void setWebChromeClient(com.tencent.smtt.sdk.WebView webView,
                                          com.tencent.smtt.sdk.WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void setWebViewClient(com.tencent.smtt.sdk.WebView webView,
                                        com.tencent.smtt.sdk.WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void recordStart(View webView, String url) {
        WebViewHooks hooks = instance;
        if (hooks != null && hooks.isEnabled()) {
            // Nothing is stored while the capture is off, so a load started then is never
            // reported, even if it finishes after install.
            loads.put(webView, new Load(url, SyncClock.elapsedTime()));
        }
    }

    @Override
    public String captureName() {
        return "webview";
    }

    @Override
    public String captureType() {
        return "webview";
    }

    @Override
    public void onInstall(PageRecord page) {
        instance = this;
    }

    @Override
    public void onUninstall(PageRecord page) {
        instance = null;
        // Clearing drops loads started under this install, so a later install does not report
        // them.
        loads.clear();
    }
}
