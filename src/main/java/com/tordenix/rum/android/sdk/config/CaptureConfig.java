/*
 * Holds one named capture setting: a name, a sample rate, a maximum count, an on/off switch and a
 * list of resource records, each reachable as a public field or through its getter and setter.
 */
package com.tordenix.rum.android.sdk.config;

import java.util.List;

public class CaptureConfig {
    public String name;

    public double sampleRate;

    public int maxCount;
    public boolean enabled;
    /**
     * Null until setItems is called; getItems returns this same list, so changes made through it
     * show up here.
     */
    public List<ResourceRecord> items;

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getName() {
        return name;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ResourceRecord> getItems() {
        return items;
    }

    public void setItems(List<ResourceRecord> items) {
        this.items = items;
    }
}
