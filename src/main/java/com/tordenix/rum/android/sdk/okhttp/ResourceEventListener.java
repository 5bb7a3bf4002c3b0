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

import unnamed.bf1;
import unnamed.er3;
import unnamed.it4;
import unnamed.n72;
import unnamed.pg4;
import unnamed.t00;
import unnamed.tg0;
import unnamed.up3;
import unnamed.yq4;
import unnamed.zc2;

/**
 * A per-call bf1 that stamps SyncClock.monotonicNanos() at each stage and forwards every event to
 * delegate. On callEnd or callFailed it hands the timings to ResourceRecorder and finishes the
 * resource.
 */
public class ResourceEventListener extends bf1 {
    public static String TAG = "ResourceEventListener";
    public final String resourceId;
    public final bf1 delegate;
    /**
     * Every timestamp starts at -1, and a stage whose callback never fires on this listener is
     * reported as -1.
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
    public final boolean recordPort;
    public Integer requestPort;
    public int redirectCount = 0;
    public long firstCallStartTime = -1L;
    public long requestHeadersEndTime = -1L;
    public long requestBodyStartTime = -1L;
    public long requestBodyEndTime = -1L;
    public long responseHeadersEndTime = -1L;
    public long responseBodyStartTime = -1L;
    public long connectionReleasedTime = -1L;

    public String requestHost = null;

    public ResourceEventListener(String resourceId, Boolean recordPort, bf1 delegate) {
        Logger.debug(TAG, "Factory create:" + resourceId);
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        this.delegate = delegate;
    }

    @Override
    public void callStart(@up3 t00 call) {
        // Each override keeps the same order: super, then the delegate, then the timestamp. Time
        // spent in the delegate therefore falls before the stamp.
        super.callStart(call);
        this.dispatchEvent(() -> onCallStart(call), "callStart");
        // This is overwritten on every callStart, so the host of the latest start is reported.
        this.requestHost = call.A().x().E();

        // Only the first callStart sets firstCallStartTime; each later one counts a redirect and
        // restarts fetchStartTime. Example: three callStart events give redirectCount 2, with
        // fetchStartTime taken at the third.
        if (firstCallStartTime<=0){
            firstCallStartTime = SyncClock.monotonicNanos();
        }else {
            redirectCount++;
        }

        this.fetchStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void callEnd(@up3 t00 call) {
        super.callEnd(call);
        this.dispatchEvent(() -> onCallEnd(call), "callEnd");
        this.callEndTime = SyncClock.monotonicNanos();
        // reportStatus runs last so the bean sees callEndTime. It also finishes the resource, so
        // nothing stamped after this is reported.
        reportStatus();
    }

    @Override
    public void callFailed(@up3 t00 call, @up3 IOException e) {
        super.callFailed(call, e);
        this.dispatchEvent(() -> onCallFailed(call, e), "callFailed");
        this.callEndTime = SyncClock.monotonicNanos();
        // A failure reports the same way as callEnd, and callEndTime then marks the failure time.
        reportStatus();
    }

    @Override
    public void canceled(@up3 t00 call) {
        super.canceled(call);
        // No timestamp and no report here; the record is finished only from callEnd or callFailed.
        this.dispatchEvent(() -> onCanceled(call), "canceled");
    }

    @Override
    public void dnsStart(@up3 t00 call, @up3 String domainName) {
        super.dnsStart(call, domainName);
        this.dispatchEvent(() -> onDnsStart(call, domainName), "dnsStart");
        this.dnsStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void dnsEnd(@up3 t00 call, @up3 String domainName, @up3 List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        this.dispatchEvent(() -> onDnsEnd(call, domainName, inetAddressList), "dnsEnd");
        this.dnsEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void secureConnectStart(@up3 t00 call) {
        super.secureConnectStart(call);
        this.dispatchEvent(() -> onSecureConnectStart(call), "secureConnectStart");
        this.sslStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void secureConnectEnd(@up3 t00 call, @up3 n72 handshake) {
        super.secureConnectEnd(call, handshake);
        this.dispatchEvent(() -> onSecureConnectEnd(call, handshake), "secureConnectEnd");
        this.sslEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectStart(@up3 t00 call, @up3 InetSocketAddress inetSocketAddress, @up3 Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.dispatchEvent(() -> onConnectStart(call, inetSocketAddress, proxy), "connectStart");
        this.tcpStartTime = SyncClock.monotonicNanos();
        // The port comes from the call's request URL and is read only when recordPort is set;
        // otherwise requestPort stays null.
        if (recordPort) {
            requestPort = call.A().x().M();
        }
    }

    @Override
    public void connectEnd(@up3 t00 call, @up3 InetSocketAddress inetSocketAddress, @up3 Proxy proxy, @er3 pg4 protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.dispatchEvent(() -> onConnectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        this.tcpEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectFailed(@up3 t00 call, @up3 InetSocketAddress inetSocketAddress, @up3 Proxy proxy, @er3 pg4 protocol, @up3 IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        this.dispatchEvent(() -> onConnectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    @Override
    public void connectionAcquired(@up3 t00 call, @up3 tg0 connection) {
        super.connectionAcquired(call, connection);
        this.dispatchEvent(() -> onConnectionAcquired(call, connection), "connectionAcquired");
        this.connectionAcquiredTime = SyncClock.monotonicNanos();
    }

    @Override
    public void connectionReleased(@up3 t00 call, @up3 tg0 connection) {
        super.connectionReleased(call, connection);
        this.dispatchEvent(() -> onConnectionReleased(call, connection), "connectionReleased");
        this.connectionReleasedTime = SyncClock.monotonicNanos();
    }

    @Override
    public void proxySelectStart(@up3 t00 call, @up3 zc2 url) {
        super.proxySelectStart(call, url);
        this.dispatchEvent(() -> onProxySelectStart(call, url), "proxySelectStart");
    }

    @Override
    public void proxySelectEnd(@up3 t00 call, @up3 zc2 url, @up3 List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        this.dispatchEvent(() -> onProxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void requestHeadersStart(@up3 t00 call) {
        super.requestHeadersStart(call);
        this.dispatchEvent(() -> onRequestHeadersStart(call), "requestHeadersStart");
        requestStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestHeadersEnd(@up3 t00 call, @up3 yq4 request) {
        super.requestHeadersEnd(call, request);
        this.dispatchEvent(() -> onRequestHeadersEnd(call, request), "requestHeadersEnd");
        requestHeadersEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestBodyStart(@up3 t00 call) {
        super.requestBodyStart(call);
        this.dispatchEvent(() -> onRequestBodyStart(call), "requestBodyStart");
        requestBodyStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestBodyEnd(@up3 t00 call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        this.dispatchEvent(() -> onRequestBodyEnd(call, byteCount), "requestBodyEnd");
        requestBodyEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void requestFailed(@up3 t00 call, @up3 IOException ioe) {
        super.requestFailed(call, ioe);
        this.dispatchEvent(() -> onRequestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void responseHeadersStart(@up3 t00 call) {
        super.responseHeadersStart(call);
        this.dispatchEvent(() -> onResponseHeadersStart(call), "responseHeadersStart");
        responseStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseHeadersEnd(@up3 t00 call, @up3 it4 response) {
        super.responseHeadersEnd(call, response);
        this.dispatchEvent(() -> onResponseHeadersEnd(call, response), "responseHeadersEnd");
        responseHeadersEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseBodyStart(@up3 t00 call) {
        super.responseBodyStart(call);
        this.dispatchEvent(() -> onResponseBodyStart(call), "responseBodyStart");
        responseBodyStartTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseBodyEnd(@up3 t00 call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        this.dispatchEvent(() -> onResponseBodyEnd(call, byteCount), "responseBodyEnd");
        responseEndTime = SyncClock.monotonicNanos();
    }

    @Override
    public void responseFailed(@up3 t00 call, @up3 IOException ioe) {
        super.responseFailed(call, ioe);
        this.dispatchEvent(() -> onResponseFailed(call, ioe), "responseFailed");
    }

    private void onCallStart(t00 call) {
        this.delegate.callStart(call);
    }

    private void onCallFailed(t00 call, IOException ioe) {
        this.delegate.callFailed(call, ioe);
    }

    private void onCallEnd(t00 call) {
        this.delegate.callEnd(call);
    }

    private void onCanceled(t00 call) {
        this.delegate.canceled(call);
    }

    private void onDnsStart(t00 call, String domainName) {
        this.delegate.dnsStart(call, domainName);
    }

    private void onDnsEnd(t00 call, String domainName, List<InetAddress> inetAddressList) {
        this.delegate.dnsEnd(call, domainName, inetAddressList);
    }

    private void onSecureConnectStart(t00 call) {
        this.delegate.secureConnectStart(call);
    }

    private void onSecureConnectEnd(t00 call, n72 handshake) {
        this.delegate.secureConnectEnd(call, handshake);
    }

    private void onConnectStart(t00 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        this.delegate.connectStart(call, inetSocketAddress, proxy);
    }

    private void onConnectEnd(t00 call, InetSocketAddress inetSocketAddress, Proxy proxy, pg4 protocol) {
        this.delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    private void onConnectFailed(t00 call, InetSocketAddress inetSocketAddress, Proxy proxy, pg4 protocol, IOException ioe) {
        this.delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    private void onConnectionAcquired(t00 call, tg0 connection) {
        this.delegate.connectionAcquired(call, connection);
    }

    private void onConnectionReleased(t00 call, tg0 connection) {
        this.delegate.connectionReleased(call, connection);
    }

    private void onProxySelectStart(t00 call, zc2 url) {
        this.delegate.proxySelectStart(call, url);
    }

    private void onProxySelectEnd(t00 call, zc2 url, List<Proxy> proxies) {
        this.delegate.proxySelectEnd(call, url, proxies);
    }

    private void onRequestHeadersStart(t00 call) {
        this.delegate.requestHeadersStart(call);
    }

    private void onRequestHeadersEnd(t00 call, yq4 request) {
        this.delegate.requestHeadersEnd(call, request);
    }

    private void onRequestBodyStart(t00 call) {
        this.delegate.requestBodyStart(call);
    }

    private void onRequestBodyEnd(t00 call, long byteCount) {
        this.delegate.requestBodyEnd(call, byteCount);
    }

    private void onRequestFailed(t00 call, IOException ioe) {
        this.delegate.requestFailed(call, ioe);
    }

    private void onResponseHeadersStart(t00 call) {
        this.delegate.responseHeadersStart(call);
    }

    private void onResponseHeadersEnd(t00 call, it4 response) {
        this.delegate.responseHeadersEnd(call, response);
    }

    private void onResponseBodyStart(t00 call) {
        this.delegate.responseBodyStart(call);
    }

    private void onResponseBodyEnd(t00 call, long byteCount) {
        this.delegate.responseBodyEnd(call, byteCount);
    }

    private void onResponseFailed(t00 call, IOException ioe) {
        this.delegate.responseFailed(call, ioe);
    }

    // 辅助方法：安全地调用delegate的方法
    public final void dispatchEvent(Runnable event, String callName) {
        // Skipped when there is no delegate. A Throwable from the delegate is logged and
        // swallowed, so the timestamp and report after the dispatch still run.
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

    /**
     * Copies every timing into one NetStatusBean, files it under resourceId and finishes the
     * resource. Each call repeats both steps.
     */
    public final void reportStatus() {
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
        recorder.updateNetStatus(resourceId, netStatusBean);
        recorder.finishResource(resourceId);
    }

