/*
 * Records each OkHttp2 call as a resource in ResourceManager. intercept lets the request through
 * untouched when the capture service is missing or disabled or the URL is ignored. Otherwise it
 * starts a span, injects trace headers when the URL filter's decision asks for capture and none
 * are present, and proceeds, stamping times around the call on a fresh instance. It then hands
 * over ResourceParams from buildResourceParams and a NetStatusBean from buildNetStatus under one
 * id, and finishes the resource. An optional payload filter from SdkContext decides which headers
 * and bodies go into the params.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import android.net.Uri;

import com.tordenix.rum.android.sdk.trace.TraceInjector;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.network.PayloadFilter;
import com.tordenix.rum.android.sdk.network.UrlDecision;
import com.tordenix.rum.android.sdk.network.UrlFilter;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The timing fields below are set during intercept, on an instance of each call's own, and read
 * back by buildNetStatus to fill the NetStatusBean.
 */
public class OkHttp2ResourceInterceptor implements Interceptor {

    public static final String TAG = "Okhttp2ResourceInterceptor";

    public final UrlFilter urlFilter;
    /**
     * -1 marks a stamp that was never taken; for a non-https request both SSL stamps keep it.
     */
    public long fetchStartTime = -1L;
    public long requestStartTime = -1L;
    public long responseStartTime = -1L;
    public long responseEndTime = -1L;
    public long dnsEndTime = -1L;
    public long dnsStartTime = -1L;
    public long sslEndTime = -1L;
    public long sslStartTime = -1L;
    /**
     * Neither TCP stamp is assigned anywhere in this class, so buildNetStatus always passes -1 for
     * both.
     */
    public long tcpStartTime = -1L; //none
    public long tcpEndTime = -1L;   //none


    public OkHttp2ResourceInterceptor(UrlFilter urlFilter) {
        this.urlFilter = urlFilter;
    }


