/*
 * Static entry points that hand UI events, WebView calls, HTTP clients and app start over to
 * capture services. Most methods forward directly to CaptureActionService or WebViewHooks. The
 * object-based click and menu helpers first turn the clicked object into class, name, id and a
 * view path string, then report a "click" action. The network methods return an instrumented
 * client or call when the capture service supplies one, and otherwise fall back to the plain
 * builder or client. The class holds no state. The click, menu and startApp paths log exceptions
 * instead of rethrowing them.
 */
package com.tordenix.rum.android.sdk.track;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2CaptureService;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3CaptureService;
import com.tordenix.rum.android.sdk.urlconnection.UrlConnectionTracer;
import com.tordenix.rum.android.sdk.util.AppClassResolver;
import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.android.sdk.util.ViewInfo;
import com.tordenix.rum.android.sdk.webview.WebViewHooks;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.tencent.smtt.sdk.WebView;


import java.net.URLConnection;
import java.util.Map;

import org.chromium.net.ExperimentalCronetEngine;

public class TrackInstrument {

    public static final String TAG = "TrackInstrument";

    /**
     * Only logs a warning; the class argument is not read.
     */
    public static void activityOnCreate(Class<?> objClz) {
        Logger.warn(TAG, "activity on create deprecated!");
    }

    public static void activityOnDestroy(Class<?> objClz) {
        Logger.warn(TAG, "activity on destroy deprecated!");
    }

    public static void startActivityByWay(Boolean isIntent, Intent newIntent) {

    }

    public static void trackViewOnClick(View view) {
        CaptureActionService.trackViewOnClick(view);
    }

    /**
     * The report is built from vtp and the fixed action type "click" alone, and vtp is also logged
     * at warn level.
     */
    public static void clickView(Class<?> objClz, String id, String name, String vtp) {
        Logger.warn(TAG, "The vtp of current action event is: %s", vtp);
        CaptureActionService.reportAction(vtp, "click");
    }

