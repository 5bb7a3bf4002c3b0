/*
 * Groups resource records under one enabled switch, with a getter and setter for each field.
 */
package com.tordenix.rum.android.sdk.config;

import java.util.ArrayList;
import java.util.List;

public class CaptureGroup {
    public boolean enabled;
    /**
     * Starts as an empty list rather than null; setItems replaces the reference and getItems
     * returns it directly, so callers share one list.
     */
    public List<ResourceRecord> items = new ArrayList<>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<ResourceRecord> getItems() {
        return items;
    }

    public void setItems(List<ResourceRecord> items) {
        this.items = items;
    }
}
