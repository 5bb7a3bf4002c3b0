package com.tordenix.rum.android.sdk.tracker;

import android.app.Activity;
import android.content.Context;

// TODO(#3): measure load times and drive AppStartCounter.
public class ActivityTracker {

    public void onPreCreated(Activity activity, String key) {
    }

    public void onPostCreated(Activity activity, String key) {
    }

    public void recordLoadTime(String key, long loadTime) {
    }

    public void onDestroyed(Context context) {
    }

    public void markStarted() {
    }

    public void onStarted(Activity activity) {
    }

    public void onResumed(Activity activity) {
    }

    public void markStopped() {
    }

    public void onPreAttached(Context context, String key) {
    }

    public void onViewCreated(Context context, String key) {
    }
}
