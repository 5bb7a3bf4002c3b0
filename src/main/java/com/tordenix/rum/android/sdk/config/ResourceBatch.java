/*
 * Holds a list of ResourceRecord items plus a ready flag. The constructor starts an empty list, so
 * getItems is non-null unless setItems is given null; ready starts false.
 */
package com.tordenix.rum.android.sdk.config;

import java.util.ArrayList;
import java.util.List;

public class ResourceBatch {
    public List<ResourceRecord> items;
    public boolean ready;

    public ResourceBatch() {
        this.items = new ArrayList<>();
    }

    public List<ResourceRecord> getItems() {
        return items;
    }

    public void setItems(List<ResourceRecord> items) {
        this.items = items;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
