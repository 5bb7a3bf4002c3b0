/*
 * Builds custom event, custom log and exception records as flat attribute maps and hands each to
 * CaptureOptions.report, keyed by a name the caller supplies. Events and logs merge the global
 * extra map from the SdkContext config with the per-call extra map, then turn the result into a
 * JSON string through serializeExtraInfo under the properties key. Events, logs and custom
 * exceptions each return early when their capture feature reports disabled, while Flutter crashes
 * are reported without such a check. Every record is stamped with SyncClock.timestamp() at the
 * moment its map is built.
 */
package com.tordenix.rum.capture.custom;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordenix.rum.android.sdk.util.StartupChecker;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.custom.CustomCrashCapture;
import com.tordenix.rum.android.sdk.custom.CustomEventCapture;
import com.tordenix.rum.android.sdk.custom.CustomLogCapture;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.SdkContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomSetting
 * setCustomEvent recordCustomLog reportCustomException
 */
public class CustomSetting {

    /**
     * Log tag used only by serializeExtraInfo; setCustomEvent logs under a fixed string of its
     * own, and the other report methods do not log.
     */
    public static String TAG = "CustomSetting";

    /**
     * record the custom event
     */
    public static void setCustomEvent(@NonNull final String name, final String value, final String group, final String snapshots, final Map<String, Object> extra) {

        // When event capture is off, the method returns before reading config, so nothing is
        // merged, logged at info level or reported.
        if (!CustomEventCapture.isFeatureEnabled()) {
            Logger.debug("AlibabaCloudRUM", "<setCustomEvent> feature is disabled");
            return;
        }

        // Global extras go in first and the call's extra second, so on a shared key the call wins:
        // global {env=prod} plus extra {env=test} yields env=test.
        Map<String, Object> globalMap = SdkContext.ConfigHolder.getInstance().getExtraInfo();

        HashMap<String, Object> mergedExtra = new HashMap<>();
        if (globalMap != null) {
            mergedExtra.putAll(globalMap);
        }
        if (extra != null) {
            mergedExtra.putAll(extra);
        }

        // An empty merge is turned into null, so serializeExtraInfo receives null rather than an
        // empty map.
        Map<String, Object> extraInfo = mergedExtra.isEmpty() ? null : mergedExtra;

        final String properties = serializeExtraInfo(extraInfo);

        // Logs the caller's extra map, not the merged one, so global extras do not appear in this
        // line.
        Logger.info("AlibabaCloudRUM", "<setCustomEvent> custom.name: %s, custom.value: %s, custom.group: %s, custom.snapshots: %s, custom.extra: %s",
                name, value, group, snapshots, extra);

        // The event name is both the report key and the custom.name attribute; the double-brace
        // map is an anonymous HashMap subclass that reads the final locals captured above.
        CaptureOptions.report(name, new HashMap<String, Object>() {{
            put("timestamp", SyncClock.timestamp());
            put("event_type", "custom");
            put("custom.name", name);
            put("custom.value", value);
            put("custom.group", group);
            put("custom.snapshots", snapshots);
            put("custom.parent_type", "event");
            put("custom.type", "event");
            put("properties", properties);
        }});

        Logger.info("AlibabaCloudRUM", "<setCustomEvent> end");
    }

    /**
     * record the custom log
     */
    public static void recordCustomLog(@NonNull final String content, String name, String level, final String snapshots, final Map<String, Object> extra) {
        if (!CustomLogCapture.isFeatureEnabled()) {
            return;
        }
        // TextUtils.isEmpty treats null and "" alike, so recordCustomLog(c, "", null, ...) reports
        // under the name "default" at level "info".
        final String logName = TextUtils.isEmpty(name) ? "default" : name;
        final String logLevel = TextUtils.isEmpty(level) ? "info" : level;

        final Map<String, Object> configMap = SdkContext.ConfigHolder.getInstance().getExtraInfo();

        HashMap<String, Object> mergedExtra = new HashMap<>();
        if (configMap != null) {
            mergedExtra.putAll(configMap);
        }
        if (extra != null) {
            mergedExtra.putAll(extra);
        }

        Map<String, Object> extraInfo = mergedExtra.isEmpty() ? null : mergedExtra;

        final String properties = serializeExtraInfo(extraInfo);

        // Keyed by the resolved logName, so the default name also becomes the report key.
        CaptureOptions.report(logName, new HashMap<String, Object>() {{
            put("timestamp", SyncClock.timestamp());
            put("event_type", "custom");
            put("custom.name", logName);
            put("custom.snapshots", snapshots);
            put("custom.parent_type", "log");
            put("custom.type", "log");
            put("custom.log_level", logLevel);
            put("custom.log_content", content);
            put("properties", properties);
        }});
    }

    /**
     * report custom exception
     */
    public static void reportCustomException(final String subType, final String errorType, final String message) {
        if (!CustomCrashCapture.isFeatureEnabled()) {
            return;
        }
        // errorType serves as the report key, exception.message and exception.caused_by; subType
        // fills exception.name and the message argument fills exception.stack.
        CaptureOptions.report(errorType, new HashMap<String, Object>() {{
            put("timestamp", SyncClock.timestamp());
            put("event_type", "exception");
            put("custom.type", "exception");
            put("exception.escaped", false);
            put("exception.type", "custom");
            put("exception.name", subType);
            put("exception.message", errorType);
            put("exception.caused_by", errorType);
            put("exception.stack", message);
        }});
    }

    /**
     * report flutter crash info
     */
    public static void reportFlutterCrash(final String errorType, final String message, final String stacktrace) {
        // There is no feature check here, so a Flutter crash is reported whenever this method is
        // called.
        CaptureOptions.report(errorType, new HashMap<String, Object>() {{
            put("timestamp", SyncClock.timestamp());
            put("event_type", "exception");
            put("exception.escaped", false);
            put("exception.type", "crash");
            put("exception.subtype", "flutter");
            put("exception.name", errorType);
            put("exception.message", message);
            put("exception.caused_by", message);
            put("exception.stack", stacktrace);
        }});
    }

    /**
     * Returns the JSON text of the map, or null when StartupChecker.toJson yields null or throws
     * JSONException, so the record then carries a null properties value instead of the call
     * failing.
     */
    public static String serializeExtraInfo(Map<String, Object> rumConfigExtraInfo) {
        try {
            JSONObject jsonObject = StartupChecker.toJson(rumConfigExtraInfo);
            if (jsonObject == null) {
                return null;
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "getFinalCustomExtraInfoString JSONException " + e.getMessage());
            return null;
        }
    }
}
