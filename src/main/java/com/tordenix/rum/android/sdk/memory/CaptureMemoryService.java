/*
 * Drives a self-rescheduling task on a main-thread Handler: onInstall posts it, each run reads
 * MemoryInfo, reports it under "memory" and posts itself again, and onUninstall removes the
 * pending post. BaseCapture's installed flag keeps a second install from posting a second chain.
 */
package com.tordenix.rum.android.sdk.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tordenix.rum.android.sdk.capture.BaseCapture;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.core.AttributeKeys;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.options.CaptureOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * While installed, reports the device's memory (ActivityManager.MemoryInfo) as a perf event every
 * REPORT_INTERVAL_SECONDS, from the main looper.
 */
public class CaptureMemoryService extends BaseCapture {
    public static final String TAG = "CaptureMemoryService";
    /**
     * The report period in milliseconds: the configured seconds times milliseconds per second.
     */
    public static final long INTERVAL_MS = AgentConstants.REPORT_INTERVAL_SECONDS * AgentConstants.MILLIS_PER_SECOND;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            reportMemory();
            // Reposted after each report, so the chain lasts until removeCallbacks.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public CaptureMemoryService(SdkContext sdkContext, CaptureOptions options) {
        super(sdkContext, options);
    }

    @Override
    public String captureName() {
        return "memory";
    }

    @Override
    public String captureType() {
        return AgentConstants.PERF;
    }

    @Override
    public void onInstall(PageRecord page) {
        // The first report comes one interval after install, not at once.
        handler.postDelayed(reportTask, INTERVAL_MS);
    }

    @Override
    public void onUninstall(PageRecord page) {
        // Drops the pending post, which ends the chain.
        handler.removeCallbacks(reportTask);
    }

    public final void reportMemory() {
        ActivityManager am = (ActivityManager) sdkContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the given object; totalMem and availMem are in bytes, and lowMemory
        // says whether the system considers memory low.
        am.getMemoryInfo(memory);
        Map<String, Object> attributes = new LinkedHashMap<>();
        // LinkedHashMap keeps the keys in this insertion order.
        attributes.put(AttributeKeys.TIMESTAMP, SyncClock.timestamp());
        attributes.put(AttributeKeys.EVENT_TYPE, AgentConstants.PERF);
        attributes.put(AttributeKeys.MEMORY_SIZE, memory.totalMem);
        attributes.put(AttributeKeys.MEMORY_FREE, memory.availMem);
        attributes.put(AttributeKeys.MEMORY_LOW, memory.lowMemory);
        CaptureOptions.report("memory", attributes);
    }
}
