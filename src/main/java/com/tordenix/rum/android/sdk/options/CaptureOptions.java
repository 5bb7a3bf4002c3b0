/*
 * Everything here is static and runs on the caller's thread. The SdkContext used is whichever
 * SdkContext.current() returns at that moment, not the one passed to the constructor. reportEvent
 * first merges the caller's attributes with commonContext's snapshot, then fixes the JSON, then
 * calls the listener before the sink. The snapshot reads shared state, such as
 * SessionManager.sessionId and NetworkStateHolder, at call time, so an event carries the session
 * and network that were current when it was reported.
 */
package com.tordenix.rum.android.sdk.options;

import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.callback.EventSink;
import com.tordenix.rum.android.sdk.config.SdkGlobals;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.core.ReportListener;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.DeviceDetails;
import com.tordenix.rum.android.sdk.model.DeviceProfile;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.state.NetworkStateHolder;
import com.tordenix.rum.core.model.network.NetworkData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event path. Every service reports through here: the event gets the common context (session,
 * app, user, device and network) and goes to the app's ReportListener and EventSink.
 */
public class CaptureOptions {
    public static final String TAG = "CaptureOptions";

    /**
     * Kept for callers; the static reporting methods never read it.
     */
    public final SdkContext sdkContext;

    public CaptureOptions(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * Context values replace the event's own, except an own session.id: with user.id "a" given and
     * "b" in context, the event reports "b".
     */
    public static void report(String name, Map<String, Object> attributes) {
        reportEvent(name, attributes, false, true);
    }

    /**
     * @param keepAttributes true keeps every attribute the event already has (an ANR stored by an
     *                       earlier run keeps its own user); false lets the common context replace
     *                       them, all but session.id
     * @param withContext    false reports the event's own attributes alone
     */
    public static void reportEvent(String name, Map<String, Object> attributes,
                                   boolean keepAttributes, boolean withContext) {
        SdkContext sdk = SdkContext.current();
        // Nothing reaches the listener or the sink while no SdkContext is current or it has not
        // started.
        if (sdk == null || !sdk.isStarted()) {
            Logger.warn(TAG, "SDK not started, event dropped: %s", name);
            return;
        }
        // A fresh ordered copy, so the caller's map is never changed and its keys come first in
        // the event.
        Map<String, Object> all = new LinkedHashMap<>();
        if (attributes != null) {
            all.putAll(attributes);
        }
        if (withContext) {
            for (Map.Entry<String, Object> entry : commonContext(sdk).entrySet()) {
                // A null context value never adds or replaces anything, so an absent user name
                // leaves the event's own value in place.
                if (entry.getValue() == null) {
                    continue;
                }
                // An attribute the caller gave as null counts as absent, and context fills it even
                // when keepAttributes is true.
                boolean own = all.get(entry.getKey()) != null;
                // Written when the key is new, or when replacement is allowed and the key is not
                // session.id; with keepAttributes false, a stored session.id "s1" survives while a
                // stored user.id is replaced.
                if (!own || (!keepAttributes && !AttributeKeys.SESSION_ID.equals(entry.getKey()))) {
                    all.put(entry.getKey(), entry.getValue());
                }
            }
        }
        EventRecord record = new EventRecord(name, all);
        // The JSON is fixed here, before the listener runs, and the sink receives this same text
        // in both outcomes.
        String json = record.toJson();
        ReportListener listener = sdk.getReportListener();
        EventSink sink = sdk.getEventSink();
        try {
            if (listener != null) {
                listener.onReport(record);
            }
        } catch (Throwable t) {
            // Any Throwable from the listener ends normal delivery: the sink then gets onFailure
            // with the JSON and never onMessage.
            Logger.error(TAG, "ReportListener failed on %s: %s", name, t);
            if (sink != null) {
                sink.onFailure(json);
            }
            return;
        }
        if (sink != null) {
            sink.onMessage(json);
        }
    }

    /**
     * Keys are put in order, so an app-context key that shares a name with an earlier key
     * overwrites it, and the network keys, put last, overwrite both. Values may be null;
     * reportEvent drops those.
     */
    public static Map<String, Object> commonContext(SdkContext sdk) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put(AttributeKeys.SESSION_ID, SessionManager.sessionId);
        context.put(AttributeKeys.APP_ID, SdkGlobals.getAppId());
        context.put(AttributeKeys.APP_VERSION, SdkGlobals.getAppVersion());
        context.put(AttributeKeys.USER_ID, sdk.getUserId());
        context.put(AttributeKeys.USER_NAME, sdk.getUserName());
        context.put(AttributeKeys.USER_TAGS, sdk.getUserTags());

        // Device values are read again on every call, through the SdkContext's Android context.
        DeviceInfo deviceInfo = DeviceInfo.getInstance(sdk.getContext());
        DeviceProfile profile = deviceInfo.getDeviceProfile();
        DeviceDetails details = deviceInfo.getDeviceDetails();
        context.put(AttributeKeys.DEVICE_ID, profile.installationId);
        context.put(AttributeKeys.DEVICE_BRAND, profile.manufacturer);
        context.put(AttributeKeys.DEVICE_MODEL, profile.model);
        context.put(AttributeKeys.DEVICE_NAME, profile.device);
        context.put(AttributeKeys.DEVICE_ARCH, profile.abi);
        context.put(AttributeKeys.DEVICE_SCREEN_RESOLUTION, profile.resolution);
        context.put(AttributeKeys.OS_TYPE, details.osName);
        context.put(AttributeKeys.OS_VERSION, details.osVersion);
        context.put(AttributeKeys.OS_BUILD_ID, details.buildId);
        context.put(AttributeKeys.ANDROID_OS_API_LEVEL, details.apiLevel);
        context.put(AttributeKeys.BATTERY_LEVEL, details.batteryLevel);
        context.put(AttributeKeys.SYSTEM_MEMORY_LIMIT, details.totalMemory);
        context.put(AttributeKeys.SYSTEM_DISK_LIMIT, details.totalStorage);

        // A JSONException skips the remaining app-context keys (all of them if parsing fails), and
        // the session, user and device values are still returned.
        try {
            JSONObject appContext = new JSONObject(
                    AppContextHelper.getInstance(sdk.getContext()).getContextInfo().toJson());
            for (Iterator<String> keys = appContext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                context.put(key, appContext.get(key));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "app context unreadable: %s", e.getMessage());
        }

        NetworkData network = NetworkStateHolder.get();
        // Until a snapshot has been published, the net keys are left out instead of being set to
        // null.
        if (network != null) {
            context.put(AttributeKeys.NET_MODEL, network.getConnectionType());
            context.put(AttributeKeys.NET_IP, network.getLocalAddress());
        }
        return context;
    }
}
