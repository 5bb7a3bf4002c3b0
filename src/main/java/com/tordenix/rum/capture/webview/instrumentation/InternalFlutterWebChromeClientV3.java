/*
 * Wraps a WebChromeClient so that each browser-chrome callback it overrides is routed through one
 * CallbackDispatcher, built from a RumConfig and the wrapped client. Each override hands its
 * arguments to a matching dispatch method, together with a lambda or method reference that runs
 * the WebChromeClientHostApiImpl.SecureWebChromeClient behaviour, so the superclass code runs only
 * if the dispatcher invokes it. The database-quota callback instead packs this instance and its
 * arguments into an ExceededQuotaActionV3, which reaches the superclass through a static bridge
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

import io.flutter.plugins.webviewflutter.WebChromeClientHostApiImpl;

import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.webview.WebChromeInstrumentation;

/**
 * Internal WebChromeClient extending the Flutter plugin's SecureWebChromeClient.
 */
class InternalFlutterWebChromeClientV3 extends WebChromeClientHostApiImpl.SecureWebChromeClient implements WebChromeInstrumentation {
    /**
     * Set once in the constructor and never reassigned, so every callback on one instance goes
     * through the same dispatcher and wrapped client.
     */
    private final CallbackDispatcher delegate;

    public InternalFlutterWebChromeClientV3(RumConfig config, WebChromeClient client) {
        // The superclass is built with its implicit no-argument constructor, and the dispatcher
        // keeps both the configuration and the client being wrapped.
        delegate = new CallbackDispatcher(config, client);
    }

    /** Lets ExceededQuotaActionV3 reach the superclass implementation. */
    public static void callSuperOnExceededDatabaseQuota(InternalFlutterWebChromeClientV3 client, String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // A super call can only be written inside this class, and superOnExceededDatabaseQuota is
        // private, so a separate class needs this static entry point, which takes the target
        // instance as an explicit argument.
        client.superOnExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A method reference on super binds to the superclass getter rather than to this override,
        // so the dispatcher calling it cannot loop back here; the result may be null.
        return delegate.dispatchGetDefaultVideoPoster(super::getDefaultVideoPoster);
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.dispatchGetVideoLoadingProgressView(super::getVideoLoadingProgressView);
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // The superclass sees this history callback only if the dispatcher runs the no-argument
        // lambda, so whether and how it is answered depends on the dispatcher.
        delegate.dispatchGetVisitedHistory(callback,() -> super.getVisitedHistory(callback));
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.dispatchCloseWindow(window, () -> super.onCloseWindow(window));
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This three-argument form and the ConsoleMessage overload further down both go to
        // dispatchConsoleMessage, told apart only by their parameter lists.
        delegate.dispatchConsoleMessage(message, lineNumber, sourceID, () -> super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The boolean handed back to the WebView is whatever the dispatcher returns; the
        // superclass answer only counts if the dispatcher invokes the lambda and returns what it
        // yields.
        return delegate.dispatchCreateWindow(view, isDialog, isUserGesture, resultMsg, () -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Unlike the other callbacks, no lambda is built here: the action captures this instance
        // and all six arguments, and the static bridge above is what lets it reach the superclass
        // method.
        ExceededQuotaActionV3 action = new ExceededQuotaActionV3(this, url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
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
        // The same ValueCallback instance goes both to the dispatcher and into the lambda, so it
        // reaches whichever side ends up answering the chooser.
        return delegate.dispatchShowFileChooser(webView, filePathCallback, fileChooserParams, () -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return delegate.dispatchConsoleMessage(consoleMessage, () -> super.onConsoleMessage(consoleMessage));
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The orientation-taking overload goes to its own dispatchShowCustomView overload,
        // selected by the extra int parameter.
        delegate.dispatchShowCustomView(view, requestedOrientation, callback, () -> super.onShowCustomView(view, requestedOrientation, callback));
    }

    /**
     * Needed because a super call cannot be made from the static bridge or from another class; as
     * a private method, it can be reached from outside only through
     * callSuperOnExceededDatabaseQuota.
     */
    private void superOnExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }
}
