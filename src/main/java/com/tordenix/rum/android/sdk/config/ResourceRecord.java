/*
 * Holds one resource load's details: host, content type, header strings, duration and cached and
 * succeeded flags, each a public field with a getter and setter that read or write it directly.
 */
package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * Plain holder. Fields stay at null, 0 or false until set; headers is not created here.
 */
public class ResourceRecord {
    public String host;
    public String contentType;
    public List<String> headers;
    /**
     * No unit or range is enforced; the value is stored exactly as passed.
     */
    public double duration;
    public boolean cached;
    public boolean succeeded;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so a null argument leaves headers
     * null.
     */
    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