    /**
     * Uses the view's current pressed state to decide whether to report. An exception, including
     * one from a null view, is logged and swallowed.
     */
    public static void trackViewOnClick(Object object, View view) {
        try {
            trackViewOnClick(object, view, view.isPressed());
        } catch (Exception e) {
            Logger.error(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    /**
     * When pressed is false nothing is reported, so clicks with the pressed state unset are
     * skipped.
     */
    public static void trackViewOnClick(Object object, View view, boolean pressed) {
        try {
            if (pressed) {
                clickView(ViewInfo.getObjectClass(object),
                        ViewInfo.getObjectName(object),
                        ViewInfo.getObjectId(object),
                        ViewInfo.getViewVtp(view));
            }
        } catch (Exception e) {
            Logger.error(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    public static void trackMenuItem(MenuItem item) {
        CaptureActionService.trackMenuItem(item);
    }

    public static void trackMenuItem(Object object, MenuItem item) {
        try {
            // Both arguments are needed to build the report, so a null one ends the call after an
            // error log.
            if (object == null || item == null) {
                Logger.error(TAG, "trace menu failed, object or menuItem is null.");
                return;
            }
            clickView(ViewInfo.getObjectClass(object),
                    ViewInfo.getObjectName(object),
                    ViewInfo.getObjectId(object),
                    ViewInfo.getMenuItemVtp(item));
        } catch (Exception e) {
            Logger.error(TAG, "trace menu failed, e: %s", e.getMessage());
        }
    }

    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
        CaptureActionService.trackListView(adapterView, view, position);
    }

    public static void trackExpandableListViewOnChildClick(ExpandableListView expandableListView,
                                                           View view, int groupPosition, int childPosition) {
        CaptureActionService.trackExpandableListViewOnChildClick(expandableListView, view, groupPosition, childPosition);
    }

    public static void trackExpandableListViewOnGroupClick(ExpandableListView expandableListView,
                                                           View view, int groupPosition) {
        // Passes a null object and forces pressed to true, so a group click is always handed on to
        // clickView whatever the view's pressed state.
        trackViewOnClick(null, view, true);
    }

    public static void trackViewOnTouch(View view, MotionEvent e) {
        CaptureActionService.trackViewOnTouch(view, e);
    }

    public static void trackTabHost(String tabId) {
        CaptureActionService.trackTabHost(tabId);
    }

    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        CaptureActionService.trackRadioGroup(group, checkedId);
    }

    public static void trackDialog(DialogInterface dialog, int which) {
        CaptureActionService.trackDialog(dialog, which);
    }

    /**
     * Each WebView wrapper brackets a single WebViewHooks call with debug logs at start and end.
     */
    public static void loadData(final View webView, final String data,
                                final String mimeType, final String encoding) {
        Logger.debug(TAG, "<loadData> start");
        WebViewHooks.loadData(webView, data, mimeType, encoding);
        Logger.debug(TAG, "<loadData> end");
    }

    public static void loadDataWithBaseURL(final View webView, final String baseUrl,
                                           final String data, final String mimeType,
                                           final String encoding, final String historyUrl) {
        Logger.debug(TAG, "<loadDataWithBaseURL> start, url: %s", baseUrl);
        WebViewHooks.loadDataWithBaseUrl(webView, baseUrl, data, mimeType, encoding, historyUrl);
        Logger.debug(TAG, "<loadDataWithBaseURL> end");
    }

    public static void loadUrl(final View webView, final String url,
                               final Map<String, String> headers) {
        Logger.debug(TAG, "<loadUrl> start, url: %s", url);
        WebViewHooks.loadUrl(webView, url, headers);
        Logger.debug(TAG, "<loadUrl> end");
    }

    /**
     * The two-argument overload passes null headers to the three-argument form.
     */
    public static void loadUrl(final View webView, final String url) {
        loadUrl(webView, url, null);
    }

    /**
     * The X5 variants take the X5 WebView type but call the same WebViewHooks method names as the
     * platform versions.
     */
    public static void loadX5Data(final WebView x5WebView, final String data,
                                  final String mimeType, final String encoding) {
        Logger.debug(TAG, "<loadX5Data> start");
        WebViewHooks.loadData(x5WebView, data, mimeType, encoding);
        Logger.debug(TAG, "<loadX5Data> end");
    }

    public static void loadX5DataWithBaseURL(final WebView x5WebView, final String baseUrl,
                                             final String data, final String mimeType,
                                             final String encoding, final String historyUrl) {
        Logger.debug(TAG, "<loadX5DataWithBaseURL> start, url: %s", baseUrl);
        WebViewHooks.loadDataWithBaseUrl(x5WebView, baseUrl, data, mimeType, encoding, historyUrl);
        Logger.debug(TAG, "<loadX5DataWithBaseURL> end");
    }

    public static void loadX5Url(final WebView x5WebView, final String url,
                                 final Map<String, String> headers) {
        Logger.debug(TAG, "<loadX5Url> start, url: %s", url);
        WebViewHooks.loadUrl(x5WebView, url, headers);
        Logger.debug(TAG, "<loadX5Url> end");
    }

    /**
     * Same as loadUrl: the short form passes null headers.
     */
    public static void loadX5Url(final WebView x5WebView, final String url) {
        loadX5Url(x5WebView, url, null);
    }

    public static void postUrl(final View webView, final String url, final byte[] postData) {
        Logger.debug(TAG, "<postUrl> start, url: %s", url);
        WebViewHooks.postUrl(webView, url, postData);
        Logger.debug(TAG, "<postUrl> end");
    }

    public static void postX5Url(final WebView x5WebView, final String url, final byte[] postData) {
        Logger.debug(TAG, "<postX5Url> start, url: %s", url);
        WebViewHooks.postUrl(x5WebView, url, postData);
        Logger.debug(TAG, "<postX5Url> end");
    }

    public static okhttp3.OkHttpClient trackOkHttpBuilder(final okhttp3.OkHttpClient.Builder builder) {
        // A null from the capture service means no instrumented client. The caller then gets
        // builder.build() instead of null.
        final okhttp3.OkHttpClient client = OkHttp3CaptureService.instrumentBuilder(builder);
        if (client != null) {
            return client;
        }
        return builder.build();
    }

    /**
     * When the capture service returns null, the request goes through the client's own newCall, so
     * the caller always gets a Call from one of the two.
     */
    public static Call trackOkHttp2Client(final OkHttpClient client, final Request request) {
        final Call call = OkHttp2CaptureService.newCall(client, request);
        if (call != null) {
            return call;
        } else {
            return client.newCall(request);
        }
    }

    /**
     * Builds the engine directly; no capture service is involved.
     */
    public static ExperimentalCronetEngine trackCronetBuilder(ExperimentalCronetEngine.Builder builder) {
        return builder.build();
    }

    /**
     * The caller receives the value returned by UrlConnectionTracer.trace in place of conn.
     */
    public static URLConnection trackHttpUrlConnection(URLConnection conn){
        return UrlConnectionTracer.trace(conn);
    }

    public static void onProgressChanged(android.webkit.WebView webView, int newProgress){
        WebViewHooks.onProgressChanged(webView, newProgress);
    }

    public static void onX5ProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress){
        WebViewHooks.onProgressChanged(webView, newProgress);
    }

    public static void setWebChromeClient(android.webkit.WebView webView, WebChromeClient client){
        WebViewHooks.setWebChromeClient(webView, client);
    }

    public static void setWebViewClient(android.webkit.WebView webView, WebViewClient client){
        WebViewHooks.setWebViewClient(webView, client);
    }

    public static void setX5WebChromeClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebChromeClient client){
        WebViewHooks.setWebChromeClient(webView, client);
    }

    public static void setX5WebViewClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebViewClient client){
        WebViewHooks.setWebViewClient(webView, client);
    }

    /**
     * Marks code start only after the startup checks pass. With startup disabled it returns at
     * once. With a non-null application it also returns if that application is an instance of the
     * class from AppClassResolver.resolve, or if cold start is disabled. With a null application
     * only the cold-start flag is checked. For example, with startup and cold start both enabled
     * and resolve returning null, markCodeStart runs.
     */
    public static void startApp(Application application) {
        try {
            if (!StartupChecker.isStartupEnabled()) {
                return;
            }
            if (application != null) {
                Class<?> flutterAppClass = AppClassResolver.resolve();
                // The instance check runs only when resolve returns a class, so a null result
                // never blocks the mark.
                if ((flutterAppClass != null && flutterAppClass.isInstance(application)) ||
                        !StartupChecker.isColdStartEnabled()) {
                    return;
                }
            } else {
                if (!StartupChecker.isColdStartEnabled()) {
                    return;
                }
            }
            AppStartCounter.InstanceHolder.getInstance().markCodeStart();
        } catch (Exception e) {
            // Exceptions are logged here instead of reaching the caller of startApp.
            Logger.error(TAG, "start app failed, err: %s", e.getMessage());
        }
    }
}
