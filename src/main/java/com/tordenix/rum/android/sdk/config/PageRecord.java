/*
 * Holds one page's measurements: url, load time, status code, success flag and resource records,
 * each a public field with a getter and setter that touch it directly.
 */
package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * Plain holder. AppConfig.findPageFor uses url as the match key. resources stays null until set.
 */
public class PageRecord {
    public String url;
    public double loadTime;
    /**
     * Kept apart from success; nothing here derives one from the other.
     */
    public int statusCode;
    public boolean success;
    public List<ResourceRecord> resources;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(double loadTime) {
        this.loadTime = loadTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<ResourceRecord> getResources() {
        return resources;
    }

    /**
     * Keeps the caller's list reference, so later edits to it show through getResources.
     */
    public void setResources(List<ResourceRecord> resources) {
        this.resources = resources;
    }
}
