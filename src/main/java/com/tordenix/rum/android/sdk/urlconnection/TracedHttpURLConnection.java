/*
 * Every call goes to the delegate, and three guarded steps fill the two records around those
 * calls. connectOnce runs once, receiveResponse runs once after it, and finish runs once to hand
 * both records to ResourceManager under resourceId. Whichever app call comes first triggers the
 * steps it needs, so any order of calls gives at most one report. The steps are synchronized, so a
 * body read on one thread and disconnect on another cannot both report.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that does everything through the app's connection and records its request
 * for ResourceManager: the connect time around the first connect, the first byte when the response
 * is in, the download until its body is read to the end or closed (or the connection is
 * disconnected), and the error of a failed request.
 */
public class TracedHttpURLConnection extends HttpURLConnection {
    /**
     * All I/O and settings go to this connection; the timings are taken around its calls.
     */
    public final HttpURLConnection delegate;
    public final String resourceId;
    /**
     * connectOnce and finish treat a negative fetchStartTime as not yet connected.
     */
    public final NetStatusBean bean = new NetStatusBean();
    public final ResourceParams params = new ResourceParams();
    /**
     * Set once the status code has been read; finish then also stamps responseEndTime.
     */
    public boolean responseReceived;
    /**
     * Makes finish run once, so ResourceManager gets one report per connection.
     */
    public boolean finished;

    public TracedHttpURLConnection(HttpURLConnection delegate, String resourceId, String providerType) {
        super(delegate.getURL());
        this.delegate = delegate;
        this.resourceId = resourceId;
        bean.setRequestType(providerType);
        // Host and port come from the URL as given; a URL with no explicit port gives -1.
        bean.requestHost = delegate.getURL().getHost();
        bean.requestPort = delegate.getURL().getPort();
        params.url = delegate.getURL().toString();
    }

    /**
     * The first connect takes the request as it is sent and times the connection.
     */
    public final synchronized void connectOnce() throws IOException {
        if (bean.fetchStartTime >= 0) {
            return;
        }
        bean.fetchStartTime = SyncClock.now();
        // Read before delegate.connect, since URLConnection refuses getRequestProperties once
        // connected; properties set later are not in the record.
        params.requestHeaderMap = delegate.getRequestProperties();
        // The connect span starts at the same instant as the fetch.
        bean.tcpStartTime = bean.fetchStartTime;
        try {
            delegate.connect();
        } catch (IOException e) {
            // The failure is recorded and reported, then the same exception reaches the app.
            fail(e);
            throw e;
        }
        bean.tcpEndTime = SyncClock.now();
    }

    /**
     * Fetches the response once, so every later call reads what is already in.
     */
    public final synchronized void receiveResponse() throws IOException {
        if (responseReceived) {
            return;
        }
        // Connecting first means that a bare getResponseCode still gets connect timings and
        // request headers.
        connectOnce();
        // Kept if already set, so a retry after a failed status read never moves the request
        // start.
        if (bean.requestStartTime < 0) {
            bean.requestStartTime = SyncClock.now();
        }
        int code;
        try {
            code = delegate.getResponseCode();
        } catch (IOException e) {
            fail(e);
            throw e;
        }
        bean.responseStartTime = SyncClock.now();
        responseReceived = true;
        params.resourceStatus = code;
        params.responseHeaderMap = delegate.getHeaderFields();
        params.responseContentType = delegate.getContentType();
        params.responseConnection = delegate.getHeaderField("Connection");
        // An unknown length, which the delegate gives as -1, is stored as 0.
        params.responseContentLength = Math.max(0, delegate.getContentLengthLong());
    }

    /**
     * For the header getters, which never throw.
     */
    public final void peekResponse() {
        // The failure was already stored and reported by fail inside receiveResponse; the getter
        // then returns whatever the delegate gives.
        try {
            receiveResponse();
        } catch (IOException ignored) {
        }
    }

    public final synchronized void fail(IOException e) {
        // Only the first error is kept; a later failure still calls finish, which does nothing
        // once finished.
        if (params.requestErrorMsg == null) {
            params.requestErrorMsg = ErrorUtils.getMessage(e);
            params.requestErrorStack = ErrorUtils.getStackTrace(e);
        }
        finish();
    }

    public final synchronized void finish() {
        // A connection that never connected reports nothing, even on disconnect, and a second call
        // does nothing.
        if (finished || bean.fetchStartTime < 0) {
            return;
        }
        finished = true;
        long now = SyncClock.now();
        // With no response, as after a connect failure, only callEndTime is stamped.
        if (responseReceived) {
            bean.responseEndTime = now;
        }
        bean.callEndTime = now;
        // Read at the end: getOutputStream turns a GET into a POST.
        params.resourceMethod = delegate.getRequestMethod();
        // finishResource is called last, after both records are in.
        ResourceManager manager = ResourceManager.getInstance();
        manager.addResourceParams(resourceId, params);
        manager.updateNetStatus(resourceId, bean);
        manager.finishResource(resourceId);
    }

    public final InputStream body(InputStream in) {
        // A null stream, such as getErrorStream with no error body, is returned as is, so it never
        // triggers finish.
        if (in == null) {
            return null;
        }
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                try {
                    int b = super.read();
                    // End of stream finishes the request; reading past the end again does nothing
                    // more, since finish runs once.
                    if (b < 0) {
                        finish();
                    }
                    return b;
                } catch (IOException e) {
                    fail(e);
                    throw e;
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    int n = super.read(buffer, offset, length);
                    // Only -1 means end of stream; a read of 0 bytes does not finish.
                    if (n < 0) {
                        finish();
                    }
                    return n;
                } catch (IOException e) {
                    fail(e);
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    // finish runs even when close throws, so closing before the end still reports,
                    // with responseEndTime at close time.
                    super.close();
                } finally {
                    finish();
                }
            }
        };
    }

    @Override
    public void connect() throws IOException {
        // A second connect returns at once, with no new timing.
        connectOnce();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Connects first, so the request headers are captured before any body is written.
        connectOnce();
        try {
            return delegate.getOutputStream();
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The response is fetched before the body, so status and headers are in the record even if
        // the app never reads them.
        receiveResponse();
        try {
            return body(delegate.getInputStream());
        } catch (IOException e) {
            // An error status: the response is recorded, the app gets its exception as before.
            finish();
            throw e;
        }
    }

    @Override
    public InputStream getErrorStream() {
        // Does not fetch the response; the wrapped stream finishes the request only when read to
        // the end or closed.
        return body(delegate.getErrorStream());
    }

    @Override
    public int getResponseCode() throws IOException {
        receiveResponse();
        // Asks the delegate again after receiveResponse has stored the code, so the app sees the
        // delegate's own answer.
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        receiveResponse();
        return delegate.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Header getters cannot throw IOException, so they fetch through peekResponse; inherited
        // getters such as getContentType are built by URLConnection from getHeaderField and so
        // reach here too.
        peekResponse();
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        peekResponse();
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        peekResponse();
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        peekResponse();
        return delegate.getHeaderFields();
    }

    @Override
    public void disconnect() {
        // finish runs first, so the report is made while the delegate is still open; before any
        // connect, nothing is reported.
        finish();
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The method reaches the delegate, and finish reads it back from there, so the method in
        // place at finish is the one recorded.
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Goes straight to the delegate; only properties set before the first connect appear in
        // requestHeaderMap.
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public URL getURL() {
        // Reports the delegate's URL, not the one this object was built with.
        return delegate.getURL();
    }

    @Override
    public String toString() {
        // The text is the delegate's, so logs show the app's connection.
        return delegate.toString();
    }
}
