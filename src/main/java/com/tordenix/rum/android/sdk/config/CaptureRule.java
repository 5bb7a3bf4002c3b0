/*
 * Pairs a name with a FeatureFlags options object through plain getters and setters; neither value
 * is checked or filled in here.
 */
package com.tordenix.rum.android.sdk.config;

public class CaptureRule {
    public String name;
    public FeatureFlags options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FeatureFlags getOptions() {
        return options;
    }

    public void setOptions(FeatureFlags options) {
        this.options = options;
    }
}
