/*
 * Timings depend on callback order: startLoad on pre-create or pre-attach, endLoad on post-create
 * or view-created, then markStarted, onResumed and markStopped for the app-start timings.
 * Per-instance maps pair each start with its context, so onDestroyed can drop them together.
 * Finished times go to the shared static map. State-changing methods are synchronized on the
 * instance only.
 */
package com.tordenix.rum.android.sdk.tracker;

import android.app.Activity;
import android.content.Context;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.capture.core.application.AppStartCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures how long views take to load (pre-created to post-created for activities, pre-attached
 * to view-created for fragments) and drives AppStartCounter from the activity lifecycle. Every
 * activity service and every fragment-callbacks object has a tracker of its own, so the measured
 * load times are kept in one static map, where ViewManager takes them by view key.
 */
public class ActivityTracker {
    public static final String TAG = "ActivityTracker";

    /**
     * Load times in StartupChecker.currentTime() units (ns), by view key, until the view opens.
     */
    public static final Map<String, Long> loadTimes = new ConcurrentHashMap<>();
    /**
     * The code start whose cold start was uploaded: only the first resume after a mark reports.
     */
    public static long coldStartMark = 0;

    /**
     * Load starts by view key, and the keys measured for each context, forgotten when it is
     * destroyed.
     */
    public final Map<String, Long> loadStarts = new HashMap<>();
    public final Map<Context, List<String>> contextKeys = new HashMap<>();

    /**
     * Counts activities started and not yet stopped; a drop to 0 in markStopped is what marks the
     * app as in the background.
     */
    public int startedCount = 0;
    public boolean background = false;
    /**
     * When the app came back from the background; 0 when no hot start is under way.
     */
    public long hotStartBegin = 0;

    public void onPreCreated(Activity activity, String key) {
        startLoad(activity, key);
    }

    public void onPostCreated(Activity activity, String key) {
        endLoad(key);
    }

    public void onPreAttached(Context context, String key) {
        startLoad(context, key);
    }

    public void onViewCreated(Context context, String key) {
        endLoad(key);
    }

    /**
     * A later time for the same key replaces the earlier one.
     */
    public void recordLoadTime(String key, long loadTime) {
        loadTimes.put(key, loadTime);
    }

    public synchronized void onDestroyed(Context context) {
        // Only keys this tracker measured for the context are dropped, from the static map as
        // well; a context with no measured keys changes nothing.
        List<String> keys = contextKeys.remove(context);
        if (keys != null) {
            for (String key : keys) {
                loadStarts.remove(key);
                loadTimes.remove(key);
            }
        }
    }

    private synchronized void startLoad(Context context, String key) {
        // Starting the same key again restarts its timing, and the key is listed again for the
        // context, which onDestroyed tolerates.
        loadStarts.put(key, StartupChecker.currentTime());
        contextKeys.computeIfAbsent(context, measured -> new ArrayList<>()).add(key);
    }

    private synchronized void endLoad(String key) {
        // An end with no matching start records nothing, and removing the start means a second end
        // is ignored; a start at 1,000,000 ns ended at 4,000,000 ns records 3,000,000.
        Long start = loadStarts.remove(key);
        if (start != null) {
            recordLoadTime(key, StartupChecker.currentTime() - start);
        }
    }

    /**
     * An activity started; the first after the app went to the background begins a hot start.
     */
    public synchronized void markStarted() {
        // Only the first start after the app went to the background sets hotStartBegin; further
        // starts only add to the count.
        if (background) {
            background = false;
            hotStartBegin = StartupChecker.currentTime();
        }
        startedCount++;
    }

    public void onStarted(Activity activity) {
        // markStarted has already seen everything the start needs.
    }

    /**
     * The first resume after AppStartCounter's code start uploads the cold start; the first after
     * a return from the background uploads a hot start.
     */
    public synchronized void onResumed(Activity activity) {
        AppStartCounter counter = AppStartCounter.getInstance();
        long codeStart = counter.getCodeStartTime();
        long now = StartupChecker.currentTime();
        // A code start that was already uploaded equals coldStartMark, so later resumes fall
        // through to the hot-start branch; a code start of 0 means none was recorded.
        if (codeStart > 0 && codeStart != coldStartMark) {
            coldStartMark = codeStart;
            counter.recordColdStart(now - codeStart);
            counter.uploadColdStart();
        } else if (hotStartBegin > 0) {
            counter.uploadHotStart(now - hotStartBegin, codeStart);
        }
        // Cleared on every resume, so one return from the background uploads at most one hot
        // start.
        hotStartBegin = 0;
    }

    /**
     * A started activity stopped; when none is left the app is in the background.
     */
    public synchronized void markStopped() {
        startedCount--;
        if (startedCount == 0) {
            background = true;
            Logger.debug(TAG, "app in background");
        }
    }
}
