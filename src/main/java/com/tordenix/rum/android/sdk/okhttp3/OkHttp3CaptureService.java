/*
 * Plugs OkHttp3 request capture into the SDK's capture framework. onInstall publishes this service
 * through the static instance and onUninstall clears it; OkHttp3ResourceInterceptor checks that
 * field on every request. instrumentClient readies a client builder in two steps. First it places
 * an OkHttp3ResourceInterceptor last among the builder's application interceptors. Then it builds
 * the client and wraps its event listener factory in ResourceEventListener.Factory, from which the
 * interceptor later fetches each call's resource id.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.network.DefaultUrlFilter;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public class OkHttp3CaptureService extends BaseCapture {

    public static final String TAG = "CaptureOkHttp3Service";

    public static OkHttp3CaptureService instance;
    public final OkHttp3Pipeline pipeline;

    public OkHttp3CaptureService(SdkContext context, CaptureOptions captureOptions, ICapturePipeline<?> pipeline) {
        super(context, captureOptions, pipeline);
        this.pipeline = (OkHttp3Pipeline) pipeline;
    }

    public static OkHttp3CaptureService create(SdkContext context, CaptureOptions captureOptions) {
        return new OkHttp3CaptureService(context, captureOptions, new OkHttp3Pipeline(context, captureOptions));
    }

    public static OkHttp3CaptureService getInstance() {
        return instance;
    }

    /**
     * 把资源拦截器放到拦截器链末尾，并装上ResourceEventListener.Factory后构建client
     */
    public static OkHttpClient instrumentClient(OkHttpClient.Builder builder) {
        // 查找是否已经存在OkhttpResourceInterceptor
        OkHttp3ResourceInterceptor existing = null;
        // Stays -1 when no match exists; the scan stops at the first match, so only that one is
        // moved.
        int existingIndex = -1;

        for (int i = 0; i < builder.interceptors().size(); i++) {
            if (builder.interceptors().get(i) instanceof OkHttp3ResourceInterceptor) {
                existing = (OkHttp3ResourceInterceptor)builder.interceptors().get(i);
                existingIndex = i;
                break;
            }
        }

        // Taken before any change. For example, with three interceptors and ours at index 1,
        // lastIndex is 2, so ours is removed and appended, ending at index 2.
        int lastIndex = builder.interceptors().size() - 1;

        // A new interceptor is added with no callback, so its buildResourceParams writes failures
        // into the error fields itself.
        if (existing == null) {
            // 不存在，添加到末尾
            builder.interceptors().add(new OkHttp3ResourceInterceptor(null,
                    new DefaultUrlFilter(SdkContext.current())));
            Logger.info(TAG, "Added OkhttpResourceInterceptor at the end of interceptor chain");
        } else if (existingIndex != lastIndex) {
            // 存在但不在末尾，先移除再添加到末尾
            builder.interceptors().remove(existingIndex);
            builder.interceptors().add(existing);
            Logger.info(TAG, "Moved OkhttpResourceInterceptor from position " + existingIndex + " to the end");
        } else {
            // 已经在末尾，无需处理
            Logger.info(TAG, "OkhttpResourceInterceptor already at the end, position: " + existingIndex);
        }

        // If the factory is already a ResourceEventListener.Factory, this first build is the
        // client returned.
        OkHttpClient okHttpClient = builder.build();

        // Get existing EventListener Factory
        EventListener.Factory existingEventListenerFactory = okHttpClient.eventListenerFactory();

        // Only add if there isn't already a ResourceEventListener.Factory
        if (!(existingEventListenerFactory instanceof ResourceEventListener.Factory)) {
            // builder now refers to a new builder, so the caller's builder keeps the interceptor
            // change but not the listener factory set next.
            builder = okHttpClient.newBuilder();
            builder.eventListenerFactory(new ResourceEventListener.Factory(true, new DefaultUrlFilter(SdkContext
                    .current()), existingEventListenerFactory));
            okHttpClient = builder.build();
        } else {
            Logger.info(TAG, "Skip default ResourceEventListener.Factory setting");
        }

        return okHttpClient;
    }

    /**
     * 使用instrumentClient从builder构建okhttpClient
     */
    public static OkHttpClient instrumentBuilder(OkHttpClient.Builder builder) {
        return OkHttp3CaptureService.instrumentClient(builder);
    }

    @Override
    public String captureName() {
        return "okhttp3";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(PageRecord pageRecord) {
        instance = this;
    }

    @Override
    public void onUninstall(PageRecord pageRecord) {
        instance = null;
    }
}
