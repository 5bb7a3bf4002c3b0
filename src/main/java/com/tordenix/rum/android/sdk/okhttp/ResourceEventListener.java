/*
 * Collects per-call network timings for OkHttp and ties them to a resource record.
 * ResourceEventListenerFactory gives each new Call a random resource id, kept in a static map
 * keyed by the Call. OkhttpResourceInterceptor reads that id to start the record and later removes
 * the entry. The ResourceEventListener created for the same call handles each event by calling
 * super, then forwarding to the wrapped delegate through dispatchEvent, then stamping a time. Time
 * spent in the delegate therefore falls before each stamp, and exceptions it throws are logged and
 * swallowed so they never abort the call.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.resource.ResourceRecorder;
import com.tordenix.rum.android.sdk.resource.ResourceUrlHandler;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A per-call EventListener that stamps SyncClock.monotonicNanos() at each stage and forwards every event to
 * delegate. On callEnd or callFailed it hands the timings to ResourceRecorder and finishes the
 * resource.
 */
public class ResourceEventListener extends EventListener {
    /**
     * Also used by the factory's log lines.
     */
    public static String TAG = "ResourceEventListener";
    /**
     * The id the factory issued for this call. reportStatus uses it to attach timings to, and
     * finish, the same record the interceptor started.
     */
    public final String resourceId;
    public final EventListener delegate;
    /**
     * Every timestamp field holds SyncClock.monotonicNanos() values and stays -1 when its event
     * never fires, such as the ssl times on a plain HTTP call; reportStatus sends them as they
     * are.
     */
    public long callEndTime = -1L;
    public long fetchStartTime = -1L;
    public long responseStartTime = -1L;
    public long responseEndTime = -1L;
    public long dnsEndTime = -1L;
    public long dnsStartTime = -1L;
    public long sslEndTime = -1L;
    public long sslStartTime = -1L;
    public long tcpStartTime = -1L;
    public long tcpEndTime = -1L;
    public long connectionAcquiredTime = -1L;
    public long requestStartTime = -1L;
    /**
     * When false, requestPort stays null.
     */
    public final boolean recordPort;
    /**
     * Boxed so that null can mark a port that was never recorded.
     */
    public Integer requestPort;
    /**
     * Counts the callStart events after the first one on this listener.
     */
    public int redirectCount = 0;
    /**
     * callStart treats any value <= 0 as unset, so the -1 default lets the first callStart take
     * the stamp.
     */
    public long firstCallStartTime = -1L;
    public long requestHeadersEndTime = -1L;
    public long requestBodyStartTime = -1L;
    public long requestBodyEndTime = -1L;
    public long responseHeadersEndTime = -1L;
    public long responseBodyStartTime = -1L;
    public long connectionReleasedTime = -1L;

    /**
     * Host of the request URL as of the latest callStart; null if callStart never ran.
     */
    public String requestHost = null;