    /**
     * Requires a non-null response whenever ioException is null, since its headers and code are
     * read; on failure only the error stack and message are filled. A new PayloadFilter is made
     * from SdkContext.current() on every call, and without one no filtered headers are set and
     * both bodies stay null.
     */
    public final ResourceParams buildResourceParams(Request request, Response response, IOException ioException) throws IOException{
        String url = request.url().toString();

        ResourceParams resourceParams = new ResourceParams();

        resourceParams.url = url;
        resourceParams.resourceMethod = request.method();
        resourceParams.requestHeaderMap = request.headers().toMultimap();

        SdkContext context = SdkContext.current();
        // 初始化 PayloadFilter
        final PayloadFilter<Request, Response> payloadFilter =
            (context != null && context.getOkHttp2PayloadFilter() != null)
                ? new PayloadFilter<>(context.getOkHttp2PayloadFilter())
                : null;

        // 处理请求头
        if (payloadFilter != null) {
            resourceParams.filteredRequestHeaders = payloadFilter.filterRequestHeaders(resourceParams.requestHeaderMap);
        }

        // 处理请求体
        if (payloadFilter != null) {
            resourceParams.requestBody = payloadFilter.extractRequestBody(request);
        } else {
            resourceParams.requestBody = null;
        }

        // 根据请求是否成功处理响应或错误
        if (ioException == null) {
            resourceParams.responseHeaderMap = response.headers().toMultimap();
            resourceParams.responseContentType = response.header("Content-Type");
            resourceParams.responseConnection = response.header("Connection");

            String contentLenStr = response.header("Content-Length");
            // A missing, empty or non-numeric Content-Length counts as 0.
            long contentLen;
            try {
                // Negative values parse as they are, so a header of "-5" gives -5, while "12kb"
                // throws and falls back to 0.
                contentLen = Long.parseLong(contentLenStr == null ? "0" : contentLenStr);
            } catch (NumberFormatException e) {
                contentLen = 0;
            }
            resourceParams.responseContentLength = contentLen;
            resourceParams.resourceStatus = response.code();

            // 处理响应头
            if (payloadFilter != null) {
                resourceParams.filteredResponseHeaders = payloadFilter.filterResponseHeaders(resourceParams.responseHeaderMap);
            }

            // 处理响应体
            if (payloadFilter != null) {
                resourceParams.responseBody = payloadFilter.extractResponseBody(response);
            } else {
                resourceParams.responseBody = null;
            }

        } else {
            resourceParams.requestErrorStack = ErrorUtils.getStackTrace(ioException);
            resourceParams.requestErrorMsg = ErrorUtils.getMessage(ioException);
        }

        return resourceParams;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originRequest = chain.request();
        String url = originRequest.url().toString();
        final boolean ignored = this.urlFilter.isIgnored(url);
        OkHttp2CaptureService captureService = OkHttp2CaptureService.getInstance();
        // An ignored URL, like a missing or disabled service, goes straight to chain.proceed with
        // no span, no injected headers and no record.
        if (captureService == null || !captureService.isEnabled()) {
            Logger.info(TAG, "%s, service disable", url);
            return chain.proceed(originRequest);
        } else if (ignored) {
            Logger.info(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(originRequest);
        }

        // This id keys the span start, the params, the net status and the finish calls below, all
        // against ResourceManager.
        String id = StartupChecker.getId();
        Logger.debug(TAG,"intercept id: %s", id);
        Span span = ResourceManager.getInstance().startResource(id, originRequest.url().toString());
        // 此url是否需要被劫持
        UrlDecision decision = this.urlFilter.getDecision(url);
        Headers headers = originRequest.headers();
        Map<String, List<String>> traceHeaders = headers == null ? null : headers.toMultimap();
        // The span is passed along with the request headers; when a trace header is already found,
        // none is injected.
        boolean alreadyTraceContext = this.urlFilter.hasTraceHeader(traceHeaders, span);
        // 检查是否需要注入trace
        Request request = originRequest;
        if (decision.shouldCapture && !alreadyTraceContext) {
            // The carrier copies the original request into a builder, adds each trace header with
            // addHeader and builds it again, so request now points at a new Request while
            // originRequest is unchanged.
            request = TraceInjector.injectTrace(request, Uri.parse(request.urlString()), span, decision.traceProtocol, new TraceInjector.TraceCarrier() {
                @Override
                public <T> T create() {
                    return (T) originRequest.newBuilder();
                }

                @Override
                public <T> T extract(T carrier) {
                    return (T) ((Request.Builder) carrier).build();
                }

                @Override
                public <T> void set(T carrier, String key, String value) {
                    ((Request.Builder) carrier).addHeader(key, value);
                }
            });
        }
        Response response = null;
        IOException ioException = null;
        // Start stamps are taken just before proceed and end stamps just after it, so the fetch,
        // request and DNS spans each cover the whole call. Calls on one client share this
        // interceptor, so each call keeps its stamps on an instance of its own.
        OkHttp2ResourceInterceptor timings = new OkHttp2ResourceInterceptor(urlFilter);
        timings.fetchStartTime = SyncClock.now();
        timings.dnsStartTime= SyncClock.now();
        timings.requestStartTime= SyncClock.now();
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            ioException = e;
            if (ignored)
                throw new IOException(e);
        }
        // The DNS end, SSL and response stamps are all taken one after another once proceed
        // returns, so those spans cover only the time between these lines.
        timings.dnsEndTime= SyncClock.now();
        long connectEnd = SyncClock.now();
        // The protocol is read from the URL of the request that was sent; anything but https
        // leaves both SSL stamps at -1.
        if ("https".equalsIgnoreCase(request.url().getProtocol())) {
            timings.sslStartTime = connectEnd;
            timings.sslEndTime = SyncClock.now();
        }

        timings.responseStartTime= SyncClock.now();
        timings.responseEndTime=SyncClock.now();

        // Params are built from the request actually sent, so injected trace headers show up in
        // requestHeaderMap.
        ResourceParams resourceParams = buildResourceParams(request, response, ioException);
        ResourceManager.getInstance().addResourceParams(id, resourceParams);

        NetStatusBean netStatusBean = timings.buildNetStatus(request);
        ResourceManager.getInstance().updateNetStatus(id, netStatusBean);
        // finishResource runs last, after params and net status are attached to the same id, and
        // it runs on failure too.
        ResourceManager.getInstance().finishResource(id);

        // The failure is rethrown as it came, only after the resource is recorded.
        if (ioException != null) {
            throw ioException;
        }

        return response;
    }

    public final NetStatusBean buildNetStatus(Request request) {
        NetStatusBean newBean = new NetStatusBean();
        newBean.requestHost = request.url().getHost();
        newBean.requestPort = request.httpUrl().port();

        newBean.fetchStartTime = fetchStartTime;
        newBean.responseStartTime = responseStartTime;
        newBean.responseEndTime = responseEndTime;
        newBean.dnsEndTime = dnsEndTime;
        newBean.dnsStartTime = dnsStartTime;
        newBean.sslEndTime = sslEndTime;
        newBean.sslStartTime = sslStartTime;
        newBean.tcpStartTime = tcpStartTime;
        newBean.tcpEndTime = tcpEndTime;
        newBean.requestStartTime = requestStartTime;
        newBean.setRequestType("OkHttp2");
        return newBean;
    }
}
