/*
 * Times each OkHttp call phase by phase and hands the result to the resource manager. For every
 * Call, Factory.create makes a random UUID and stores it in a static map keyed by the Call. It
 * then asks the delegate factory for a listener, if there is one. When capture is off or the URL
 * is ignored, create drops the map entry and returns that plain listener. Otherwise it returns a
 * ResourceEventListener that wraps it. The wrapper forwards each event, stores timestamps in its
 * fields, and on callEnd or callFailed copies them into a NetStatusBean that is reported under the
 * same id that getResourceId returns for the Call.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.network.UrlFilter;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the listener that OkHttp would otherwise use: every event is first passed to the delegate,
 * then this class records a SyncClock.now() timestamp for the phase. All timing fields start at -1,
 * and a field still holding -1 when metrics are reported means that phase was never observed for
 * this call.
 */
public class ResourceEventListener extends EventListener {
    /**
     * Log tag for this class, also read by Factory through getTag; it is public and non-final, so
     * reassigning it changes the tag in both places.
     */
    public static String TAG = "ResourceEventListener";
    /**
     * When built by Factory this is the delegate factory's listener or the fallback NoOpListener;
     * if it is null, dispatch skips every forward but timing still runs.
     */
    public final EventListener delegate; // 原始监听器


    /**
     * Host of the request seen at the latest callStart; stays null if callStart never reached this
     * listener.
     */
    public String requestHost = null;
    /**
     * Overwritten on every callStart, so it holds the latest start while firstCallStartTime keeps
     * the earliest.
     */
    public long fetchStartTime = -1;
    /**
     * Written at requestHeadersStart, not at callStart, so it marks the moment request headers
     * begin.
     */
    public long requestStartTime = -1;
    /**
     * Written at responseHeadersStart.
     */
    public long responseStartTime = -1;
    /**
     * Written at responseBodyEnd; stays -1 if that event has not fired by the time metrics are
     * reported.
     */
    public long responseEndTime = -1;

    /**
     * The DNS pair is written only when OkHttp resolves a name; a call served on a pooled
     * connection leaves both at -1.
     */
    public long dnsEndTime = -1;
    public long dnsStartTime = -1;
    /**
     * The TLS pair comes from secureConnectStart/End, which OkHttp fires inside the connect phase
     * for TLS connections only; plain HTTP leaves both at -1.
     */
    public long sslEndTime = -1;
    public long sslStartTime = -1;

    /**
     * A retried connect overwrites tcpStartTime, while a failed attempt leaves tcpEndTime
     * unchanged, because connectFailed records no time.
     */
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    public long connectionAcquiredTime = -1;
    public final boolean capturePort;
    /**
     * Boxed so it can stay null: null when capturePort is false or when connectStart never fires,
     * as with a reused connection.
     */
    public Integer requestPort;
    /**
     * Starts at 0 and grows by one for each callStart after the first.
     */
    public int redirectCount = 0;
    /**
     * -1 means unset; callStart tests it with <= 0 to detect the first start.
     */
    public long firstCallStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long callEndTime = -1;
    public long connectionReleasedTime = -1;
    /**
     * Key for updateNetStatus and finishResource; it is the same value Factory put in resourceIds
     * for this call.
     */
    public final String resourceId;


