/*
 * Pairs a name with a set of feature flags; flags stays null until setFlags is called.
 */
package com.tordenix.rum.android.sdk.config;

public class ConfigEntry {
    public String name;

    public FeatureFlags flags;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FeatureFlags getFlags() {
        return flags;
    }

    public void setFlags(FeatureFlags flags) {
        this.flags = flags;
    }

}
