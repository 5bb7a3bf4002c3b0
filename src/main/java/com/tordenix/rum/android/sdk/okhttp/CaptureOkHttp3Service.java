package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.instrumentation.InstrumentationContext;
import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.CaptureConfig;
import com.tordenix.rum.android.sdk.resource.DefaultResourceUrlHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;

import unnamed.bf1;
import unnamed.ft3;

public class CaptureOkHttp3Service extends CaptureService {
    public static final String TAG = "CaptureOkHttp3Service";
    /**
     * Set by onInstall and cleared by onUninstall. wrapClient, the interceptor and the listener
     * factory read it to decide whether to capture.
     */
    public static CaptureOkHttp3Service instance;
    public final OkHttp3CapturePipeline pipeline;

    public CaptureOkHttp3Service(SdkContext rumContext, InstrumentationContext instType, ICapturePipeline<?> pipeline) {
        super(rumContext, instType, pipeline);
        // The pipeline must be an OkHttp3CapturePipeline or this cast throws ClassCastException;
        // create() always passes one.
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

    public static ft3 wrapClient(ft3.a builder) {
        if (instance == null) {
            // When the service is not installed, the builder is built as is and nothing is added.
            return builder.f();
        } else {
            return addResourceInterceptor(builder);
        }
    }

    public static CaptureOkHttp3Service getInstance() {
        return instance;
    }

    /**
     * Puts an OkhttpResourceInterceptor last in the list from g0(), then wraps the built client's
     * bf1.c unless it is already a ResourceEventListenerFactory. Calling this again on a wrapped
     * client adds no second factory.
     */
    public static ft3 addResourceInterceptor(ft3.a builder) {
        int position = -1;
        OkhttpResourceInterceptor existingInterceptor = null;

        for (int i = 0; i < builder.g0().size(); i++) {
            if (builder.g0().get(i) instanceof OkhttpResourceInterceptor) {
                existingInterceptor = (OkhttpResourceInterceptor) builder.g0().get(i);
                position = i;
                break;
            }
        }

        // This index is taken before any add, so it is where the found interceptor must already be
        // to stay put. Example: [A, R, B] gives position 1 and lastPosition 2, so R is moved and
        // the list becomes [A, B, R].
        int lastPosition = builder.g0().size() - 1;

        if (existingInterceptor == null) {
            builder.g0().add(new OkhttpResourceInterceptor(null,
                    new DefaultResourceUrlHandler(SdkContext.getInstance())));
            Logger.info(TAG, "Added OkhttpResourceInterceptor at the end of interceptor chain");
        } else if (position != lastPosition) {
            builder.g0().remove(position);
            builder.g0().add(existingInterceptor);
            Logger.info(TAG, "Moved OkhttpResourceInterceptor from position " + position + " to the end");
        } else {
            Logger.info(TAG, "OkhttpResourceInterceptor already at the end, position: " + position);
        }

        ft3 client = builder.f();

        bf1.c originalFactory = client.R();

        // 如果originalFactory不是ResourceEventListenerFactory，则添加一个。
        if (!(originalFactory instanceof ResourceEventListener.ResourceEventListenerFactory)) {
            ft3.a resultBuilder = client.b0();
            resultBuilder.u(new ResourceEventListener.ResourceEventListenerFactory(
                    true,
                    new DefaultResourceUrlHandler(SdkContext.getInstance()),
                    originalFactory
            ));
            return resultBuilder.f();
        } else {
            // 已经存在一个ResourceEventListenerFactory包装器
            Logger.info(TAG, "Skip default ResourceEventListener.Factory setting");
            return client;
        }
    }
}
