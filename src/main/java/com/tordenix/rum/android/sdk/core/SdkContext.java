/*
 * Holds the SDK's shared state and runs its lifecycle. start publishes this instance as current,
 * sets the global app id and version, starts the app-context listeners, builds a CaptureManager
 * registered with ConfigManager and installs every capture service; stop undoes those steps in
 * reverse order. Other code reaches the running SDK through current() or ConfigHolder rather than
 * through a passed reference.
 */
package com.tordenix.rum.android.sdk.core;

import android.app.Application;
import android.content.Context;

import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.callback.EventSink;
import com.tordenix.rum.android.sdk.capture.CaptureManager;
import com.tordenix.rum.android.sdk.config.SdkGlobals;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.network.PayloadFilter;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.config.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK as an app starts it: the Application, the AppConfig with one page per capture service,
 * who the user is, and the listeners that receive every event.
 *
 * <pre>
 * SdkContext sdk = new SdkContext(application, appConfig);
 * sdk.setReportListener(listener);
 * sdk.start();
 * </pre>
 */
public class SdkContext {
    public static final String TAG = "SdkContext";

    public final Application application;
    /**
     * Volatile so that threads reading it on each call, as DefaultUrlFilter does, see a newly
     * assigned config.
     */
    public volatile AppConfig appConfig;
    public String userId;
    public String userName;
    public String userTags;
    /**
     * A ConcurrentHashMap cannot hold null values, which is why setExtraInfo turns a null into a
     * removal.
     */
    public final Map<String, Object> extraInfo = new ConcurrentHashMap<>();
    public PayloadFilter.Rules<com.squareup.okhttp.Request, com.squareup.okhttp.Response> okHttp2PayloadFilter;
    public PayloadFilter.Rules<okhttp3.Request, okhttp3.Response> okHttp3PayloadFilter;
    public ReportListener reportListener;
    public EventSink eventSink;
    public SdkStateListener sdkStateListener;

    public CaptureManager captureManager;
    /**
     * Volatile because capture services read it through isStarted from other threads.
     */
    public volatile boolean started;

    /**
     * The SDK that started last; it stays current after stop, so that late events find it and are
     * dropped.
     */
    public static class ConfigHolder {
        /**
         * Both getters return this same field; they differ only in name.
         */
        public static volatile SdkContext instance;

        public static SdkContext getInstance() {
            return instance;
        }

        public static SdkContext get() {
            return instance;
        }
    }

    public SdkContext(Application application, AppConfig appConfig) {
        this.application = application;
        this.appConfig = appConfig;
    }

    /**
     * Null until some SDK has started.
     */
    public static SdkContext current() {
        return ConfigHolder.instance;
    }

    public synchronized void start() {
        // A second start is ignored, so the CaptureManager is built once per run.
        if (started) {
            return;
        }
        // Set first, so that code running during the install below already finds this instance
        // through current().
        ConfigHolder.instance = this;
        SdkGlobals.setAppId(getAppId());
        SdkGlobals.setAppVersion(readAppVersion());
        AppContextHelper.getInstance(application).startListeners();

        ConfigManager configManager = ConfigManager.getInstance();
        captureManager = new CaptureManager(this, new CaptureOptions(this));
        captureManager.configManager = configManager;
        configManager.addListener(captureManager);
        // Set before installAll so that a service's isEnabled, which needs isStarted, is true as
        // soon as the service is installed.
        started = true;
        captureManager.installAll();
        Logger.info(TAG, "SDK started, app id: %s", getAppId());
        if (sdkStateListener != null) {
            // Called on the starting thread, inside start, after every service is installed.
            sdkStateListener.onSdkReady(this);
        }
    }

    public synchronized void stop() {
        // A stop before start, or a second stop, does nothing.
        if (!started) {
            return;
        }
        // Cleared first, so services stop reporting before they are uninstalled;
        // ConfigHolder.instance is left as it was.
        started = false;
        // Removed before uninstalling, so config changes no longer reach the CaptureManager while
        // its services are uninstalled.
        ConfigManager.getInstance().removeListener(captureManager);
        captureManager.uninstallAll();
        AppContextHelper.getInstance(application).stopListeners();
        if (reportListener != null) {
            // Called on the stopping thread, after every service is uninstalled.
            reportListener.onFinished();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public final String readAppVersion() {
        try {
            return application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as an unknown package name, gives a null version.
            Logger.warn(TAG, "app version unknown: %s", e.getMessage());
            return null;
        }
    }

    public Context getContext() {
        return application;
    }

    public String getAppId() {
        // Null when no config is set.
        return appConfig == null ? null : appConfig.getAppId();
    }

    /**
     * Names the SDK's preferences, "&lt;prefix&gt;_rum".
     */
    public String getPreferencesPrefix() {
        // The package name; callers add the suffix themselves.
        return application.getPackageName();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTags() {
        return userTags;
    }

    public void setUserTags(String userTags) {
        this.userTags = userTags;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    /**
     * Extra properties that custom events and logs carry; a null value removes the key.
     */
    public void setExtraInfo(String key, Object value) {
        // Example: setExtraInfo("tier", null) removes "tier"; setExtraInfo("tier", "gold") adds or
        // replaces it.
        if (value == null) {
            extraInfo.remove(key);
        } else {
            extraInfo.put(key, value);
        }
    }

    public PayloadFilter.Rules<com.squareup.okhttp.Request, com.squareup.okhttp.Response> getOkHttp2PayloadFilter() {
        return okHttp2PayloadFilter;
    }

    public void setOkHttp2PayloadFilter(PayloadFilter.Rules<com.squareup.okhttp.Request, com.squareup.okhttp.Response> filter) {
        this.okHttp2PayloadFilter = filter;
    }

    public PayloadFilter.Rules<okhttp3.Request, okhttp3.Response> getOkHttp3PayloadFilter() {
        return okHttp3PayloadFilter;
    }

    public void setOkHttp3PayloadFilter(PayloadFilter.Rules<okhttp3.Request, okhttp3.Response> filter) {
        this.okHttp3PayloadFilter = filter;
    }

    public ReportListener getReportListener() {
        return reportListener;
    }

    public void setReportListener(ReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    public void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setSdkStateListener(SdkStateListener sdkStateListener) {
        this.sdkStateListener = sdkStateListener;
    }
}
