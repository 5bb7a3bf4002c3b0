package com.tordenix.rum.capture.view;

// TODO(#3): open and close views, report view and application events.
public class ViewManager {

    public static class ViewTracker {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public static ViewManager getInstance() {
        return ViewTracker.INSTANCE;
    }

    public void onViewResumed(String name, String type, String key) {
    }

    public void onViewPaused(String key) {
    }

    public void onAppStateChanged(String state) {
    }
}
