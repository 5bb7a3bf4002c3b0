/*
 * Keeps an https request's HttpsURLConnection type while it is traced. It holds no state of its
 * own: each method forwards to one of the two constructor arguments and returns that answer
 * unchanged. Which calls are timed, and when the single report is made, is decided entirely in
 * TracedHttpURLConnection.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The https form of TracedHttpURLConnection: the HTTP calls go through the traced connection, the
 * TLS ones straight to the app's connection.
 */
public class TracedHttpsURLConnection extends HttpsURLConnection {
    /**
     * Receives only the TLS calls, which never pass through traced and so record nothing.
     */
    public final HttpsURLConnection https;
    /**
     * Receives every HTTP call, so timing, error capture and the single report all come from its
     * logic.
     */
    public final TracedHttpURLConnection traced;

    public TracedHttpsURLConnection(HttpsURLConnection https, TracedHttpURLConnection traced) {
        // The URL given to super is the https connection's; getURL below answers from traced
        // instead.
        super(https.getURL());
        this.https = https;
        this.traced = traced;
    }

    @Override
    public String getCipherSuite() {
        // Read straight from the https connection; nothing here connects it first, so its own
        // rules for calls made before a handshake apply.
        return https.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // Local certificates also come from the https connection, with no recording.
        return https.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return https.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return https.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return https.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // Verifier and socket factory are stored on the https connection only; traced's delegate
        // sees them only if it is that same connection.
        https.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return https.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        https.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return https.getSSLSocketFactory();
    }

    @Override
    public void connect() throws IOException {
        // Goes through traced's connectOnce, so connect timing and request headers are recorded
        // once.
        traced.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // traced connects first, so writing a body still records the connect.
        return traced.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // traced fetches the response before returning its wrapped body; reading that body to the
        // end or closing it reports the request.
        return traced.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // A null error stream passes through; otherwise the wrapped stream reports on end of
        // stream or close.
        return traced.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Reads the status through traced, which fetches and records the response on the first
        // such call.
        return traced.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return traced.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Header getters reach traced, which fetches the response first and swallows a failure, so
        // these never throw.
        return traced.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return traced.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return traced.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return traced.getHeaderFields();
    }

    @Override
    public void disconnect() {
        // Only traced is disconnected, which reports and then disconnects its own delegate; the
        // https object is not called here.
        traced.disconnect();
    }

    @Override
    public boolean usingProxy() {
        // Proxy use and permission come from traced's delegate.
        return traced.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return traced.getPermission();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The method set here is read back by traced when it reports.
        traced.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return traced.getRequestMethod();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Streaming modes, redirects, timeouts, flags and cache settings all pass through traced
        // to its delegate without being recorded.
        traced.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        traced.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        traced.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        traced.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return traced.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        traced.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return traced.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        traced.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return traced.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        traced.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return traced.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        traced.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return traced.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        traced.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return traced.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        traced.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return traced.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        traced.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return traced.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        traced.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return traced.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Request properties set before the first connect are in traced's recorded headers; later
        // ones are not.
        traced.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        traced.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return traced.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return traced.getRequestProperties();
    }

    @Override
    public URL getURL() {
        // traced answers with its delegate's URL.
        return traced.getURL();
    }

    @Override
    public String toString() {
        // The text is that of traced's delegate.
        return traced.toString();
    }
}
