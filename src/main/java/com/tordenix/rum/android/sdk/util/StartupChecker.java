/*
 * Small helpers for the capture code: fresh resource ids, whether the config switches off startup
 * or cold launch, map-to-JSON conversion, and the synced clock.
 */
package com.tordenix.rum.android.sdk.util;

import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.SdkContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class StartupChecker {

    /**
     * A fresh resource id.
     */
    public static String getId() {
        // Random UUIDs give a distinct id on every call; UrlConnectionTracer uses one to tie a
        // span to its wrapper.
        return UUID.randomUUID().toString();
    }

    public static boolean isStartupEnabled() {
        return !isPageOff(AgentConstants.APPLICATION);
    }

    public static boolean isColdStartEnabled() {
        return !isPageOff(AgentConstants.COLD_LAUNCH);
    }

    /**
     * True when the current config has a page for this name that is switched off.
     */
    public static boolean isPageOff(String name) {
        SdkContext sdk = SdkContext.current();
        AppConfig config = sdk == null ? null : sdk.appConfig;
        // With no SDK, no config or no page list, nothing counts as off, so startup and
        // cold-launch capture default to on.
        if (config == null || config.getPages() == null) {
            return false;
        }
        for (PageRecord page : config.getPages()) {
            // The name is matched case-insensitively against each page's url, and a matching page
            // that is not marked success counts as off.
            if (name.equalsIgnoreCase(page.getUrl()) && !page.isSuccess()) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject toJson(Map<String, Object> map) throws JSONException {
        // A null map gives null, not an empty object.
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // JSONObject.wrap turns nested maps, collections and arrays into JSON types, and turns
            // null into JSONObject.NULL.
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }

    /**
     * Now, in the unit of SyncClock.now().
     */
    public static long currentTime() {
        return SyncClock.now();
    }
}
