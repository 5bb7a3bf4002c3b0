package com.tordenix.rum.capture.resource;

import com.tordenix.rum.android.sdk.span.Span;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

// TODO(#4): collect each request's params and timings and report one resource event.
public class ResourceManager {

    public static class Holder {
        public static final ResourceManager INSTANCE = new ResourceManager();
    }

    public static ResourceManager getInstance() {
        return Holder.INSTANCE;
    }

    public Span startResource(String id, String url) {
        return new Span("00000000000000000000000000000000", "0000000000000000");
    }

    public void addResourceParams(String id, ResourceParams params) {
    }

    public void updateNetStatus(String id, NetStatusBean bean) {
    }

    public void finishResource(String id) {
    }
}
