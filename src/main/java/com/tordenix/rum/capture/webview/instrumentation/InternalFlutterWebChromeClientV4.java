/*
 * Wraps a WebChromeClient so that each browser-chrome callback it overrides is routed through one
 * CallbackDispatcher, built from a RumConfig and the wrapped client. Each override hands its
 * arguments to a matching dispatch method, together with a lambda or method reference that runs
 * the WebChromeClientProxyApi.SecureWebChromeClient behaviour, so the superclass code runs only if
 * the dispatcher invokes it. The database-quota callback instead packs this instance and its
 * arguments into an ExceededQuotaActionV4, which reaches the superclass through a static bridge
 * and a private helper.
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

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.webview.WebChromeInstrumentation;

/**
 * Internal WebChromeClient extending the Flutter plugin's SecureWebChromeClient.
 */
class InternalFlutterWebChromeClientV4 extends WebChromeClientProxyApi.SecureWebChromeClient implements WebChromeInstrumentation {
    /**
     * Assigned once in the constructor and final, so every override on one instance shares the
     * same dispatcher and wrapped client.
     */
    private final CallbackDispatcher delegate;

    public InternalFlutterWebChromeClientV4(RumConfig config, WebChromeClient client) {
        // The superclass is built with its implicit no-argument constructor, and the dispatcher
        // receives both the configuration and the client being wrapped.
        delegate = new CallbackDispatcher(config, client);
    }

    /** Lets ExceededQuotaActionV4 reach the superclass implementation. */
    public static void callSuperOnExceededDatabaseQuota(InternalFlutterWebChromeClientV4 client, String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // A super call can only appear inside this class, and superOnExceededDatabaseQuota is
        // private, so this static method gives another class a way in, with the target instance
        // passed explicitly.
        client.superOnExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // Referencing super here binds to the superclass getter rather than to this override, so
        // the dispatcher calling it cannot recurse back in; the result may be null.
        return delegate.dispatchGetDefaultVideoPoster(super::getDefaultVideoPoster);
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.dispatchGetVideoLoadingProgressView(super::getVideoLoadingProgressView);
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // The superclass receives this history callback only if the dispatcher runs the
        // no-argument lambda, so answering it is left to the dispatcher.
        delegate.dispatchGetVisitedHistory(callback,() -> super.getVisitedHistory(callback));
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.dispatchCloseWindow(window, () -> super.onCloseWindow(window));
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This three-argument form and the ConsoleMessage overload further down both route to
        // dispatchConsoleMessage, separated only by their parameter lists.
        delegate.dispatchConsoleMessage(message, lineNumber, sourceID, () -> super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The WebView gets the dispatcher's boolean; the superclass answer matters only if the
        // dispatcher invokes the lambda and returns its value.
        return delegate.dispatchCreateWindow(view, isDialog, isUserGesture, resultMsg, () -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // No lambda is built here: the action holds this instance plus all six arguments, and it
        // reaches the superclass through the static bridge above.
        ExceededQuotaActionV4 action = new ExceededQuotaActionV4(this, url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        delegate.dispatchExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater, action);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.dispatchGeolocationPermissionsHidePrompt(super::onGeolocationPermissionsHidePrompt);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.dispatchGeolocationPermissionsShowPrompt(origin, callback, () -> super.onGeolocationPermissionsShowPrompt(origin, callback));
    }

    @Override
    public void onHideCustomView() {
        delegate.dispatchHideCustomView(super::onHideCustomView);
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        return delegate.dispatchJsAlert(webView, url, message, result, () -> super.onJsAlert(webView, url, message, result));
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.dispatchJsBeforeUnload(view, url, message, result,() -> super.onJsBeforeUnload(view, url, message, result));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.dispatchJsConfirm(view, url, message, result, () -> super.onJsConfirm(view, url, message, result));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.dispatchJsPrompt(view, url, message, defaultValue, result, () -> super.onJsPrompt(view, url, message, defaultValue, result));
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.dispatchJsTimeout(super::onJsTimeout);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.dispatchPermissionRequest(request,() -> super.onPermissionRequest(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.dispatchPermissionRequestCanceled(request, () -> super.onPermissionRequestCanceled(request));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        delegate.dispatchProgressChanged(view, newProgress, () -> super.onProgressChanged(view, newProgress));
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.dispatchReceivedIcon(view, icon, () -> super.onReceivedIcon(view, icon));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.dispatchReceivedTitle(view, title,() -> super.onReceivedTitle(view, title));
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.dispatchReceivedTouchIconUrl(view, url, precomposed, () -> super.onReceivedTouchIconUrl(view, url, precomposed));
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.dispatchRequestFocus(view, () -> super.onRequestFocus(view));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.dispatchShowCustomView(view, callback, () -> super.onShowCustomView(view, callback));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Both the dispatcher and the lambda hold the same ValueCallback, so it reaches whichever
        // side ends up answering the file chooser.
        return delegate.dispatchShowFileChooser(webView, filePathCallback, fileChooserParams, () -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return delegate.dispatchConsoleMessage(consoleMessage, () -> super.onConsoleMessage(consoleMessage));
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The orientation-taking overload reaches a separate dispatchShowCustomView overload,
        // chosen by the extra int parameter.
        delegate.dispatchShowCustomView(view, requestedOrientation, callback, () -> super.onShowCustomView(view, requestedOrientation, callback));
    }

    /**
     * A super call cannot be written in the static bridge or in another class, so this private
     * helper makes it; from outside the class it is reached only through
     * callSuperOnExceededDatabaseQuota.
     */
    private void superOnExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }
}
