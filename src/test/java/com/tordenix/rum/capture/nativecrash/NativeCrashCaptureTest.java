/*
 * Tests native crash capture from the platform's ApplicationExitInfo records. At start, only
 * REASON_CRASH_NATIVE exits are reported, as exception events of type crash and subtype native,
 * with the trace stream as the stack and the exit timestamp as the event time. The tests fill
 * Robolectric's shadow ActivityManager with exit records and then start the SDK more than once, to
 * show that a crash is never reported twice and that reporting depends on the last reported
 * timestamp.
 */
package com.tordenix.rum.capture.nativecrash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.event.EventRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NativeCrashCaptureTest extends RumTestCase {

    /**
     * Adds an exit record for this app's process with the given reason, time and trace; the
     * description is the same for every record.
     */
    private void exit(int reason, long timestamp, String trace) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName())
                        .setReason(reason)
                        .setTimestamp(timestamp)
                        .setDescription("signal 11 (SIGSEGV)")
                        .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)))
                        .build());
    }

    @Test
    public void nativeCrashOfAnEarlierRunIsReportedOnceWithItsTombstone() {
        // Only the first of the three exit reasons is a native crash; the Java crash and the ANR
        // must be skipped.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 1000, "backtrace:\n  #00 pc 0001 libgame.so");
        exit(ApplicationExitInfo.REASON_CRASH, 2000, "java crash");
        exit(ApplicationExitInfo.REASON_ANR, 3000, "anr trace");

        // The second start sees the same records but must not report the crash again.
        start(page("nativecrash", true));
        sdk.stop();
        start(page("nativecrash", true));

        List<EventRecord> crashes = eventsWith("event_type", "exception");
        assertEquals(1, crashes.size());
        EventRecord crash = crashes.get(0);
        assertEquals("crash", crash.get("exception.type"));
        assertEquals("native", crash.get("exception.subtype"));
        assertEquals("backtrace:\n  #00 pc 0001 libgame.so", crash.get("exception.stack"));
        assertEquals(1000L, crash.get("timestamp"));
    }

    @Test
    public void onlyCrashesNewerThanTheLastReportedOneAreReported() {
        // The first start reports the crash at 1000. The records at 5000 and 4000 are both newer
        // than 1000, so both are reported at the next start, even though 4000 is older than 5000.
        // That makes 3 in all, with "first" reported first.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 1000, "first");
        start(page("nativecrash", true));
        sdk.stop();
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 5000, "second");
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 4000, "third");

        start(page("nativecrash", true));

        List<EventRecord> crashes = eventsWith("exception.subtype", "native");
        assertEquals(3, crashes.size());
        assertEquals("first", crashes.get(0).get("exception.stack"));
    }
}
