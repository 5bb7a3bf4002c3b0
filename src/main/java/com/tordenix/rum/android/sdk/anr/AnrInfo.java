package com.tordenix.rum.android.sdk.anr;

import java.util.Map;

// TODO(#6): the ANR's fields, its JSON and its event values.
public class AnrInfo {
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
    public Map<String, Object> properties;
    public String connectionType;
    public String localAddress;

    public static AnrInfo fromJson(String json) {
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCausedBy() {
        return blockReason;
    }

    public String getExceptionName() {
        return null;
    }

    public String getStack() {
        return threadDump;
    }

    public String getSnapshots() {
        return null;
    }
}
