/*
 * Joins the separate calls made for one HTTP request into a single resource event. The shared
 * singleton keeps a Resource per id in a concurrent map, and the first call that names an id
 * creates its entry. startResource, addResourceParams, updateNetStatus and finishResource each
 * write their fields under that Resource's monitor. Only addResourceParams and finishResource can
 * trigger report, and each checks whether the other has already run. report removes the entry,
 * picks phase boundaries from the NetStatusBean and turns them into millisecond durations.
 */
package com.tordenix.rum.capture.resource;

import android.net.Uri;

import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects each request's params (from an interceptor) and timings (from a listener or the
 * interceptor) under its resource id and reports one resource event. The event goes out when the
 * params are in and the resource is finished, whichever comes last: OkHttp3 may end a call before
 * its interceptor has added the params.
 */
public class ResourceManager {
    public static final String TAG = "ResourceManager";
    public static final String REQUEST_HEADERS = "resource.request.headers";
    public static final String REQUEST_BODY = "resource.request.body";
    public static final String RESPONSE_HEADERS = "resource.response.headers";
    public static final String RESPONSE_BODY = "resource.response.body";

    /**
     * Initialization-on-demand holder: INSTANCE is built when getInstance first loads this class,
     * and class loading makes that happen once.
     */
    public static class Holder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }

    public static ResourceManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * One request in flight.
     */
    public static class Resource {
        public String url;
        public Span span;
        /**
         * Both stamps are taken when the entry is created, that is, at the first call for the id,
         * whichever method it is. startTime is the fallback start of the duration; timestamp is
         * the event's time.
         */
        public long startTime = SyncClock.now();
        public long timestamp = SyncClock.timestamp();
        public ResourceParams params;
        public NetStatusBean netStatus;
        public boolean finished;
    }

    /**
     * A concurrent map lets computeIfAbsent hand every thread the same Resource for an id.
     */
    public final Map<String, Resource> resources = new ConcurrentHashMap<>();
    public final SecureRandom random = new SecureRandom();

    public Resource resource(String id) {
        // An id that was already reported has been removed, so touching it again creates a fresh,
        // empty Resource.
        return resources.computeIfAbsent(id, key -> new Resource());
    }

    public Span startResource(String id, String url) {
        // 16 random bytes give a 32-character trace id and 8 bytes give a 16-character span id.
        Span span = new Span(randomHex(16), randomHex(8));
        Resource resource = resource(id);
        synchronized (resource) {
            resource.url = url;
            resource.span = span;
        }
        return span;
    }

    public void addResourceParams(String id, ResourceParams params) {
        Resource resource = resource(id);
        boolean ready;
        synchronized (resource) {
            resource.params = params;
            // finished is read under the same lock that finishResource uses to set it. So
            // whichever of the two calls runs second sees the other's write and sends the report,
            // outside the lock.
            ready = resource.finished;
        }
        if (ready) {
            report(id, resource);
        }
    }

    /**
     * Only stores the bean and never triggers a report; the bean present when report runs supplies
     * every timing.
     */
    public void updateNetStatus(String id, NetStatusBean bean) {
        Resource resource = resource(id);
        synchronized (resource) {
            resource.netStatus = bean;
        }
    }

    public void finishResource(String id) {
        Resource resource = resource(id);
        boolean ready;
        synchronized (resource) {
            resource.finished = true;
            // Mirrors addResourceParams: the call finishes the resource but waits for params
            // before reporting.
            ready = resource.params != null;
        }
        if (ready) {
            report(id, resource);
        }
    }

    public final void report(String id, Resource resource) {
        // The entry is removed first, so any later call for this id starts a new Resource instead
        // of changing the one being reported.
        resources.remove(id);
        ResourceParams params = resource.params;
        // With no bean every phase is -1. Each phase duration then becomes 0, the start falls back
        // to startTime, and the end falls back to now.
        NetStatusBean bean = resource.netStatus != null ? resource.netStatus : new NetStatusBean();
        // The interceptor's URL wins; the one from startResource is used only when params has
        // none, and both may be null.
        String url = params.url != null ? params.url : resource.url;
        // Any error message marks the request as failed, whatever status code was recorded.
        boolean failed = params.requestErrorMsg != null;

        long start = bean.fetchStartTime >= 0 ? bean.fetchStartTime : resource.startTime;
        // The first byte is in when the response headers are: OkHttp3 stamps responseStartTime
        // when it starts reading them, before the server has answered.
        long firstByte = bean.responseHeadersEndTime >= 0 ? bean.responseHeadersEndTime : bean.responseStartTime;
        // End precedence is call end, then response end, then the current clock. A call with
        // callEndTime -1 and responseEndTime 9_000_000 ends at 9_000_000.
        long end = bean.callEndTime >= 0 ? bean.callEndTime
                : bean.responseEndTime >= 0 ? bean.responseEndTime : SyncClock.now();

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(AttributeKeys.TIMESTAMP, resource.timestamp);
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.RESOURCE);
        attributes.put(AttributeKeys.RESOURCE_URL, url);
        attributes.put(AttributeKeys.RESOURCE_METHOD, params.resourceMethod);
        attributes.put(AttributeKeys.RESOURCE_STATUS_CODE, params.resourceStatus);
        // Success requires no error and a status from 1 to 399. So 200 and 304 succeed, while 404
        // fails, and so does 0, the status of a call that never got a response.
        attributes.put(AttributeKeys.RESOURCE_SUCCESS,
                !failed && params.resourceStatus > 0 && params.resourceStatus < 400);
        attributes.put(AttributeKeys.RESOURCE_MESSAGE, params.requestErrorMsg);
        attributes.put(AttributeKeys.RESOURCE_DURATION, millis(start, end));
        attributes.put(AttributeKeys.RESOURCE_DNS_DURATION, millis(bean.dnsStartTime, bean.dnsEndTime));
        attributes.put(AttributeKeys.RESOURCE_CONNECT_DURATION, millis(bean.tcpStartTime, bean.tcpEndTime));
        attributes.put(AttributeKeys.RESOURCE_SSL_DURATION, millis(bean.sslStartTime, bean.sslEndTime));
        attributes.put(AttributeKeys.RESOURCE_FIRST_BYTE_DURATION,
                millis(bean.requestStartTime, firstByte));
        // Download runs from first byte to response end. If either is -1, or the end comes before
        // the start, millis yields 0.
        attributes.put(AttributeKeys.RESOURCE_DOWNLOAD_DURATION,
                millis(firstByte, bean.responseEndTime));
        attributes.put(AttributeKeys.RESOURCE_SIZE, params.responseContentLength);
        attributes.put(AttributeKeys.RESOURCE_PROVIDER_TYPE, bean.requestType);
        attributes.put(AttributeKeys.RESOURCE_DOMAIN,
                bean.requestHost != null ? bean.requestHost : url == null ? null : Uri.parse(url).getHost());
        // A trace id exists only if startResource ran for this id; otherwise the attribute is
        // null.
        attributes.put(AttributeKeys.RESOURCE_TRACE_ID, resource.span == null ? null : resource.span.getTraceId());
        // What the app's payload filter kept of the request and the response.
        attributes.put(REQUEST_HEADERS, params.filteredRequestHeaders);
        attributes.put(REQUEST_BODY, params.requestBody);
        attributes.put(RESPONSE_HEADERS, params.filteredResponseHeaders);
        attributes.put(RESPONSE_BODY, params.responseBody);
        Logger.debug(TAG, "report resource %s: %s", id, url);
        CaptureOptions.report(AgentConstants.RESOURCE, attributes);
    }

    /**
     * The milliseconds between two SyncClock.now() stamps; 0 for a phase that was not seen.
     */
    public static long millis(long start, long end) {
        // A phase that never started (-1), or an end that is -1 or before the start, gives 0.
        if (start < 0 || end < start) {
            return 0;
        }
        // Nanoseconds to milliseconds, truncated: start 2_000_000 and end 5_500_000 give 3.
        return (end - start) / 1000000L;
    }

    public final String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte b : buffer) {
            // Masking with 0xff turns the signed byte into 0–255, so a byte of -1 prints as "ff"
            // and every byte takes exactly two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
