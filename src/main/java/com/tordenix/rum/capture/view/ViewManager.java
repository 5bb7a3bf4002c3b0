package com.tordenix.rum.capture.view;

import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.tracker.ActivityTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The one open view. Opening a view closes the one that is open; each open and close is reported
 * as a view event, the open with the load time ActivityTracker measured for the view's key, the
 * close with the time spent in it. Times are reported in milliseconds.
 */
public class ViewManager {
    public static final String TAG = "ViewManager";

    /**
     * The open view, or a null key when none is open; openedAt is in SyncClock.now() nanoseconds.
     */
    public String openKey;
    public String openName;
    public String openType;
    public long openedAt;

    public static class ViewTracker {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public static ViewManager getInstance() {
        return ViewTracker.INSTANCE;
    }

    public synchronized void onViewResumed(String name, String type, String key) {
        if (openKey != null) {
            close();
        }
        openKey = key;
        openName = name;
        openType = type;
        openedAt = SyncClock.now();
        Map<String, Object> attributes = viewAttributes();
        // A load is reported once, with the first open after it was measured.
        Long loadTime = ActivityTracker.loadTimes.remove(key);
        if (loadTime != null) {
            attributes.put(AttributeKeys.VIEW_LOAD_EVENT, loadTime / 1000 / 1000);
        }
        Logger.debug(TAG, "open view: %s", key);
        CaptureOptions.report("view.open", attributes);
    }

    /**
     * Closes the view with this key when it is the open one; a view that another has already
     * closed is not reported again.
     */
    public synchronized void onViewPaused(String key) {
        if (key != null && key.equals(openKey)) {
            close();
        }
    }

    public void onAppStateChanged(String state) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(AttributeKeys.TIMESTAMP, SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.APPLICATION);
        attributes.put(AttributeKeys.APPLICATION_STATE, state);
        CaptureOptions.report("app.state", attributes);
    }

    private void close() {
        Map<String, Object> attributes = viewAttributes();
        attributes.put(AttributeKeys.VIEW_TIME_SPENT, (SyncClock.now() - openedAt) / 1000 / 1000);
        Logger.debug(TAG, "close view: %s", openKey);
        openKey = null;
        CaptureOptions.report("view.close", attributes);
    }

    private Map<String, Object> viewAttributes() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(AttributeKeys.TIMESTAMP, SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.VIEW);
        attributes.put(AttributeKeys.VIEW_ID, openKey);
        attributes.put(AttributeKeys.VIEW_NAME, openName);
        attributes.put(AttributeKeys.VIEW_TYPE, openType);
        return attributes;
    }
}
