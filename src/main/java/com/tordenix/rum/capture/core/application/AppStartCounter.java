package com.tordenix.rum.capture.core.application;

import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.clock.SyncClock;

import java.util.HashMap;

/**
 * App startup counter
 */

public class AppStartCounter {
    /**
     * Both fields use 0 to mean "not set"; the upload checks only fire on positive values.
     */
    public static final String TAG = "AppStartCounter";
    /**
     * Holds a duration, not a point in time.
     */
    public long coldStartDuration = 0;
    public long codeStartTime = 0;

    public void reportAppStart(String state, Long duration, Boolean foreground) {
        // The session id is read once, when the report is built, and stored in a final local so
        // the map initializer below can capture it.
        final String sid = SessionManager.sessionId;
        CaptureOptions.report("app.start", new HashMap<String, Object>() {{
            put("timestamp", SyncClock.timestamp());
            put("session.id", sid);
            put("event_type", "application");
            put("application.state", state);
            put("application.duration", duration);
        }});
    }

    /**
     * get code start timeline
     *
     * @return Code start timeline, 0 if not marked
     */
    public long getCodeStartTime() {
        return codeStartTime;
    }

    /**
     * mark code start timeline
     */
    public void markCodeStart() {
        codeStartTime = StartupChecker.currentTime();
        Logger.debug(TAG, "markCodeStartTimeLine");
    }

    /**
     * reset code start timeline
     */
    public void resetCodeStart() {
        codeStartTime = 0;
        Logger.debug(TAG, "resetCodeStartTimeline");
    }

    private AppStartCounter() {
    }

    /**
     * Singleton
     */
    public static class InstanceHolder {
        /**
         * The holder class is initialized on first access, so the instance is created lazily and
         * the JVM's class initialization makes that thread-safe.
         */
        public static final AppStartCounter instance = new AppStartCounter();

        public static AppStartCounter getInstance() {
            return instance;
        }
    }

    /**
     * Get single instance
     *
     * @return Single instance
     */
    public static AppStartCounter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * record app on cold start
     *
     * @param duration Duration
     */
    public void recordColdStart(long duration) {
        coldStartDuration = duration;
        Logger.debug(TAG, "coldStart: %d", duration);
    }

    /**
     * upload cold start app startup
     * Uploads only when both the cold start duration and the code start timeline are set
     */
    public void uploadColdStart() {
        if (coldStartDuration > 0 && codeStartTime > 0) {
            Logger.debug(TAG, "coldStartUpload: %d", coldStartDuration);
            // Integer division by 1000 twice, e.g. 1,500,000,000 becomes 1,500; anything under
            // 1,000,000 reports 0.
            reportAppStart("cold_launch", coldStartDuration / 1000 / 1000, null);
            // Only the duration is cleared, so each recordColdStart is uploaded at most once.
            // codeStartTime stays set.
            coldStartDuration = 0;
        }
    }

    /**
     * upload app hot start up
     *
     * @param duration       Duration
     * @param codeStartStamp codeStartTime has been recorded
     */
    public void uploadHotStart(long duration, long codeStartStamp) {
        // Nothing is cleared here, so every call with positive values reports again.
        if (duration > 0 && codeStartStamp > 0) {
            Logger.debug(TAG, "hotStartUpload: %d", duration);
            reportAppStart("hot_launch", duration / 1000 / 1000, null);
        }
    }
}
