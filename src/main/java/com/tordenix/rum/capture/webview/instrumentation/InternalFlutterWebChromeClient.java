/*
 * Routes the Flutter webview plugin's chrome callbacks through a WebChromeDelegate, as the
 * platform-level wrapper does, but built on WebChromeClientProxyApi.SecureWebChromeClient. Each
 * override passes its arguments and a lambda that runs the plugin superclass's method to the
 * delegate, created once from a RumContext and a WebChromeClient. Because the fallback reaches the
 * plugin superclass rather than the framework default, its behaviour stays in the chain only when
 * the delegate runs the lambda. Callbacks with a result return the delegate's value unchanged.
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

import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.instrument.InstrumentedComponent;

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

/**
 * Package-private, so only code in this package can create one; like the platform wrapper it is
 * marked as an InstrumentedComponent.
 */
class InternalFlutterWebChromeClient extends WebChromeClientProxyApi.SecureWebChromeClient
        implements InstrumentedComponent {
    /**
     * Private, unlike the public field on the platform wrapper, so nothing outside this object can
     * reach the delegate.
     */
    private final WebChromeDelegate delegate;

    /**
     * The parameter shadows the field, so this.delegate is what stores the new WebChromeDelegate;
     * the parameter itself is only the wrapped client handed to it.
     */
    public InternalFlutterWebChromeClient(RumContext sdkContext, WebChromeClient delegate) {
        this.delegate = new WebChromeDelegate(sdkContext, delegate);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // An unqualified super inside a lambda still means this class's superclass, so the
        // fallback reaches SecureWebChromeClient's method and never re-enters this override.
        delegate.onProgressChanged(view, newProgress, () -> super.onProgressChanged(view, newProgress));
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(view, () -> super.onRequestFocus(view));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // With true, the handler must later confirm or cancel the JsResult; the boolean WebView
        // sees is whatever the delegate returns.
        return delegate.onJsConfirm(view, url, message, result, () -> super.onJsConfirm(view, url, message, result));
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView(() -> super.onHideCustomView());
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.onJsTimeout(() -> super.onJsTimeout());
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onConsoleMessage(message, lineNumber, sourceID, () -> super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback, () -> super.onShowCustomView(view, callback));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(view, title, () -> super.onReceivedTitle(view, title));
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnload(view, url, message, result, () -> super.onJsBeforeUnload(view, url, message, result));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt(() -> super.onGeolocationPermissionsHidePrompt());
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The boolean overload is routed on its own path apart from the three-argument form above,
        // so the delegate sees each call WebView makes.
        return delegate.onConsoleMessage(consoleMessage, () -> super.onConsoleMessage(consoleMessage));
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        delegate.onShowCustomView(view, requestedOrientation, callback, () -> super.onShowCustomView(view, requestedOrientation, callback));
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A null poster is a legal result and may come straight from the superclass through the
        // lambda.
        return delegate.getDefaultVideoPoster(() -> super.getDefaultVideoPoster());
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onReceivedIcon(view, icon, () -> super.onReceivedIcon(view, icon));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request, () -> super.onPermissionRequestCanceled(request));
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed, () -> super.onReceivedTouchIconUrl(view, url, precomposed));
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView(() -> super.getVideoLoadingProgressView());
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        delegate.getVisitedHistory(callback, () -> super.getVisitedHistory(callback));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Whatever the superclass does with resultMsg runs only if the delegate calls the lambda,
        // while WebView acts on the boolean the delegate returns, so the two must agree.
        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg, () -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(window, () -> super.onCloseWindow(window));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Same contract as onJsConfirm: a true result leaves the JsResult to be confirmed or
        // cancelled by the handler.
        return delegate.onJsAlert(view, url, message, result, () -> super.onJsAlert(view, url, message, result));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.onJsPrompt(view, url, message, defaultValue, result, () -> super.onJsPrompt(view, url, message, defaultValue, result));
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The lambda captures all six values and the updater unchanged, so the superclass gets
        // exactly what WebView passed.
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater,() -> super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(origin, callback, () -> super.onGeolocationPermissionsShowPrompt(origin, callback));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The PermissionRequest stays pending until granted or denied; that decision rests with
        // the delegate or, through the lambda, with the superclass.
        delegate.onPermissionRequest(request, () -> super.onPermissionRequest(request));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // True commits to calling filePathCallback once, with null to cancel, so the delegate's
        // result must match whichever handler took the callback.
        return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams, () -> super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }
}