    /**
     * capturePort is unboxed into the primitive field, so a null argument throws
     * NullPointerException here.
     */
    public ResourceEventListener(String resourceId, Boolean capturePort, EventListener delegate) {
        Logger.debug(TAG, "Factory create:" + resourceId);
        this.capturePort = capturePort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    public static String getTag() {
        return TAG;
    }

    // 代理所有监听器的方法调用到原始监听器，并捕获性能数据
    @Override
    public void callEnd(@NonNull Call call) {
        // Order is super, then delegate, then timestamp, so the delegate sees the event first and
        // any time it spends is counted into callEndTime.
        super.callEnd(call);
        dispatch(() -> delegateCallEnd(call), "callEnd");
        callEndTime = SyncClock.now();
        // The bean is built at this point; events that arrive later for this call only change
        // fields and are not reported unless reportMetrics runs again.
        reportMetrics();
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        super.callFailed(call, ioe);
        // The IOException goes only to the delegate; the reported bean carries no failure flag
        // from here, just callEndTime and whichever phases were recorded.
        dispatch(() -> delegateCallFailed(call, ioe), "callFailed");
        callEndTime = SyncClock.now();
        reportMetrics();
    }

    @Override
    public void callStart(@NonNull Call call) {
        super.callStart(call);
        dispatch(() -> delegateCallStart(call), "callStart");
        requestHost = call.request().url().host();
        // First callStart: firstCallStartTime is -1, so it is set and redirectCount stays 0. A
        // second callStart on this listener keeps firstCallStartTime, raises redirectCount to 1
        // and moves fetchStartTime to the second time.
        if (firstCallStartTime <= 0) {
            firstCallStartTime = SyncClock.now();
        } else {
            redirectCount = redirectCount + 1;
        }
        fetchStartTime = SyncClock.now();
    }

    @Override
    public void canceled(@NonNull Call call) {
        super.canceled(call);
        // Forwarded only; nothing is timed or reported here, and reporting waits for callEnd or
        // callFailed.
        dispatch(() -> delegateCanceled(call), "canceled");
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        dispatch(() -> delegateConnectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        this.tcpEndTime = SyncClock.now();
    }

    @Override
    public void connectFailed(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol, @NonNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // No timestamp, so tcpEndTime keeps its earlier value or -1.
        dispatch(() -> delegateConnectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    @Override
    public void connectStart(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        dispatch(() -> delegateConnectStart(call, inetSocketAddress, proxy), "connectStart");
        this.tcpStartTime = SyncClock.now();
        if (capturePort) {
            // HttpUrl.port() returns the explicit port or the scheme default; for example, an
            // https URL with no port gives 443.
            requestPort = call.request().url().port();
        }
    }

    @Override
    public void connectionAcquired(@NonNull Call call, @NonNull Connection connection) {
        super.connectionAcquired(call, connection);
        dispatch(() -> delegateConnectionAcquired(call, connection), "connectionAcquired");
        // Fires for new and pooled connections alike, so this is set even when the DNS and TCP
        // fields stay -1.
        this.connectionAcquiredTime = SyncClock.now();
    }

    @Override
    public void connectionReleased(@NonNull Call call, @NonNull Connection connection) {
        super.connectionReleased(call, connection);
        dispatch(() -> delegateConnectionReleased(call, connection), "connectionReleased");
        // Reported only if this fires before callEnd or callFailed builds the bean.
        this.connectionReleasedTime = SyncClock.now();
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName, @NonNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        dispatch(() -> delegateDnsEnd(call, domainName, inetAddressList), "dnsEnd");
        this.dnsEndTime = SyncClock.now();
    }

    @Override
    public void dnsStart(@NonNull Call call, @NonNull String domainName) {
        super.dnsStart(call, domainName);
        dispatch(() -> delegateDnsStart(call, domainName), "dnsStart");
        this.dnsStartTime = SyncClock.now();
    }

    @Override
    public void proxySelectEnd(@NonNull Call call, @NonNull HttpUrl url, @NonNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        dispatch(() -> delegateProxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void proxySelectStart(@NonNull Call call, @NonNull HttpUrl url) {
        super.proxySelectStart(call, url);
        // Proxy selection, requestFailed and responseFailed are forwarded without any timestamp.
        dispatch(() -> delegateProxySelectStart(call, url), "proxySelectStart");
    }

    @Override
    public void requestBodyEnd(@NonNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        dispatch(() -> delegateRequestBodyEnd(call, byteCount), "requestBodyEnd");
        this.requestBodyEndTime = SyncClock.now();
    }

    @Override
    public void requestBodyStart(@NonNull Call call) {
        super.requestBodyStart(call);
        dispatch(() -> delegateRequestBodyStart(call), "requestBodyStart");
        this.requestBodyStartTime = SyncClock.now();
    }

    @Override
    public void requestFailed(@NonNull Call call, @NonNull IOException ioe) {
        super.requestFailed(call, ioe);
        dispatch(() -> delegateRequestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void requestHeadersEnd(@NonNull Call call, @NonNull Request request) {
        super.requestHeadersEnd(call, request);
        dispatch(() -> delegateRequestHeadersEnd(call, request), "requestHeadersEnd");
        this.requestHeadersEndTime = SyncClock.now();
    }

    @Override
    public void requestHeadersStart(@NonNull Call call) {
        super.requestHeadersStart(call);
        dispatch(() -> delegateRequestHeadersStart(call), "requestHeadersStart");
        this.requestStartTime = SyncClock.now();
    }

    @Override
    public void responseBodyEnd(@NonNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        dispatch(() -> delegateResponseBodyEnd(call, byteCount), "responseBodyEnd");
        this.responseEndTime = SyncClock.now();
    }

    @Override
    public void responseBodyStart(@NonNull Call call) {
        super.responseBodyStart(call);
        dispatch(() -> delegateResponseBodyStart(call), "responseBodyStart");
        this.responseBodyStartTime = SyncClock.now();
    }

    @Override
    public void responseFailed(@NonNull Call call, @NonNull IOException ioe) {
        super.responseFailed(call, ioe);
        dispatch(() -> delegateResponseFailed(call, ioe), "responseFailed");
    }

    @Override
    public void responseHeadersEnd(@NonNull Call call, @NonNull Response response) {
        super.responseHeadersEnd(call, response);
        dispatch(() -> delegateResponseHeadersEnd(call, response), "responseHeadersEnd");
        this.responseHeadersEndTime = SyncClock.now();
    }

    @Override
    public void responseHeadersStart(@NonNull Call call) {
        super.responseHeadersStart(call);
        dispatch(() -> delegateResponseHeadersStart(call), "responseHeadersStart");
        this.responseStartTime = SyncClock.now();
    }

    @Override
    public void secureConnectEnd(@NonNull Call call, @NonNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        dispatch(() -> delegateSecureConnectEnd(call, handshake), "secureConnectEnd");
        this.sslEndTime = SyncClock.now();

    }

    @Override
    public void secureConnectStart(@NonNull Call call) {
        super.secureConnectStart(call);
        dispatch(() -> delegateSecureConnectStart(call), "secureConnectStart");
        this.sslStartTime = SyncClock.now();
    }
    // 以下为代理方法，将事件传递给原始监听器

    private void delegateCallStart(Call call) {
        // Each delegate helper calls the matching method on delegate; dispatch runs them only
        // after its null check and catches whatever they throw.
        delegate.callStart(call);
    }

    private void delegateRequestHeadersStart(Call call) {
        delegate.requestHeadersStart(call);
    }

    private void delegateCallFailed(Call call, IOException ioe) {
        delegate.callFailed(call, ioe);
    }

    private void delegateDnsStart(Call call, String domainName) {
        delegate.dnsStart(call, domainName);
    }

    private void delegateSecureConnectStart(Call call) {
        delegate.secureConnectStart(call);
    }

    private void delegateDnsEnd(Call call, String domainName, List inetAddressList) {
        // Raw List parameter; the list is passed through to the delegate as received.
        delegate.dnsEnd(call, domainName, inetAddressList);
    }

    private void delegateCallEnd(Call call) {
        delegate.callEnd(call);
    }

    private void delegateRequestHeadersEnd(Call call, Request request) {
        delegate.requestHeadersEnd(call, request);
    }

    private void delegateConnectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    private void delegateConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        delegate.connectStart(call, inetSocketAddress, proxy);
    }

    private void delegateSecureConnectEnd(Call call, Handshake handshake) {
        delegate.secureConnectEnd(call, handshake);
    }

    private void delegateConnectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    private void delegateRequestBodyEnd(Call call, long byteCount) {
        delegate.requestBodyEnd(call, byteCount);
    }

    private void delegateCanceled(Call call) {
        delegate.canceled(call);
    }

    private void delegateConnectionAcquired(Call call, Connection connection) {
        delegate.connectionAcquired(call, connection);
    }

    private void delegateResponseBodyStart(Call call) {
        delegate.responseBodyStart(call);
    }

    private void delegateResponseHeadersStart(Call call) {
        delegate.responseHeadersStart(call);
    }

    private void delegateResponseBodyEnd(Call call, long byteCount) {
        delegate.responseBodyEnd(call, byteCount);
    }

    private void delegateConnectionReleased(Call call, Connection connection) {
        delegate.connectionReleased(call, connection);
    }

    private void delegateRequestFailed(Call call, IOException ioe) {
        delegate.requestFailed(call, ioe);
    }

    private void delegateResponseFailed(Call call, IOException ioe) {
        delegate.responseFailed(call, ioe);
    }

    private void delegateResponseHeadersEnd(Call call, Response response) {
        delegate.responseHeadersEnd(call, response);
    }

    private void delegateRequestBodyStart(Call call) {
        delegate.requestBodyStart(call);
    }

    private void delegateProxySelectEnd(Call call, HttpUrl url, List proxies) {
        delegate.proxySelectEnd(call, url, proxies);
    }

    private void delegateProxySelectStart(Call call, HttpUrl url) {
        delegate.proxySelectStart(call, url);
    }

    // EventListenerFactory 的工厂方法，被 OkHttp 调用来创建 EventListener 实例
    public static class Factory implements EventListener.Factory {
        /**
         * Both settings are fixed at construction and read on every create; the port flag is
         * copied into each listener.
         */
        public final boolean capturePort;
        public final UrlFilter urlFilter;
        /**
         * Used when there is no delegate factory: returned for calls that are not captured, and
         * wrapped as the delegate otherwise.
         */
        public EventListener fallbackListener = new NoOpListener(); // 默认使用 NO_OP_LISTENER
        /**
         * May be null, in which case fallbackListener is used instead.
         */
        public final EventListener.Factory delegateFactory;


        public Factory(boolean capturePort, UrlFilter urlFilter, EventListener.Factory delegateFactory) {
            this.capturePort = capturePort;
            this.urlFilter = urlFilter;
            this.delegateFactory = delegateFactory;
        }

        // 每个 Call 对应的 resourceId
        public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();

        /**
         * Each Call gets its own id and listener; no per-call state is kept on the Factory itself,
         * only in the static map.
         */
        @Override
        public @NonNull EventListener create(@NonNull Call call) {
            String url = call.request().url().toString();
            // The id is made and stored before the checks, so both early returns below must remove
            // it again.
            String resourceId = UUID.randomUUID().toString();
            // Static, so it is shared by all Factory instances; entries for captured calls stay
            // until removeResourceId is called for that Call.
            resourceIds.put(call, resourceId);
            Logger.log(ResourceEventListener.getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);
            // 1. 创建原始监听器
            EventListener listener = fallbackListener;
            if (delegateFactory != null) {
                // The delegate factory is asked for a listener even when capture is skipped, so
                // its listener receives events either way. Without a delegate factory the
                // NoOpListener is used. The listener stays local: calls are created on many threads.
                listener = delegateFactory.create(call);
            }
            // 2. 检查捕获服务是否启用
            BaseCapture service = OkHttp3CaptureService.getInstance();
            // With no capture service or a disabled one, the call keeps its plain listener and
            // gets no id.
            if (service == null || !service.isEnabled()) {
                resourceIds.remove(call);
                return listener;
            }
            // 3. 检查 URL 过滤器
            if (urlFilter != null && urlFilter.isIgnored(url)) {
                // urlFilter is optional; when it is null every URL passes to capture.
                resourceIds.remove(call);
                return listener;
            }
            // 4. 创建新监听器，并将原始监听器注入
            Logger.log(ResourceEventListener.getTag(), "Creating new ResourceEventListener for " + url);
            // The wrapper reports under the same resourceId that getResourceId returns for this
            // call, which links other code to these metrics.
            return new ResourceEventListener(resourceId, this.capturePort, listener);
        }

        public static String getResourceId(Call call) {
            // Returns null for calls that were not captured or whose entry was already removed.
            return resourceIds.get(call);
        }

        public static void removeResourceId(Call call) {
            // Captured calls are not removed by create, so this is the only step that drops their
            // entries.
            resourceIds.remove(call);
        }

        // 空对象模式
        public static class NoOpListener extends EventListener {
        }
    }

    public final void dispatch(Runnable method, String eventName) {
        // With no delegate the event is not forwarded, but callers still record their timestamp
        // after this returns.
        if (delegate == null) return;
        try {
            // Catches Throwable, Errors included, so a throwing delegate is logged and the timing
            // and reporting that follow still run.
            method.run();
        } catch (Throwable e) {
            Logger.warn(TAG, "User EventListener threw exception in %s: %s", eventName, e.toString());
        }
    }

    public final void reportMetrics() {
        // Every field is copied as it stands, so -1 timestamps and a null port or host reach the
        // bean unchanged.
        NetStatusBean bean = new NetStatusBean();
        bean.requestHost = requestHost;
        bean.fetchStartTime = fetchStartTime;
        bean.responseStartTime = responseStartTime;
        bean.responseEndTime = responseEndTime;
        bean.dnsEndTime = dnsEndTime;
        bean.dnsStartTime = dnsStartTime;
        bean.sslEndTime = sslEndTime;
        bean.sslStartTime = sslStartTime;
        bean.tcpStartTime = tcpStartTime;
        bean.tcpEndTime = tcpEndTime;
        bean.connectionAcquiredTime = connectionAcquiredTime;
        bean.requestStartTime = requestStartTime;
        bean.requestPort = requestPort;
        bean.redirectCount = redirectCount;
        bean.firstCallStartTime = firstCallStartTime;
        bean.requestHeadersEndTime = requestHeadersEndTime;
        bean.requestBodyStartTime = requestBodyStartTime;
        bean.requestBodyEndTime = requestBodyEndTime;
        bean.responseHeadersEndTime = responseHeadersEndTime;
        bean.responseBodyStartTime = responseBodyStartTime;
        bean.callEndTime = callEndTime;
        bean.connectionReleasedTime = connectionReleasedTime;
        // Marks the bean as coming from OkHttp3 for the resource manager.
        bean.setRequestType("OkHttp3");
        ResourceManager manager = ResourceManager.Holder.INSTANCE;
        // Network status is attached before the resource is finished under the same id.
        manager.updateNetStatus(resourceId, bean);
        manager.finishResource(resourceId);
    }
}
