/*
 * Routes every WebView chrome callback through a WebChromeDelegate instead of handling it here.
 * Each override gives the delegate its own arguments plus a lambda that runs WebChromeClient's
 * base implementation, and the delegate decides how to use the two. The delegate is built once
 * from a RumContext and the app's own client. The class keeps no other state, so all capture and
 * forwarding lives in the delegate, and each callback that returns a value returns exactly what
 * the delegate returns.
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

/**
 * Extends the framework WebChromeClient directly, so every fallback lambda reaches the platform
 * defaults rather than any app subclass; the app's client reaches the delegate only as a
 * constructor argument.
 */
public class InstrumentedWebChromeClient extends WebChromeClient
        implements InstrumentedComponent {
    /**
     * Set once in the constructor and shared by every callback on this client, so all of them feed
     * the same delegate.
     */
    public final WebChromeDelegate delegate;

    /**
     * clientDelegate is passed on as given with no null check here, so any handling of a missing
     * app client rests with WebChromeDelegate.
     */
    public InstrumentedWebChromeClient(RumContext context, WebChromeClient clientDelegate) {
        delegate = new WebChromeDelegate(context, clientDelegate);
    }


    @Override
    public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
        // The qualified super call inside the lambda binds to WebChromeClient's method; calling
        // this.onConsoleMessage instead would re-enter this override and loop through the delegate
        // without end.
        delegate.onConsoleMessage(message, lineNumber, sourceID, () -> InstrumentedWebChromeClient.super.onConsoleMessage(message, lineNumber, sourceID));
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback, () -> InstrumentedWebChromeClient.super.onShowCustomView(view, callback));
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // A true result tells WebView the message was handled; the value here comes only from the
        // delegate, which may or may not consult the base method through the lambda.
        return delegate.onConsoleMessage(consoleMessage, () -> InstrumentedWebChromeClient.super.onConsoleMessage(consoleMessage));
    }

    @Override
    public void onShowCustomView(final View view,
                                 final int requestedOrientation, final CustomViewCallback callback) {
        delegate.onShowCustomView(view, requestedOrientation, callback, () -> InstrumentedWebChromeClient.super.onShowCustomView(view, requestedOrientation, callback));
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // Null is a legal result, as the annotation marks, so a null from the fallback may be
        // passed straight back to WebView.
        return delegate.getDefaultVideoPoster(() -> InstrumentedWebChromeClient.super.getDefaultVideoPoster());
    }

    @Nullable
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView(() -> InstrumentedWebChromeClient.super.getVideoLoadingProgressView());
    }

    @Override
    public void getVisitedHistory(final ValueCallback<String[]> callback) {
        delegate.getVisitedHistory(callback, () -> InstrumentedWebChromeClient.super.getVisitedHistory(callback));
    }

    @Override
    public void onCloseWindow(final WebView window) {
        delegate.onCloseWindow(window, () -> InstrumentedWebChromeClient.super.onCloseWindow(window));
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog,
                                  final boolean isUserGesture, final Message resultMsg) {
        // True promises that a new WebView will be created and sent back through resultMsg, while
        // false cancels the new window, so the delegate's result must agree with what happens to
        // resultMsg.
        return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg, () -> InstrumentedWebChromeClient.super.onCreateWindow(view, isDialog, isUserGesture, resultMsg));
    }

    @Override
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                                        final long quota, final long estimatedDatabaseSize,
                                        final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {

        // All six values, the updater included, are captured unchanged by the lambda, so the
        // delegate can fall back to the default without rebuilding them.
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater,() -> InstrumentedWebChromeClient.super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater));
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt(() -> InstrumentedWebChromeClient.super.onGeolocationPermissionsHidePrompt());
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(origin, callback, () -> InstrumentedWebChromeClient.super.onGeolocationPermissionsShowPrompt(origin, callback));
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView(() -> InstrumentedWebChromeClient.super.onHideCustomView());
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message,
                             final JsResult result) {
        // When true is returned, whoever handled the alert must later confirm or cancel the
        // JsResult or the page stays blocked; false lets WebView show its own dialog.
        return delegate.onJsAlert(view, url, message, result, () -> InstrumentedWebChromeClient.super.onJsAlert(view, url, message, result));
    }

    @Override
    public boolean onJsBeforeUnload(final WebView view, final String url, final String message,
                                    final JsResult result) {
        return delegate.onJsBeforeUnload(view, url, message, result, () -> InstrumentedWebChromeClient.super.onJsBeforeUnload(view, url, message, result));
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url, final String message,
                               final JsResult result) {
        return delegate.onJsConfirm(view, url, message, result, () -> InstrumentedWebChromeClient.super.onJsConfirm(view, url, message, result));
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url, final String message,
                              final String defaultValue, final JsPromptResult result) {
        // As with alerts, a true result leaves the JsPromptResult to be confirmed with a value or
        // cancelled by the handler; defaultValue only seeds that answer.
        return delegate.onJsPrompt(view, url, message, defaultValue, result, () -> InstrumentedWebChromeClient.super.onJsPrompt(view, url, message, defaultValue, result));
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.onJsTimeout(() -> InstrumentedWebChromeClient.super.onJsTimeout());
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // The request stays pending until it is granted or denied, and the base default denies it,
        // so skipping the lambda makes the delegate responsible for answering.
        delegate.onPermissionRequest(request, () -> InstrumentedWebChromeClient.super.onPermissionRequest(request));
    }

    @Override
    public void onPermissionRequestCanceled(final PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request, () -> InstrumentedWebChromeClient.super.onPermissionRequestCanceled(request));
    }

    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        // newProgress is passed through as WebView reports it, normally 0 to 100 per load, with no
        // clamping here.
        delegate.onProgressChanged(view, newProgress, () -> InstrumentedWebChromeClient.super.onProgressChanged(view, newProgress));
    }

    @Override
    public void onReceivedIcon(final WebView view, final Bitmap icon) {
        delegate.onReceivedIcon(view, icon, () -> InstrumentedWebChromeClient.super.onReceivedIcon(view, icon));
    }

    @Override
    public void onReceivedTitle(final WebView view, final String title) {
        delegate.onReceivedTitle(view, title, () -> InstrumentedWebChromeClient.super.onReceivedTitle(view, title));
    }

    @Override
    public void onReceivedTouchIconUrl(final WebView view, final String url,
                                       final boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed, () -> InstrumentedWebChromeClient.super.onReceivedTouchIconUrl(view, url, precomposed));
    }

    @Override
    public void onRequestFocus(final WebView view) {
        delegate.onRequestFocus(view, () -> InstrumentedWebChromeClient.super.onRequestFocus(view));
    }

    @Override
    public boolean onShowFileChooser(final WebView webView,
                                     final ValueCallback<Uri[]> filePathCallback,
                                     final FileChooserParams fileChooserParams) {
        // True commits to calling filePathCallback once, with null to cancel, and false means the
        // callback is never used for this request, so the delegate's result must match what it
        // does with the callback.
        return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams, () -> InstrumentedWebChromeClient.super.onShowFileChooser(webView, filePathCallback, fileChooserParams));
    }
}
