/*
 * Plugs OkHttp2 request capture into the SDK's capture framework. onInstall publishes this service
 * through the static instance and onUninstall clears it; OkHttp2ResourceInterceptor reads that
 * field on every request to decide whether to record. newCall and newCallWithInterceptor attach
 * the interceptor to the caller's client once and then create the call. create pairs the service
 * with a fresh OkHttp2Pipeline, the pipeline type the constructor requires.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.network.DefaultUrlFilter;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public class OkHttp2CaptureService extends BaseCapture {

    public static final String TAG = "CaptureOkHttp2Service";

    /**
     * Null before install and after uninstall; while it is null the interceptor passes requests
     * through without recording them.
     */
    public static OkHttp2CaptureService instance;
    public final OkHttp2Pipeline pipeline;

    public OkHttp2CaptureService(SdkContext context, CaptureOptions captureOptions, ICapturePipeline<?> pipeline) {
        super(context, captureOptions, pipeline);
        // The cast makes construction fail with ClassCastException if any pipeline other than an
        // OkHttp2Pipeline is passed.
        this.pipeline = (OkHttp2Pipeline) pipeline;
    }

    public static OkHttp2CaptureService create(SdkContext context, CaptureOptions captureOptions) {
        return new OkHttp2CaptureService(context, captureOptions, new OkHttp2Pipeline(context, captureOptions));
    }

    public static OkHttp2CaptureService getInstance() {
        return instance;
    }

    /**
     * The interceptor goes in at index 0 of the client's own interceptor list, so it runs before
     * the others and stays on the client for every later call. The instanceof scan stops repeated
     * calls from adding a second copy; calls from several threads take their turn at it.
     */
    public static synchronized com.squareup.okhttp.Call newCallWithInterceptor(OkHttpClient client, Request request) {
        boolean hasOkhttpResourceInterceptor = false;
        for (Interceptor interceptor : client.interceptors())
            if (interceptor instanceof OkHttp2ResourceInterceptor) {
                hasOkhttpResourceInterceptor = true;
                break;
            }

        // The DefaultUrlFilter is built from the context current at the first call, and it stays
        // on the client for all later calls.
        if (!hasOkhttpResourceInterceptor)
            client.interceptors().add(0, new OkHttp2ResourceInterceptor(new DefaultUrlFilter(SdkContext.current())));
        else
            Logger.info(TAG, "Skip OkHttp2ResourceInterceptor setting");

        return client.newCall(request);
    }

    /**
     * 确保client带有资源拦截器后创建call
     */
    public static com.squareup.okhttp.Call newCall(OkHttpClient client, Request request) {

        return OkHttp2CaptureService.newCallWithInterceptor(client, request);
    }


    @Override
    public String captureName() {
        return "okhttp2";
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
