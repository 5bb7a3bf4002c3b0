/*
 * Application-level interceptor that records one resource per captured request. It takes the
 * resource id the event-listener factory stored for the Call, starts a record and may inject trace
 * headers. It then runs the rest of the chain and attaches request and response details to the
 * record. When the service is not installed, is disabled, or the URL is ignored, the request
 * passes through unchanged and nothing is recorded. An IOException from the chain is rethrown only
 * after its details have been recorded.
 */
package com.tordenix.rum.android.sdk.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.trace.RequestModifier;
import com.tordenix.rum.android.sdk.util.ExceptionUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.record.ResourceRecord;
import com.tordenix.rum.android.sdk.resource.ResourceDataFilter;
import com.tordenix.rum.android.sdk.resource.ResourceRecorder;
import com.tordenix.rum.android.sdk.resource.ResourceRule;
import com.tordenix.rum.android.sdk.resource.ResourceUrlHandler;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import androidx.annotation.NonNull;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkhttpResourceInterceptor implements Interceptor {
    public static final String TAG = "OkhttpResourceInterceptor";

    /**
     * Optional hook. When set, failures go to its onFailure instead of the error fields, and its
     * properties are merged into the params. addResourceInterceptor passes null.
     */
    public final Listener listener;

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    public static final int maxBodySize = 32 * 1024 * 1024;

    public final ResourceUrlHandler urlHandler;

    public OkhttpResourceInterceptor(Listener listener, ResourceUrlHandler urlHandler) {
        this.listener = listener;
        this.urlHandler = urlHandler;
    }

    public abstract static class Listener {

        /**
         * One map per listener, shared by every request this interceptor handles; buildParams
         * copies its entries into each ResourceParams.
         */
        public final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();

        public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> properties);

        public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> properties) throws IOException;

        public abstract void onFailure(Exception exception, ConcurrentHashMap<String, Object> properties);

        public static ConcurrentHashMap getProperties(Listener listener) {
            return listener.properties;
        }
    }

    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();

        // Computed before the service check but acted on only after it, so when the service is off
        // that reason is the one logged.
        boolean shouldIgnore = this.urlHandler.shouldIgnore(url);

        CaptureOkHttp3Service service = CaptureOkHttp3Service.getInstance();
        if(service == null || !service.isEnabled()) {
            Logger.info(TAG, "%s, service disable", url);
            return chain.proceed(request);
        }

        if(shouldIgnore) {
            Logger.info(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }

        String resourceId = ResourceEventListener.ResourceEventListenerFactory.getResourceId(chain.call());
        // Null when the client's event-listener factory is not a ResourceEventListenerFactory, or
        // when that factory removed the id at create time. A fresh UUID still lets the record be
        // started and updated here.
        if (resourceId == null) {
            Logger.warn(TAG, "resourceId not found for call: %s. Generating new one.", url);
            resourceId = UUID.randomUUID().toString();
        }

        Logger.debug(TAG, "intercept id: %s", resourceId);
        ResourceRecord resourceRecord = ResourceRecorder.getInstance().startResource(resourceId, request.url().toString());

        // The rule is dereferenced without a null check, so getRule must return a rule for every
        // URL that reaches this point.
        ResourceRule rule = this.urlHandler.getRule(url);
        // 全链路头注入（用户想要不注入）
        Map headerMap = request.headers() == null ? null : request.headers().toMultimap();
        boolean doNotInject = this.urlHandler.skipInjection(headerMap, resourceRecord);
        if (rule.injectEnabled && !doNotInject) {
            // request is reassigned just below, so the anonymous adapter needs this final copy;
            // its builders start from the request as it was before injection.
            final Request originalRequest = request;
            request = RequestModifier.injectTraceHeaders(request, Uri.parse(request.url().toString()), resourceRecord, rule.injectOptions, new RequestModifier.RequestBuilderAdapter() {
                @Override
                @SuppressWarnings("unchecked")
                public  <T> T newBuilder() {
                    return (T) originalRequest.newBuilder();
                }

                @Override
                public <T> T build(T builder) {
                    return (T) ((Request.Builder) builder).build();
                }

                @Override
                public <T> void addHeader(T builder, String key, String value) {
                    ((Request.Builder) builder).addHeader(key, value);
                }
            });
        }

        Response response = null;
        IOException exception = null;
        // The failure is held rather than thrown, so buildParams and updateParams still run for a
        // failed request; it is rethrown below.
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            if(shouldIgnore) {
                throw new IOException(e);
            }
            exception = e;
        } finally {
            // Runs on success and failure alike, so the static id map does not keep this Call
            // after it has been intercepted.
            ResourceEventListener.ResourceEventListenerFactory.removeResourceId(chain.call());
        }

        ResourceParams resourceParams = buildParams(request, response, exception);
        ResourceRecorder.getInstance().updateParams(resourceId, resourceParams);

        if (exception != null) {
            throw exception;
        }

        return response;
    }

    /**
     * On failure the response is null, so every response field is left unset. Only the request
     * data plus the error text, or the listener callback, is filled in.
     */
    public final ResourceParams buildParams(Request request, Response response, IOException exception) throws IOException {
        String url = request.url().toString();

        ResourceParams params = new ResourceParams();
        params.url = url;
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();

        SdkContext rumContext = SdkContext.getInstance();
        // Without an SdkContext or a filter config there is no filter. Request and response bodies
        // are then recorded as null and the filtered header fields stay unset.
        ResourceDataFilter bodyFilter =
                rumContext != null && rumContext.getResourceFilterConfig() != null ?
                        new ResourceDataFilter<>(rumContext.getResourceFilterConfig()) :
                        null;

        if (bodyFilter != null) {
            params.filteredRequestHeaders = bodyFilter.filterRequestHeaders(params.requestHeaderMap);
        }

        // 处理请求体
        if (bodyFilter != null) {
            params.requestBody = bodyFilter.captureRequestBody(request);
        }else {
            params.requestBody = null;
        }

        if (exception == null) {
            params.responseHeaderMap = response.headers().toMultimap();

            params.responseContentType = response.header("Content-Type");
            params.responseConnection = response.header("Connection");
            String contentLength = response.header("Content-Length");
            // A missing, empty or non-numeric Content-Length is recorded as 0.
            try {
                // A header of "1234" gives 1234, and a null or empty header becomes "0" and gives
                // 0. "abc" falls through to the catch and also gives 0.
                params.responseContentLength = Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);
            } catch (NumberFormatException e) {
                params.responseContentLength = 0;
            }
            params.resourceStatus = response.code();
            if (bodyFilter != null) {
                params.filteredResponseHeaders = bodyFilter.filterResponseHeaders(params.responseHeaderMap);
            }

            if (bodyFilter != null) {
                params.responseBody = bodyFilter.captureResponseBody(response);
            }else {
                params.responseBody = null;
            }
        } else {
            // With a listener, the error stack and message are not stored on params; the listener
            // only receives the exception.
            if (listener != null) {
                listener.onFailure(exception, Listener.getProperties(listener));
            } else {
                params.requestErrorStack = ExceptionUtils.getStackTrace(exception);
                params.requestErrorMsg = ExceptionUtils.getMessage(exception);
            }
        }

        // 添加 Listener 的属性
        if (listener != null) {
            // Entries are added on top of any property map already present, and putAll overwrites
            // keys that collide.
            if(params.property == null) params.property = new HashMap<>();
            ConcurrentHashMap inputProperties = Listener.getProperties(listener);
            if(inputProperties != null) params.property.putAll(inputProperties);
        }
        return params;
    }
}
