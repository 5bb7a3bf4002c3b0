package com.tordenix.rum.android.sdk.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.config2.PageRecord;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

import java.util.Map;

// TODO(#5): WebView loads and h5 view events.
public class WebViewHooks extends BaseCapture {
    public static WebViewHooks instance;

    public WebViewHooks(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    public static WebViewHooks create(SdkContext sdkContext, CaptureOptions options) {
        return new WebViewHooks(sdkContext, options);
    }

    public static void loadUrl(View webView, String url, Map<String, String> headers) {
    }

    public static void loadData(View webView, String data, String mimeType, String encoding) {
    }

    public static void loadDataWithBaseUrl(View webView, String baseUrl, String data, String mimeType,
                                           String encoding, String historyUrl) {
    }

    public static void postUrl(View webView, String url, byte[] postData) {
    }

    public static void onProgressChanged(View webView, int newProgress) {
    }

    public static void setWebChromeClient(android.webkit.WebView webView, WebChromeClient client) {
    }

    public static void setWebViewClient(android.webkit.WebView webView, WebViewClient client) {
    }

    public static void setWebChromeClient(com.tencent.smtt.sdk.WebView webView,
                                          com.tencent.smtt.sdk.WebChromeClient client) {
    }

    public static void setWebViewClient(com.tencent.smtt.sdk.WebView webView,
                                        com.tencent.smtt.sdk.WebViewClient client) {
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
    }
}
