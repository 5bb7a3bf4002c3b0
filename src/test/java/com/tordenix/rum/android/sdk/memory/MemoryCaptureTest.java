/*
 * Checks the interval memory capture. It shadows the device memory info and starts the SDK with
 * the memory page on. No perf event appears before the first 60-second interval, and two appear
 * after two intervals, carrying the shadowed values. Switching the page off through
 * ConfigManager.updateConfig then stops further reports.
 */
package com.tordenix.rum.android.sdk.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.config.ConfigManager;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MemoryCaptureTest extends RumTestCase {

    @Test
    public void memoryIsReportedAtEachIntervalWhileInstalledOnly() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 300_000_000L;
        memory.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Duration interval = Duration.ofSeconds(60);

        start(page("memory", true));
        // At 59 seconds no interval has elapsed yet.
        shadowOf(Looper.getMainLooper()).idleFor(interval.minusSeconds(1));
        assertTrue(eventsWith("event_type", "perf").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Now at 120 seconds, so two intervals have elapsed; perf.get(1) is the second report.
        shadowOf(Looper.getMainLooper()).idleFor(interval);

        List<EventRecord> perf = eventsWith("event_type", "perf");
        assertEquals(2, perf.size());
        assertEquals(4_000_000_000L, perf.get(1).get("memory.size"));
        assertEquals(300_000_000L, perf.get(1).get("memory.free"));
        assertEquals(true, perf.get(1).get("memory.low"));

        List<PageRecord> pages = new ArrayList<>();
        pages.add(page("memory", false));
        sdk.appConfig.setPages(pages);
        ConfigManager.getInstance().updateConfig();
        // Three more intervals pass after the page is turned off, and the count stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(interval.multipliedBy(3));
        assertEquals(2, eventsWith("event_type", "perf").size());
    }
}
