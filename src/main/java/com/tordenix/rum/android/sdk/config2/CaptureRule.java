package com.tordenix.rum.android.sdk.config2;

/**
 * Plain holder; name and options are null until set.
 */
public class CaptureRule {
    public String name;
    public RuleOptions options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RuleOptions getOptions() {
        return options;
    }

    public void setOptions(RuleOptions options) {
        this.options = options;
    }
}
