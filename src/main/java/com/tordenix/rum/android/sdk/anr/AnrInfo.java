/*
 * Holds one ANR in plain public fields and turns it into and out of a flat JSON object, so a
 * stored ANR survives a restart. toJson writes every field under its own name and fromJson reads
 * the same names back. The getters give the event view of it: the block reason as the cause, the
 * thread dump as the stack, and process, CPU and memory as snapshots.
 */
package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ANR as CaptureANRService collects it. Its JSON (toJson) is what AnrPipeline stores under
 * localAnr, and fromJson reads it back on the next install.
 */
public class AnrInfo {
    public static final String TAG = "AnrInfo";
    public static final String EXCEPTION_NAME = "ANR";

    public long timestamp;
    public String packageName;
    public int pid;
    public String threadDump;
    public String blockReason;
    public String cpuInfo;
    public String memoryInfo;
    public String sessionId;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userTags;
    /**
     * Free-form extra properties, written as a nested JSON object.
     */
    public Map<String, Object> properties;
    public String connectionType;
    public String localAddress;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("packageName", packageName);
            json.put("pid", pid);
            json.put("threadDump", threadDump);
            json.put("blockReason", blockReason);
            json.put("cpuInfo", cpuInfo);
            json.put("memoryInfo", memoryInfo);
            json.put("sessionId", sessionId);
            json.put("viewId", viewId);
            json.put("viewName", viewName);
            json.put("userId", userId);
            json.put("userName", userName);
            json.put("userTags", userTags);
            // The map is wrapped as a JSONObject; a null map, like any null field, puts null,
            // which leaves the key out of the JSON.
            json.put("properties", properties == null ? null : new JSONObject(properties));
            json.put("connectionType", connectionType);
            json.put("localAddress", localAddress);
        } catch (JSONException e) {
            // A failing put is logged, and the fields put so far are still returned.
            Logger.error(TAG, "ANR to JSON failed: %s", e.getMessage());
        }
        return json.toString();
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static AnrInfo fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            AnrInfo info = new AnrInfo();
            // A missing timestamp or pid reads as 0; a missing text field reads as null, so a
            // field that toJson left out comes back null.
            info.timestamp = object.optLong("timestamp");
            info.packageName = object.optString("packageName", null);
            info.pid = object.optInt("pid");
            info.threadDump = object.optString("threadDump", null);
            info.blockReason = object.optString("blockReason", null);
            info.cpuInfo = object.optString("cpuInfo", null);
            info.memoryInfo = object.optString("memoryInfo", null);
            info.sessionId = object.optString("sessionId", null);
            info.viewId = object.optString("viewId", null);
            info.viewName = object.optString("viewName", null);
            info.userId = object.optString("userId", null);
            info.userName = object.optString("userName", null);
            info.userTags = object.optString("userTags", null);
            JSONObject properties = object.optJSONObject("properties");
            if (properties != null) {
                info.properties = new LinkedHashMap<>();
                // Values keep the JSON library's types, so a nested map comes back as a JSONObject
                // rather than a Map.
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    info.properties.put(key, properties.get(key));
                }
            }
            info.connectionType = object.optString("connectionType", null);
            info.localAddress = object.optString("localAddress", null);
            return info;
        } catch (JSONException e) {
            // The parse error is logged, not rethrown.
            Logger.error(TAG, "stored ANR unreadable: %s", e.getMessage());
            return null;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The block reason serves as the event's cause.
     */
    public String getCausedBy() {
        return blockReason;
    }

    /**
     * Always "ANR", whatever the stored fields hold.
     */
    public String getExceptionName() {
        return EXCEPTION_NAME;
    }

    /**
     * The thread dump, the main thread first.
     */
    public String getStack() {
        return threadDump;
    }

    /**
     * The process, CPU and memory state at the ANR, as a JSON object's text.
     */
    public String getSnapshots() {
        // Example: packageName "app", pid 42, and null cpuInfo and memoryInfo give
        // {"package":"app","pid":42}; null values are left out, as in toJson.
        JSONObject snapshots = new JSONObject();
        try {
            snapshots.put("package", packageName);
            snapshots.put("pid", pid);
            snapshots.put("cpu", cpuInfo);
            snapshots.put("memory", memoryInfo);
        } catch (JSONException e) {
            Logger.error(TAG, "ANR snapshots to JSON failed: %s", e.getMessage());
        }
        return snapshots.toString();
    }
}