    public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
        Logger.debug(TAG, "Factory create:" + resourceId);
        // recordPort is unboxed here, so a null Boolean throws NullPointerException.
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    @Override
    public void callStart(@NonNull Call call) {
        super.callStart(call);
        this.dispatchEvent(() -> onCallStart(call), "callStart");
        this.requestHost = call.request().url().host();

        // On the first callStart, firstCallStartTime and then fetchStartTime are stamped. Each
        // later callStart keeps firstCallStartTime, bumps redirectCount and moves fetchStartTime
        // forward, so after two starts redirectCount is 1.
        if (firstCallStartTime<=0){
            firstCallStartTime = SyncClock.monotonicNanos();
        }else {
            redirectCount++;
        }

        this.fetchStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void callEnd(@NonNull Call call) {
        super.callEnd(call);
        this.dispatchEvent(() -> onCallEnd(call), "callEnd");
        // Stamped before reportStatus so the bean carries the end time; callFailed does the same,
        // so a failed call is reported and finished the same way.
        this.callEndTime = SyncClock.monotonicNanos();
        reportStatus();
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException e) {
        super.callFailed(call, e);
        this.dispatchEvent(() -> onCallFailed(call, e), "callFailed");
        this.callEndTime = SyncClock.monotonicNanos();
        reportStatus();
    }

    @Override
    public void canceled(@NonNull Call call) {
        super.canceled(call);
        // A cancel is only forwarded: no time is stamped and nothing is reported here.
        this.dispatchEvent(() -> onCanceled(call), "canceled");
    }

    @Override
    public void dnsStart(@NonNull Call call, @NonNull String domainName) {
        super.dnsStart(call, domainName);
        this.dispatchEvent(() -> onDnsStart(call, domainName), "dnsStart");
        this.dnsStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName, @NonNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        this.dispatchEvent(() -> onDnsEnd(call, domainName, inetAddressList), "dnsEnd");
        this.dnsEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void secureConnectStart(@NonNull Call call) {
        super.secureConnectStart(call);
        this.dispatchEvent(() -> onSecureConnectStart(call), "secureConnectStart");
        this.sslStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void secureConnectEnd(@NonNull Call call, @NonNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        this.dispatchEvent(() -> onSecureConnectEnd(call, handshake), "secureConnectEnd");
        this.sslEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectStart(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.dispatchEvent(() -> onConnectStart(call, inetSocketAddress, proxy), "connectStart");
        this.tcpStartTime = SyncClock.monotonicNanos();
        // The port comes from the request URL, not from inetSocketAddress, so through a proxy it
        // is still the target's port. HttpUrl supplies 443 or 80 when the URL gives none.
        if (recordPort) {
            requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.dispatchEvent(() -> onConnectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        this.tcpEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectFailed(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol, @NonNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        this.dispatchEvent(() -> onConnectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    @Override
    public void connectionAcquired(@NonNull Call call, @NonNull Connection connection) {
        super.connectionAcquired(call, connection);
        this.dispatchEvent(() -> onConnectionAcquired(call, connection), "connectionAcquired");
        this.connectionAcquiredTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectionReleased(@NonNull Call call, @NonNull Connection connection) {
        super.connectionReleased(call, connection);
        this.dispatchEvent(() -> onConnectionReleased(call, connection), "connectionReleased");
        this.connectionReleasedTime = SyncClock.monotonicNanos();
    }

    @Override
    public void proxySelectStart(@NonNull Call call, @NonNull HttpUrl url) {
        super.proxySelectStart(call, url);
        this.dispatchEvent(() -> onProxySelectStart(call, url), "proxySelectStart");
    }

    @Override
    public void proxySelectEnd(@NonNull Call call, @NonNull HttpUrl url, @NonNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        this.dispatchEvent(() -> onProxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void requestHeadersStart(@NonNull Call call) {
        super.requestHeadersStart(call);
        this.dispatchEvent(() -> onRequestHeadersStart(call), "requestHeadersStart");
        // requestStartTime marks the start of writing the request headers, not callStart.
        requestStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestHeadersEnd(@NonNull Call call, @NonNull Request request) {
        super.requestHeadersEnd(call, request);
        this.dispatchEvent(() -> onRequestHeadersEnd(call, request), "requestHeadersEnd");
        requestHeadersEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestBodyStart(@NonNull Call call) {
        super.requestBodyStart(call);
        this.dispatchEvent(() -> onRequestBodyStart(call), "requestBodyStart");
        requestBodyStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestBodyEnd(@NonNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        this.dispatchEvent(() -> onRequestBodyEnd(call, byteCount), "requestBodyEnd");
        requestBodyEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestFailed(@NonNull Call call, @NonNull IOException ioe) {
        super.requestFailed(call, ioe);
        this.dispatchEvent(() -> onRequestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void responseHeadersStart(@NonNull Call call) {
        super.responseHeadersStart(call);
        this.dispatchEvent(() -> onResponseHeadersStart(call), "responseHeadersStart");
        // responseStartTime marks when the response headers begin; responseHeadersEndTime follows
        // at responseHeadersEnd.
        responseStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseHeadersEnd(@NonNull Call call, @NonNull Response response) {
        super.responseHeadersEnd(call, response);
        this.dispatchEvent(() -> onResponseHeadersEnd(call, response), "responseHeadersEnd");
        responseHeadersEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseBodyStart(@NonNull Call call) {
        super.responseBodyStart(call);
        this.dispatchEvent(() -> onResponseBodyStart(call), "responseBodyStart");
        responseBodyStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseBodyEnd(@NonNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        this.dispatchEvent(() -> onResponseBodyEnd(call, byteCount), "responseBodyEnd");
        // responseEndTime is taken when the response body has been read, after
        // responseHeadersEndTime.
        responseEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseFailed(@NonNull Call call, @NonNull IOException ioe) {
        super.responseFailed(call, ioe);
        this.dispatchEvent(() -> onResponseFailed(call, ioe), "responseFailed");
    }

    /**
     * Each on* helper forwards one event unchanged. They run only inside dispatchEvent, which has
     * already returned early when delegate is null.
     */
    private void onCallStart(Call call) {
        this.delegate.callStart(call);
    }

    private void onCallFailed(Call call, IOException ioe) {
        this.delegate.callFailed(call, ioe);
    }

    private void onCallEnd(Call call) {
        this.delegate.callEnd(call);
    }

    private void onCanceled(Call call) {
        this.delegate.canceled(call);
    }

    private void onDnsStart(Call call, String domainName) {
        this.delegate.dnsStart(call, domainName);
    }

    private void onDnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        this.delegate.dnsEnd(call, domainName, inetAddressList);
    }

    private void onSecureConnectStart(Call call) {
        this.delegate.secureConnectStart(call);
    }

    private void onSecureConnectEnd(Call call, Handshake handshake) {
        this.delegate.secureConnectEnd(call, handshake);
    }

    private void onConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        this.delegate.connectStart(call, inetSocketAddress, proxy);
    }

    private void onConnectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        this.delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    private void onConnectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        this.delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    private void onConnectionAcquired(Call call, Connection connection) {
        this.delegate.connectionAcquired(call, connection);
    }

    private void onConnectionReleased(Call call, Connection connection) {
        this.delegate.connectionReleased(call, connection);
    }

    private void onProxySelectStart(Call call, HttpUrl url) {
        this.delegate.proxySelectStart(call, url);
    }

    private void onProxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
        this.delegate.proxySelectEnd(call, url, proxies);
    }

    private void onRequestHeadersStart(Call call) {
        this.delegate.requestHeadersStart(call);
    }

    private void onRequestHeadersEnd(Call call, Request request) {
        this.delegate.requestHeadersEnd(call, request);
    }

    private void onRequestBodyStart(Call call) {
        this.delegate.requestBodyStart(call);
    }

    private void onRequestBodyEnd(Call call, long byteCount) {
        this.delegate.requestBodyEnd(call, byteCount);
    }

    private void onRequestFailed(Call call, IOException ioe) {
        this.delegate.requestFailed(call, ioe);
    }

    private void onResponseHeadersStart(Call call) {
        this.delegate.responseHeadersStart(call);
    }

    private void onResponseHeadersEnd(Call call, Response response) {
        this.delegate.responseHeadersEnd(call, response);
    }

    private void onResponseBodyStart(Call call) {
        this.delegate.responseBodyStart(call);
    }

    private void onResponseBodyEnd(Call call, long byteCount) {
        this.delegate.responseBodyEnd(call, byteCount);
    }

    private void onResponseFailed(Call call, IOException ioe) {
        this.delegate.responseFailed(call, ioe);
    }

    // 辅助方法：安全地调用delegate的方法
    public final void dispatchEvent(Runnable event, String callName) {
        // With no delegate there is nothing to forward, so the event is dropped without error.
        if (delegate == null)
            return;
        try {
            event.run();
        } catch (Throwable throwable) {
            Logger.error(
                    TAG,
                    "User EventListener threw exception in %s: %s",
                    callName,
                    throwable.toString()); // 日志记录异常信息，但不中断调用链
        }
    }

    public final void reportStatus() {
        // Copies the fields as they stand when callEnd or callFailed runs; fields still at -1 or
        // null go into the bean unchanged.
        NetStatusBean netStatusBean = new NetStatusBean();

        netStatusBean.requestHost = requestHost;
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.connectionAcquiredTime = connectionAcquiredTime;
        netStatusBean.requestStartTime = requestStartTime;
        netStatusBean.requestPort = requestPort;
        netStatusBean.redirectCount = redirectCount;
        netStatusBean.firstCallStartTime = firstCallStartTime;
        netStatusBean.requestHeadersEndTime = requestHeadersEndTime;
        netStatusBean.requestBodyStartTime = requestBodyStartTime;
        netStatusBean.requestBodyEndTime = requestBodyEndTime;
        netStatusBean.responseHeadersEndTime = responseHeadersEndTime;
        netStatusBean.responseBodyStartTime = responseBodyStartTime;
        netStatusBean.callEndTime = callEndTime;
        netStatusBean.connectionReleasedTime = connectionReleasedTime;

        netStatusBean.setRequestType("OkHttp3");
        ResourceRecorder recorder = ResourceRecorder.Holder.INSTANCE;
        // Timings are attached before finishResource so the finished record already carries them.
        recorder.updateNetStatus(resourceId, netStatusBean);
        recorder.finishResource(resourceId);
    }

    public static class ResourceEventListenerFactory implements EventListener.Factory {
        public final boolean recordPort;
        /**
         * Static, so one map serves every factory and client. It is concurrent because calls are
         * created and intercepted on different threads. Entries leave either through the
         * interceptor after chain.proceed, or in create when the call is not captured.
         */
        public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();
        /**
         * May be null, in which case the factory skips no URL.
         */
        public final ResourceUrlHandler urlFilter;
        /**
         * Defaults to a NoOpEventListenerFactory, which is a EventListener subclass with no overrides. It is
         * the listener of every call when nextFactory is not set.
         */
        public EventListener delegate = new NoOpEventListenerFactory();
        /**
         * The client's previous factory; when null, every call gets this factory's delegate
         * instead.
         */
        public final EventListener.Factory nextFactory;

        public ResourceEventListenerFactory(boolean recordPort, ResourceUrlHandler urlFilter, EventListener.Factory nextFactory) {
            this.recordPort = recordPort;
            this.urlFilter = urlFilter;
            this.nextFactory = nextFactory;
        }

        /**
         * Null when create never ran for this call through a ResourceEventListenerFactory, or when
         * its entry has already been removed.
         */
        public static String getResourceId(Call call) {
            return resourceIds.get(call);
        }

        public static void removeResourceId(Call call) {
            resourceIds.remove(call);
        }

        @Override
        public @NonNull EventListener create(@NonNull Call call) {
            String url = call.request().url().toString();
            // The id is stored before the enabled and URL checks and taken back out when either
            // skips the call, so the interceptor finds no id for such calls.
            String resourceId = UUID.randomUUID().toString();
            resourceIds.put(call, resourceId);

            Logger.info(ResourceEventListener.TAG, "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);

            EventListener listener = delegate;
            if (nextFactory != null) {
                // The next factory's listener is created before the enabled and URL checks, so it
                // receives events even when this call is not captured. It stays local: calls are
                // created on many threads.
                listener = nextFactory.create(call);
            }

            CaptureOkHttp3Service service = CaptureOkHttp3Service.getInstance();
            if (service == null || !service.isEnabled()) {
                resourceIds.remove(call); // 清理资源ID
                // The plain delegate or next-factory listener is returned, so no timings are
                // recorded for this call.
                return listener;
            }

            if (urlFilter != null && urlFilter.shouldIgnore(url)) {
                resourceIds.remove(call); // 清理资源ID
                return listener;
            }

            Logger.info(ResourceEventListener.TAG, "Creating new ResourceEventListener for " + url);
            // Wraps the chosen listener so it still receives every event through dispatchEvent.
            return new ResourceEventListener(resourceId, recordPort, listener);
        }

        public static class NoOpEventListenerFactory extends EventListener {
        }
    }

    public static String getTag() {
        return TAG;
    }
}
