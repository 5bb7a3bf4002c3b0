/*
 * Records each OkHttp3 call as a resource in ResourceManager, keyed by the id
 * ResourceEventListener.Factory holds for that call. intercept lets the request through untouched
 * when the capture service is missing or disabled or the URL is ignored. Otherwise it starts a
 * span, injects trace headers when the URL filter's decision asks for capture and none are
 * present, and proceeds. It then drops the call's id mapping and adds ResourceParams built from
 * the outcome. This class sets no net status and does not finish the resource. An optional
 * ResourceCallback gets failures through onError and adds its properties map to every
 * ResourceParams.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordenix.rum.android.sdk.trace.TraceInjector;
import com.tordenix.rum.android.sdk.util.ErrorUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.network.PayloadFilter;
import com.tordenix.rum.android.sdk.network.UrlDecision;
import com.tordenix.rum.android.sdk.network.UrlFilter;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OkHttp3ResourceInterceptor implements Interceptor {

    public static final String TAG = "OkhttpResourceInterceptor";
    public final UrlFilter urlFilter;

    /**
     * The properties map belongs to the callback, so all calls through one interceptor share it;
     * it is never cleared here, so its entries stay and are copied into each later call's params.
     */
    abstract public static class ResourceCallback {
        public final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();

        // Static accessor method for properties
        public static ConcurrentHashMap<String, Object> getProperties(ResourceCallback callback) {
            return callback.properties;
        }

        public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> properties);

        public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> properties) throws IOException;

        public abstract void onError(Exception ex, ConcurrentHashMap<String, Object> properties);
    }

    /**
     * Null for the interceptor made by OkHttp3CaptureService.instrumentClient, so failures there
     * land in the error fields.
     */
    public final ResourceCallback callback;

    public OkHttp3ResourceInterceptor(ResourceCallback
                                       resourceCallback, UrlFilter urlFilter) {
        this.callback = resourceCallback;
        this.urlFilter = urlFilter;
    }

    public static final int MAX_BODY_SIZE = 32 * 1024 * 1024; // 32 MB

    /**
     * Requires a non-null response whenever ioException is null, since its headers and code are
     * read. On failure a set callback takes the exception and the error stack and message stay
     * unset; without a callback they are filled. A new PayloadFilter is made from
     * SdkContext.current() on every call, and without one no filtered headers are set and both
     * bodies stay null.
     */
    public final ResourceParams buildResourceParams(Request request, Response response, IOException ioException) throws IOException {
        String url = request.url().toString();

        ResourceParams resourceParams = new ResourceParams();

        resourceParams.url = url;
        resourceParams.resourceMethod = request.method();
        resourceParams.requestHeaderMap = request.headers().toMultimap();

        SdkContext context = SdkContext.current();
        // 初始化 PayloadFilter
        final PayloadFilter<Request, Response> payloadFilter =
                (context != null && context.getOkHttp3PayloadFilter() != null)
                        ? new PayloadFilter<>(context.getOkHttp3PayloadFilter())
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

        if (ioException == null) {
            resourceParams.responseHeaderMap = response.headers().toMultimap();
            resourceParams.responseContentType = response.header("Content-Type");
            resourceParams.responseConnection = response.header("Connection");
            String contentLenStr = response.header("Content-Length");

            // A missing, empty or non-numeric Content-Length counts as 0.
            if (TextUtils.isEmpty(contentLenStr)) {
                contentLenStr = "0";
            }
            long contentLen;
            try {
                // A value with spaces such as " 12" throws and becomes 0, while "-5" parses to -5.
                contentLen = Long.parseLong(contentLenStr);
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
            if (callback != null) {
                callback.onError(ioException, ResourceCallback.getProperties(callback));
            } else {
                resourceParams.requestErrorStack = ErrorUtils.getStackTrace(ioException);
                resourceParams.requestErrorMsg = ErrorUtils.getMessage(ioException);
            }
        }
        // Merging runs on success and failure alike and creates property when it is null, so
        // anything onError put into the map travels with this resource.
        if (callback != null) {
            if (resourceParams.property == null)
                resourceParams.property = new HashMap<>();
            if (ResourceCallback.getProperties(callback) != null) {
                resourceParams.property.putAll(ResourceCallback.getProperties(callback));
            }
        }

        return resourceParams;
    }

    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        // request
        Request request = chain.request();

        String url = request.url().toString();
        final boolean ignored = this.urlFilter.isIgnored(url);
        OkHttp3CaptureService captureService = OkHttp3CaptureService.getInstance();
        // Skipped requests get no span and no record, and they keep the call's id mapping, because
        // it is removed only after proceed below.
        if (captureService == null || !captureService.isEnabled()) {
            Logger.info(TAG, "%s, service disable", url);
            return chain.proceed(request);
        } else if (ignored) {
            Logger.info(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }

        // Get call-associated resourceId from ResourceEventListener instead of random UUID
        String id = ResourceEventListener.Factory.getResourceId(chain.call());

        // A missing id falls back to a random UUID, so the resource is still recorded, under an id
        // created only here.
        if (id == null) {
            Logger.error(TAG, "resourceId not found for call: %s. Generating new one.", url);
            // Fallback to random UUID if resourceId not found (shouldn't happen normally)
            id = UUID.randomUUID().toString();
        }
        Logger.debug(TAG, "intercept id: %s", id);
        // 1. 此url是否需要被劫持
        Span span = ResourceManager.getInstance().startResource(id, request.url().toString());

        UrlDecision decision = this.urlFilter.getDecision(url);
        Headers headers = request.headers();
        Map<String, List<String>> traceHeaders = headers == null ? null : headers.toMultimap();
        boolean alreadyTraceContext = this.urlFilter.hasTraceHeader(traceHeaders, span);
        // 3. header头未注入且需要抓取 -> 注入
        // 4. 注入trace header
        Request finalRequest = request;
        if (decision.shouldCapture && !alreadyTraceContext) {
            // Each trace header is added to a builder copied from the original and built into a
            // new Request, which replaces request for proceed and for the params below.
            request = TraceInjector.injectTrace(request, Uri.parse(request.url().toString()), span, decision.traceProtocol, new TraceInjector.TraceCarrier() {
                @Override
                public <T> T create() {
                    return (T) finalRequest.newBuilder();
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
        // The finally block removes the call's id mapping whether proceed returns or throws; the
        // local id still keys the params added afterwards.
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            ioException = e;
            if (ignored)
                throw new IOException(e);
        } finally {
            // Remove the call's resourceId mapping
            ResourceEventListener.Factory.removeResourceId(chain.call());
        }

        ResourceParams resourceParams = buildResourceParams(request, response, ioException);

        ResourceManager.getInstance().addResourceParams(id, resourceParams);

        // The original exception is rethrown only after its params are recorded.
        if (ioException != null) {
            throw ioException;
        }
        return response;
    }
}