    /**
     * Creates one listener per call and stores the call's resource id in resourceIds, which
     * OkhttpResourceInterceptor reads and then removes.
     */
    public static class ResourceEventListenerFactory implements bf1.c {
        public final boolean recordPort;
        /**
         * This map is static, so it is shared by every factory instance. An entry lives from
         * create until the interceptor's finally or the early returns below.
         */
        public static final ConcurrentHashMap<t00, String> resourceIds = new ConcurrentHashMap<>();
        public final ResourceUrlHandler urlFilter;
        /**
         * Defaults to a NoOpEventListenerFactory, which is a bf1 subclass with no overrides. It is
         * the listener of every call when nextFactory is not set.
         */
        public bf1 delegate = new NoOpEventListenerFactory();
        public final bf1.c nextFactory;

        public ResourceEventListenerFactory(boolean recordPort, ResourceUrlHandler urlFilter, bf1.c nextFactory) {
            this.recordPort = recordPort;
            this.urlFilter = urlFilter;
            this.nextFactory = nextFactory;
        }

        public static String getResourceId(t00 call) {
            return resourceIds.get(call);
        }

        public static void removeResourceId(t00 call) {
            resourceIds.remove(call);
        }

        @Override
        public @up3 bf1 create(@up3 t00 call) {
            String url = call.A().x().toString();
            // A fresh UUID per call, stored before the checks below; the interceptor looks it up
            // by the same call object.
            String resourceId = UUID.randomUUID().toString();
            resourceIds.put(call, resourceId);

            Logger.info(ResourceEventListener.TAG, "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);

            bf1 listener = delegate;
            if (nextFactory != null) {
                // The next factory's listener is created before the enabled and URL checks, so it
                // receives events even when this call is not captured. It stays local: calls are
                // created on many threads.
                listener = nextFactory.create(call);
            }

            CaptureOkHttp3Service service = CaptureOkHttp3Service.getInstance();
            // When not capturing, the id is dropped and only the next factory's listener, or the
            // default delegate, is returned.
            if (service == null || !service.isEnabled()) {
                resourceIds.remove(call); // 清理资源ID
                return listener;
            }

            if (urlFilter != null && urlFilter.shouldIgnore(url)) {
                resourceIds.remove(call); // 清理资源ID
                return listener;
            }

            Logger.info(ResourceEventListener.TAG, "Creating new ResourceEventListener for " + url);
            return new ResourceEventListener(resourceId, recordPort, listener);
        }

        public static class NoOpEventListenerFactory extends bf1 {
        }
    }

    public static String getTag() {
        return TAG;
    }
}
