/*
 * Singleton that tracks open views and reports view and app-state events. Every method that
 * touches openViews is synchronized on the instance. onViewResumed records the view and reports
 * its open, taking the load time ActivityTracker stored for the same key. onViewPaused removes the
 * view and reports how long it stayed open. currentView returns the latest entry, and
 * onAppStateChanged reports the app state without touching the map.
 */
package com.tordenix.rum.capture.view;

import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.tracker.ActivityTracker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The open views, by key: an activity and the fragments it shows are open at once. Each open and
 * close is reported as a view event, the open with the load time ActivityTracker measured for the
 * view's key, the close with the time spent in it. Times are reported in milliseconds.
 */
public class ViewManager {
    public static final String TAG = "ViewManager";

    /**
     * The open views by key, in the order they opened; openedAt is in SyncClock.now() nanoseconds.
     */
    public final Map<String, OpenView> openViews = new LinkedHashMap<>();

    public static class OpenView {
        public String name;
        public String type;
        public long openedAt;
    }

    public static class InstanceHolder {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public static ViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Resuming a key that is already open replaces its entry and resets openedAt. LinkedHashMap
     * keeps the key's original insertion position, though, so currentView's order is unaffected.
     */
    public synchronized void onViewResumed(String name, String type, String key) {
        OpenView view = new OpenView();
        view.name = name;
        view.type = type;
        view.openedAt = SyncClock.now();
        openViews.put(key, view);
        Map<String, Object> attributes = viewAttributes(key, view);
        // A load is reported once, with the first open after it was measured.
        Long loadTime = ActivityTracker.loadTimes.remove(key);
        if (loadTime != null) {
            // Nanoseconds to milliseconds: a stored 1_250_000_000 is reported as 1250.
            attributes.put(AttributeKeys.VIEW_LOAD_EVENT, loadTime / 1000 / 1000);
        }
        Logger.debug(TAG, "open view: %s", key);
        CaptureOptions.report("view.open", attributes);
    }

    /**
     * Closes the open view with this key; a key that is not open reports nothing.
     */
    public synchronized void onViewPaused(String key) {
        // A null key is treated like a key that is not open, so it reports nothing.
        OpenView view = key == null ? null : openViews.remove(key);
        if (view == null) {
            return;
        }
        Map<String, Object> attributes = viewAttributes(key, view);
        // Time spent is the clock now minus openedAt: opened at 2_000_000_000 and closed at
        // 5_500_000_000 gives 3500 ms.
        attributes.put(AttributeKeys.VIEW_TIME_SPENT, (SyncClock.now() - view.openedAt) / 1000 / 1000);
        Logger.debug(TAG, "close view: %s", key);
        CaptureOptions.report("view.close", attributes);
    }

    /**
     * The open view that opened last, or null when none is open.
     */
    public synchronized Map.Entry<String, OpenView> currentView() {
        Map.Entry<String, OpenView> current = null;
        // A LinkedHashMap offers no direct access to its last entry, so the loop walks to it; an
        // empty map leaves the result null.
        for (Map.Entry<String, OpenView> view : openViews.entrySet()) {
            current = view;
        }
        return current;
    }

    /**
     * Not synchronized, because it reads and writes no shared state.
     */
    public void onAppStateChanged(String state) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(AttributeKeys.TIMESTAMP, SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.APPLICATION);
        attributes.put(AttributeKeys.APPLICATION_STATE, state);
        CaptureOptions.report("app.state", attributes);
    }

    private Map<String, Object> viewAttributes(String key, OpenView view) {
        Map<String, Object> attributes = new HashMap<>();
        // The timestamp is taken when the event is reported, not when the view opened.
        attributes.put(AttributeKeys.TIMESTAMP, SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.VIEW);
        attributes.put(AttributeKeys.VIEW_ID, key);
        attributes.put(AttributeKeys.VIEW_NAME, view.name);
        attributes.put(AttributeKeys.VIEW_TYPE, view.type);
        return attributes;
    }
}
