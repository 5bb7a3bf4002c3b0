/*
 * Builds a single propagation value for an HTTP request and writes it into the carrier through the
 * supplied setter. The value combines the parent span's span id and trace id, the session and user
 * ids from IdGenerator, and the request URL, each Base64-encoded. TraceInjector creates instances
 * through of() when the trace type is the empty string.
 */
package com.tordenix.rum.android.sdk.trace;

import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.id.IdGenerator;
import com.tordenix.rum.android.sdk.span.Span;

/**
 * HTTP 请求的 trace 注入。
 */
public class HttpTraceInjector implements TraceInjectable {
    /**
     * Serves as the field key, as the separator between fields and as the result for null input.
     */
    public static final String EMPTY = "";

    public String url;// 其他采集项添加的 url；
    public String host;
    public Integer port;

    public HttpTraceInjector(String url,
                             String host,
                             Integer port) {
        this.url = url;
        this.host = host;
        this.port = port;
    }

    public static HttpTraceInjector of(String url,
                                       String host,
                                       Integer port) {
        return new HttpTraceInjector(url,
                host,
                port);
    }

    /**
     * SDK protocols inject
     *
     * @param carrier         carrier of propagation fields
     * @param setter          carrier 里面要携带数据， setter 是 拼装的函数
     * @param parentSpan      上个采集点，留下来的活动；
     */
    @Override
    public <C> void inject(C carrier,
                           TraceSetter<C> setter,
                           Span parentSpan) {
        // parentSpan must be non-null, since both ids are read from it.
        String parentId = parentSpan.getSpanId();// 上个 SpanId
        String traceId = parentSpan.getTraceId();

        // spanid
        StringBuilder spanId = new StringBuilder(encodeBase64(parentId));

        // traceid
        StringBuilder traceid = new StringBuilder(
                encodeBase64(traceId));

        // sessionid
        StringBuilder sessionid = new StringBuilder(
                encodeBase64(IdGenerator.getSessionId(SdkContext.ConfigHolder.getInstance().getContext())));

        // userid
        StringBuilder userid = new StringBuilder(
                encodeBase64(IdGenerator.getUserId(SdkContext.ConfigHolder.getInstance().getContext())));

        // url
        StringBuilder urlOrHost = new StringBuilder(
                encodeBase64(url == null ? EMPTY : url));

        // The fields go in this order: span id, trace id, session id, user id, URL, then the
        // encoding of an empty string. Because the separators are empty, they are simply
        // concatenated, e.g. span id "a1" and trace id "b2" start the value with "YTE=YjI=".
        setter.set(carrier, EMPTY, spanId
                .append(EMPTY)
                .append(traceid)// trace_id
                .append(EMPTY)
                .append(sessionid)// sessionid
                .append(EMPTY)
                .append(userid)// userid
                .append(EMPTY)
                .append(urlOrHost)// url
                .append(EMPTY)
                .append(encodeBase64(EMPTY))
                .toString());

    }

    /**
     * NO_WRAP keeps the output on one line so it fits in a header; getBytes uses the platform
     * default charset, and null maps to the empty string instead of being encoded.
     */
    public final String encodeBase64(String value) {
        if(value==null){
            return EMPTY;
        }
        return android.util.Base64.encodeToString(value.getBytes(),android.util.Base64.NO_WRAP);
    }

    /**
     * The inverse of encodeBase64 with the same flag; null or empty input gives the empty string.
     */
    public final String decodeBase64(String base64Str){
        if(base64Str==null || base64Str.isEmpty()){
            return EMPTY;
        }
        return new String(android.util.Base64.decode(base64Str,android.util.Base64.NO_WRAP));
    }
}
