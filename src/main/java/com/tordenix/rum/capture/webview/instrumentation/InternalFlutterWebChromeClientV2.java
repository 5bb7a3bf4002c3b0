/*
 * Wraps the Flutter webview plugin's WebChromeClient so that each overridden callback is routed
 * through a CallbackDispatcher built from the RumConfig and the app's original client. Most
 * overrides hand the dispatcher the callback's arguments plus a lambda that calls the plugin
 * superclass's version, leaving whether and when that default runs to the dispatcher. The database
 * quota callback instead passes a QuotaExceededEvent. The superclass version of that callback is
 * reachable from outside only through the static superOnExceededDatabaseQuota bridge, because
 * super calls can only be written inside this class.
 */
package com.tordenix.rum.capture.webview.instrumentation;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.instrumentation.WebChromeInstrumentation;

import io.flutter.plugins.webviewflutter.WebChromeClientHostApiImpl;

import androidx.annotation.Nullable;

class InternalFlutterWebChromeClientV2 extends WebChromeClientHostApiImpl.WebChromeClientImpl implements WebChromeInstrumentation {
    /**
     * The only state this class holds. Every callback goes through this one dispatcher, so it is
     * shared across all WebView events for this client.
     */
    private final CallbackDispatcher delegate;

    public InternalFlutterWebChromeClientV2(RumConfig config, WebChromeClient originalWebChromeClient) {
        // The superclass is built with no arguments. The original client goes only to the
        // dispatcher, never to the plugin superclass.
        super();
        this.delegate = new CallbackDispatcher(config, originalWebChromeClient);
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // Inside the lambda, super refers to this instance's plugin superclass. Writing
        // getDefaultVideoPoster() there instead would call this override again and recurse.
        return delegate.dispatch(() -> super.getDefaultVideoPoster());
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.dispatchAlt(() -> super.getVideoLoadingProgressView());
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // Each dispatch receives the callback's arguments and, last, a lambda with the same
        // arguments bound for the superclass call. The overrides below repeat this pattern.
        delegate.dispatch(callback,
                () -> super.getVisitedHistory(callback));
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.dispatch(window,
                () -> super.onCloseWindow(window));
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Both console-message overloads are overridden, this one and the ConsoleMessage form
        // further down, so either path the platform uses passes through the dispatcher.
        delegate.dispatch(message, lineNumber, sourceID,
                () -> super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The WebView receives whatever boolean the dispatcher returns. The lambda's value is only
        // the plugin default.
        return delegate.dispatch(view, isDialog, isUserGesture, resultMsg,
                () -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // No lambda is passed here. A QuotaExceededEvent carries this instance and all six
        // arguments, and the static bridge below is the way to the superclass version from outside
        // this class.
        delegate.dispatch(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater,
                new QuotaExceededEvent(this, url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // No-argument callbacks pass only the lambda.
        delegate.dispatch(
                () -> super.onGeolocationPermissionsHidePrompt());
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.dispatch(origin, callback,
                () -> super.onGeolocationPermissionsShowPrompt(origin, callback));
    }

    @Override
    public void onHideCustomView() {
        delegate.dispatchAlt(
                () -> super.onHideCustomView());
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return delegate.dispatch(view, url, message, result,
                () -> super.onJsAlert(view, url, message, result));
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.dispatchAlt(view, url, message, result,
                () -> super.onJsBeforeUnload(view, url, message, result));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.dispatchBoolean(view, url, message, result,
                () -> super.onJsConfirm(view, url, message, result));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.dispatch(view, url, message, defaultValue, result,
                () -> super.onJsPrompt(view, url, message, defaultValue, result));
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.dispatchBoolean(
                () -> super.onJsTimeout());
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.dispatch(request,
                () -> super.onPermissionRequest(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.dispatchAlt(request,
                () -> super.onPermissionRequestCanceled(request));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        delegate.dispatch(view, newProgress,
                () -> super.onProgressChanged(view, newProgress));
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.dispatch(view, icon,
                () -> super.onReceivedIcon(view, icon));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.dispatch(view, title,
                () -> super.onReceivedTitle(view, title));
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.dispatch(view, url, precomposed,
                () -> super.onReceivedTouchIconUrl(view, url, precomposed));
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.dispatchAlt(view,
                () -> super.onRequestFocus(view));
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // The two-argument custom view form. The orientation overload at the end of the class is
        // dispatched the same way, so both platform entry points are covered.
        delegate.dispatch(view, callback,
                () -> super.onShowCustomView(view, callback));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return delegate.dispatch(webView, filePathCallback, fileChooserParams,
                () -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returns the dispatcher's boolean, as the other boolean callbacks do.
        return delegate.dispatch(consoleMessage,
                () -> super.onConsoleMessage(consoleMessage));
    }

    // Reaches the superclass implementation for QuotaExceededEvent
    public static void superOnExceededDatabaseQuota(
            InternalFlutterWebChromeClientV2 instance,
            String url,
            String databaseIdentifier,
            long quota,
            long estimatedDatabaseSize,
            long totalQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // Static and package-visible, so code given an instance can run the plugin superclass's
        // quota handling. It forwards all six arguments unchanged.
        instance.callSuperOnExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    private void callSuperOnExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // A super call is only legal inside this class's own instance methods, which is why this
        // private helper exists. Calling instance.onExceededDatabaseQuota instead would re-enter
        // the override and dispatch again.
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The overload with a requested orientation forwards that value through the dispatcher as
        // well.
        delegate.dispatch(view, requestedOrientation, callback,
                () -> super.onShowCustomView(view, requestedOrientation, callback));
    }
}
