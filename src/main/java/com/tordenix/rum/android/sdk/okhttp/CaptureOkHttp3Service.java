/*
 * Installs OkHttp capture as a process-wide singleton and fits client builders with a resource
 * interceptor and an event-listener factory. onInstall stores this service in the static instance
 * field and onUninstall clears it. wrapClient reads that field only once, when the client is
 * built. The interceptor and factory it installs look the service up again on every call through
 * getInstance(). Uninstalling therefore stops capture even on clients that were already wrapped.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.instrumentation.InstrumentationContext;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.DefaultResourceUrlHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public class CaptureOkHttp3Service extends CaptureService {
    public static final String TAG = "CaptureOkHttp3Service";
    /**
     * Shared by every wrapped client; it is null until onInstall runs and null again after
     * onUninstall.
     */
    public static CaptureOkHttp3Service instance;
    public final OkHttp3CapturePipeline pipeline;

    public CaptureOkHttp3Service(SdkContext rumContext, InstrumentationContext instType, ICapturePipeline<?> pipeline) {
        super(rumContext, instType, pipeline);
        // The pipeline must be an OkHttp3CapturePipeline or this cast throws ClassCastException;
        // create always supplies one.
        this.pipeline = (OkHttp3CapturePipeline) pipeline;
    }

    public static CaptureOkHttp3Service create(SdkContext context, InstrumentationContext instType) {
        OkHttp3CapturePipeline wrapper = new OkHttp3CapturePipeline(context, instType);
        return new CaptureOkHttp3Service(context, instType, wrapper);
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
    public void onInstall(CaptureConfig config) {
        instance = this;
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        instance = null;
    }

    /**
     * A builder passed in before install gets a plain client, and that client stays unwrapped even
     * after a later install.
     */
    public static OkHttpClient wrapClient(OkHttpClient.Builder builder) {
        if (instance == null) {
            return builder.build();
        } else {
            return addResourceInterceptor(builder);
        }
    }

    public static CaptureOkHttp3Service getInstance() {
        return instance;
    }

    /**
     * Puts an OkhttpResourceInterceptor last in the list from interceptors(), then wraps the built
     * client's EventListener.Factory unless it is already a ResourceEventListenerFactory. Calling this
     * again on a wrapped client adds no second factory.
     */
    public static OkHttpClient addResourceInterceptor(OkHttpClient.Builder builder) {
        // -1 marks that no OkhttpResourceInterceptor was found; only the first match is used
        // because the loop breaks on it.
        int position = -1;
        OkhttpResourceInterceptor existingInterceptor = null;

        for (int i = 0; i < builder.interceptors().size(); i++) {
            if (builder.interceptors().get(i) instanceof OkhttpResourceInterceptor) {
                existingInterceptor = (OkhttpResourceInterceptor) builder.interceptors().get(i);
                position = i;
                break;
            }
        }

        // Taken before any add, so it indexes the current last element. With [A, R, B], R sits at
        // 1 and the last index is 2, so R is removed and re-added to give [A, B, R]. With [A, R]
        // nothing moves.
        int lastPosition = builder.interceptors().size() - 1;

        if (existingInterceptor == null) {
            builder.interceptors().add(new OkhttpResourceInterceptor(null,
                    new DefaultResourceUrlHandler(SdkContext.getInstance())));
            Logger.info(TAG, "Added OkhttpResourceInterceptor at the end of interceptor chain");
        } else if (position != lastPosition) {
            builder.interceptors().remove(position);
            builder.interceptors().add(existingInterceptor);
            Logger.info(TAG, "Moved OkhttpResourceInterceptor from position " + position + " to the end");
        } else {
            Logger.info(TAG, "OkhttpResourceInterceptor already at the end, position: " + position);
        }

        OkHttpClient client = builder.build();

        // This factory becomes nextFactory of the wrapper, so listeners it creates still receive
        // every event.
        EventListener.Factory originalFactory = client.eventListenerFactory();

        // 如果originalFactory不是ResourceEventListenerFactory，则添加一个。
        if (!(originalFactory instanceof ResourceEventListener.ResourceEventListenerFactory)) {
            // newBuilder carries over the interceptors set up above, so the returned client keeps
            // the OkhttpResourceInterceptor as well.
            OkHttpClient.Builder resultBuilder = client.newBuilder();
            resultBuilder.eventListenerFactory(new ResourceEventListener.ResourceEventListenerFactory(
                    true,
                    new DefaultResourceUrlHandler(SdkContext.getInstance()),
                    originalFactory
            ));
            return resultBuilder.build();
        } else {
            // 已经存在一个ResourceEventListenerFactory包装器
            Logger.info(TAG, "Skip default ResourceEventListener.Factory setting");
            return client;
        }
    }
}
