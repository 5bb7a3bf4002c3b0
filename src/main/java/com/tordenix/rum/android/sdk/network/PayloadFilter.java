/*
 * Wraps the app's Rules so that each of its four hooks runs inside try/catch: the result passes
 * through unchanged, and any Throwable, including a NullPointerException from a null rules object,
 * is logged and becomes null. Callers therefore cannot tell a rule that returned null from one
 * that failed.
 */
package com.tordenix.rum.android.sdk.network;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.List;
import java.util.Map;

/**
 * Applies the app's rules for what of a request's and a response's headers and bodies a resource
 * event keeps. Any exception from the rules gives null, so the request itself goes on.
 *
 * @param <Q> the client's request type
 * @param <R> the client's response type
 */
public class PayloadFilter<Q, R> {
    public static final String TAG = "PayloadFilter";

    /**
     * The app's rules, set on SdkContext for each HTTP client.
     */
    public interface Rules<Q, R> {
        Map<String, List<String>> filterRequestHeaders(Map<String, List<String>> headers);

        Map<String, List<String>> filterResponseHeaders(Map<String, List<String>> headers);

        String extractRequestBody(Q request);

        String extractResponseBody(R response);
    }

    /**
     * If this is null, every call takes the failure path and returns null.
     */
    public final Rules<Q, R> rules;

    public PayloadFilter(Rules<Q, R> rules) {
        this.rules = rules;
    }

    public Map<String, List<String>> filterRequestHeaders(Map<String, List<String>> headers) {
        try {
            // The rule's return value is passed on as is. Throwable, not just Exception, is
            // caught, so errors thrown by app code are caught too.
            return rules.filterRequestHeaders(headers);
        } catch (Throwable t) {
            Logger.e(TAG, "filterRequestHeaders failed: %s", t);
            return null;
        }
    }

    public Map<String, List<String>> filterResponseHeaders(Map<String, List<String>> headers) {
        try {
            return rules.filterResponseHeaders(headers);
        } catch (Throwable t) {
            Logger.e(TAG, "filterResponseHeaders failed: %s", t);
            return null;
        }
    }

    public String extractRequestBody(Q request) {
        try {
            // The same pattern applies to bodies: a failing rule gives a null body.
            return rules.extractRequestBody(request);
        } catch (Throwable t) {
            Logger.e(TAG, "extractRequestBody failed: %s", t);
            return null;
        }
    }

    public String extractResponseBody(R response) {
        try {
            return rules.extractResponseBody(response);
        } catch (Throwable t) {
            Logger.e(TAG, "extractResponseBody failed: %s", t);
            return null;
        }
    }
}
