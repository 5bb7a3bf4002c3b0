/*
 * Holds an app's configuration as a plain bean: id, sample rate, enabled flag, page records,
 * settings and a resource batch. findPageFor chooses the page record that applies to a given
 * capture.
 */
package com.tordenix.rum.android.sdk.config;

import com.tordenix.rum.android.sdk.capture.CaptureTarget;

import java.util.List;

public class AppConfig {
    public String appId;
    public double sampleRate;
    public boolean enabled;
    public List<PageRecord> pages;
    public TimeRange settings;
    public ResourceBatch resourceBatch;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public ResourceBatch getResourceBatch() {
        return resourceBatch;
    }

    public void setResourceBatch(ResourceBatch resourceBatch) {
        this.resourceBatch = resourceBatch;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<PageRecord> getPages() {
        return pages;
    }

    public void setPages(List<PageRecord> pages) {
        this.pages = pages;
    }

    public TimeRange getSettings() {
        return settings;
    }

    public void setSettings(TimeRange settings) {
        this.settings = settings;
    }

    /**
     * Walks pages in list order and returns the first whose URL equals, ignoring case, the
     * capture's type or its name; pages with a null URL are skipped, and null means no match.
     * CaptureNetStateService reports "statechange" for both, so a page with URL "StateChange"
     * matches it.
     */
    public PageRecord findPageFor(CaptureTarget et) {
        for (PageRecord page : this.pages) {
            if (page.getUrl() == null) {
                continue;
            }

            if (page.getUrl().equalsIgnoreCase(et.captureType())) {
                return page;
            }

            if (page.getUrl().equalsIgnoreCase(et.captureName())) {
                return page;
            }
        }

        return null;
    }
}
