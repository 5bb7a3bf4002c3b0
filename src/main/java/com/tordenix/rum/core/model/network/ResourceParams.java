/*
 * A plain record whose fields are filled by an interceptor. ResourceManager.report reads its URL,
 * method, status, error message, content length, filtered headers and bodies; a status left at 0
 * counts as a failure there.
 */
package com.tordenix.rum.core.model.network;

import java.util.List;
import java.util.Map;

/**
 * What an interceptor recorded of one request and its response, or of its error.
 */
public class ResourceParams {
    public String url;
    public String resourceMethod;
    public Map<String, List<String>> requestHeaderMap;
    public Map<String, List<String>> filteredRequestHeaders;
    public String requestBody;
    public Map<String, List<String>> responseHeaderMap;
    public Map<String, List<String>> filteredResponseHeaders;
    public String responseContentType;
    public String responseConnection;
    public long responseContentLength;
    public int resourceStatus;
    public String responseBody;
    public String requestErrorStack;
    public String requestErrorMsg;
    public Map<String, Object> property;
}
