/*
 * Creates a fresh carrier from the caller's TraceCarrier and lets an injector chosen by type write
 * the span's fields into it. It then adds a tracestate entry built from an SDK tag and the app id.
 * It returns whatever TraceCarrier.extract makes of the filled carrier.
 */
package com.tordenix.rum.android.sdk.trace;

import android.net.Uri;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.span.Span;

/**
 * Tracer的protocol： 目标：注入 tracer 的操作。
 */
public class TraceInjector {
    public static final String TAG = "TraceInjector";

    /*
     * header注入操作。
     * 类型为空串时使用 HttpTraceInjector，否则使用默认的注入器。
     */
    public static <T> T injectTrace(T carrier,
                             Uri uri,
                             Span parentSpan,
                             String type,
                             TraceCarrier traceCarrier) {
        // 构造自己的carrier，用于注入服务操作；
        T injectCarrier =
                traceCarrier.create();

        TraceInjectable injector = null;

        // An empty type selects HttpTraceInjector built from the URI, where getPort gives -1 if
        // the URI has no port; any other value goes to TraceInjectorFactory, and a null type
        // throws NullPointerException from the string switch.
        switch (type) {
            case "":
                String url = uri.toString();
                String host = uri.getHost();
                Integer port = uri.getPort();
                injector = HttpTraceInjector.of(url, host, port);
                break;
            default:
                injector = TraceInjectorFactory.create(type);
                break;
        }

        // The lambda adapts TraceCarrier.set to TraceSetter, so injectors never depend on the
        // carrier type.
        injector.inject(injectCarrier, (T target, String key, String value)-> {
            traceCarrier.set(target, key, value);
        }, parentSpan);

        // Added for every type, after the injector has written its fields.
        traceCarrier.set(injectCarrier, "tracestate",
                String.format("alibabacloud_rum=Android/%s/%s_APK", "0.0.0.99-SNAPSHOT",
                SdkContext.ConfigHolder.getInstance().getAppId()));

        // 返回注入完成之后的数据。 业务在自己的系统中，决定数据的处理。
        return traceCarrier.extract(injectCarrier);
    }

    /**
     * The same object flows through create, set and extract in that order, and implementations fix
     * its concrete type through the generic methods.
     */
    public interface TraceCarrier {
        <T> T create();

        <T> void set(T injectCarrier, String key, String value);

        <T> T extract(T injectCarrier);
    }
}
