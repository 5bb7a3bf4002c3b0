/*
 * Turns activity lifecycle callbacks into view and app-state events. After onInstall registers the
 * object with the Application, each callback rebuilds a per-activity view key and passes create,
 * start, resume and destroy timing to an ActivityTracker. Resume and pause open and close the
 * matching view in ViewManager. A static count of started activities drives foreground and
 * background transitions. The time the count reaches zero is kept, so a later return to the
 * foreground after a long enough gap resets the session and asks ConfigManager to update the
 * config.
 */
package com.tordenix.rum.capture.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.tracker.ActivityTracker;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.config.ConfigManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives callbacks only between onInstall and onUninstall; the pre- and post-created callbacks
 * are delivered only on API 29 and above.
 */
public class CaptureActivityLifecycleService extends BaseCapture implements Application.ActivityLifecycleCallbacks {
    public static CaptureActivityLifecycleService instance;

    public final String integrationName = "ActivityLifecycleIntegration";
    public final Application application;

    /**
     * Activities between onActivityStarted and onActivityStopped; reaching 1 after an increment
     * marks a return from the background, and reaching 0 after a decrement marks going to the
     * background.
     */
    public static AtomicInteger foregroundCount = new AtomicInteger(0);

    /**
     * onActivityStopped decrements only for activities found here, so a stop for an activity that
     * started before registration leaves the count alone.
     */
    public static List<Activity> startedActivities = new LinkedList<>();
    /**
     * SyncClock.elapsedTime() at the last drop to zero started activities; while it is still 0 the
     * config-reset check is skipped.
     */
    public static long lastBackgroundTime = 0;
    // Time in background after which the config is reset
    private static final long CONFIG_RESET_INTERVAL = AgentConstants.ONE_MINUTE_NANOS;

    public boolean enabled;

    public final ActivityTracker activityTracker = new ActivityTracker();

    /**
     * Any context that is not the Application is rejected, because onInstall registers the
     * lifecycle callbacks on it.
     */
    public CaptureActivityLifecycleService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options, new CaptureActivityLifecyclePipeline(sdkContext, options));
        Context context = sdkContext.getContext();
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be an instance of Application");
        }
        this.application = (Application) context;
        Objects.requireNonNull(application, "Application context cannot be null");
    }

    public static CaptureActivityLifecycleService newInstance(SdkContext sdkContext, CaptureOptions options) {
        return new CaptureActivityLifecycleService(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "activity";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onActivityPreStarted(Activity activity) {
        // no-op
    }

    public static void openView(String name, String viewKey) {
        ViewManager.InstanceHolder.INSTANCE.onViewResumed(name, "activity", viewKey);
    }

    /**
     * Fires just before the activity's onCreate; with onActivityPostCreated under the same view
     * key, the tracker can time onCreate.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onActivityPreCreated(Activity activity, @Nullable Bundle bundle) {
        String name = simpleActivityName(activity);
        // The view key must be rebuilt the same way in every callback so that open and close
        // events for one activity match.
        String viewKey = buildViewKey(name, activity);
        activityTracker.onPreCreated(activity, viewKey);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onActivityPostCreated(Activity activity, @Nullable Bundle bundle) {
        String viewKey = buildViewKey(simpleActivityName(activity), activity);
        activityTracker.onPostCreated(activity, viewKey);
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        activityTracker.onDestroyed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // 早期版本没有回调
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Without the pre/post created callbacks no duration can be measured, so 0 is recorded
            // as the load time under the same key.
            String name = simpleActivityName(activity);
            String viewKey = buildViewKey(name, activity);
            activityTracker.recordLoadTime(viewKey, 0);
            Logger.warn(integrationName, "API < 29, cannot accurately measure onCreate time for: " + name);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The tracker hears of the start before the count changes, and onStarted runs only after
        // any foreground switch is handled.
        activityTracker.markStarted();
        startedActivities.add(activity);
        foregroundCount.incrementAndGet();
        Logger.debug(integrationName, "[onActivityStarted] foregroundCount = " + foregroundCount);
        // 从后台切回前台
        if (foregroundCount.get() == 1) {
            // The gap compares two SyncClock.elapsedTime() values, so CONFIG_RESET_INTERVAL is in that
            // clock's unit.
            if (lastBackgroundTime > 0 && SyncClock.elapsedTime() - lastBackgroundTime > CONFIG_RESET_INTERVAL) {
                // The session is reset first and then the config is refreshed; a first launch
                // never gets here because lastBackgroundTime is still 0.
                Logger.info(integrationName, "[CaptureActivityLifecycleService] config reset");
                SessionManager.reset();
                ConfigManager.getInstance().updateConfig();
            }
            // Sent on every 0-to-1 transition, whether or not the config was reset.
            ViewManager.InstanceHolder.INSTANCE.onAppStateChanged("foreground");
        }
        activityTracker.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String name = simpleActivityName(activity);
        String viewKey = buildViewKey(name, activity);
        // Opening the view is posted to the decor view's queue, so ViewManager sees it in a later
        // main-thread message, after this callback returns.
        activity.getWindow().getDecorView().post(() -> {
            openView(name, viewKey);
        });
        activityTracker.onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String viewKey = buildViewKey(simpleActivityName(activity), activity);
        Logger.debug(integrationName, "close view: %s ", viewKey);
        // Closes under the same key that onActivityResumed opened, so each resume/pause pair of
        // one activity instance matches.
        ViewManager.InstanceHolder.INSTANCE.onViewPaused(viewKey);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities.contains(activity)) {
            startedActivities.remove(activity);
            foregroundCount.decrementAndGet();
            activityTracker.markStopped();
        }
        Logger.debug(integrationName, "[onActivityStopped] foregroundCount = " + foregroundCount);
        // 后台
        if (foregroundCount.get() == 0) {
            // Every stop that leaves the count at 0 overwrites this time, including a stop of an
            // untracked activity while none are started.
            lastBackgroundTime = SyncClock.elapsedTime();
            ViewManager.InstanceHolder.INSTANCE.onAppStateChanged("background");
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onInstall(PageRecord pageRecord) {
        Logger.verbose(integrationName, "[CaptureActivityLifecycleService] start install");
        // Nothing before this call is observed, which is why stops of earlier activities are
        // filtered through startedActivities.
        application.registerActivityLifecycleCallbacks(this);
        Logger.verbose(integrationName, "[CaptureActivityLifecycleService] end install");
    }

    @Override
    public void onUninstall(PageRecord pageRecord) {
        Logger.verbose(integrationName, "[CaptureActivityLifecycleService] start uninstall");
        application.unregisterActivityLifecycleCallbacks(this);
        Logger.verbose(integrationName, "[CaptureActivityLifecycleService] end uninstall");
    }

    public final String simpleActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * The identity hash keeps two live instances of one class apart; for example, a MainActivity
     * whose identity hash is 42 gets MainActivity_activity_42.
     */
    public static String buildViewKey(String simpleActivityName, Activity activity) {
        return simpleActivityName + "_activity_" + System.identityHashCode(activity);
    }

}
