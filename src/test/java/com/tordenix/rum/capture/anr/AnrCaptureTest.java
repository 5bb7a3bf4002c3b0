/*
 * Tests ANR capture end to end. A real SIGQUIT sent to this process must produce one ANR exception
 * event whose stack starts with the main thread, and the event must carry snapshots, the current
 * user and the resumed view. The dump is kept in the "localAnr" preference while the event is sent
 * and removed afterwards; a dump stored by an earlier run is sent once at install with its own
 * values, and an unreadable one stays put. The heartbeat watchdog is tested through a subclass
 * that counts checks, and a failed native library load through a swapped loader. The static
 * CaptureManager and ViewManager instances and the preference file carry state across start and
 * stop.
 */
package com.tordenix.rum.capture.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.anr.AnrInfo;
import com.tordenix.rum.android.sdk.capture.CaptureManager;
import com.tordenix.rum.android.sdk.capture.CaptureTarget;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.ReportListener;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.config.ConfigManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AnrCaptureTest extends RumTestCase {

    /**
     * The preference file (package name + "_rum") from which the tests read and write the
     * "localAnr" entry.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_rum", Context.MODE_PRIVATE);
    }

    private List<EventRecord> anrs() {
        return eventsWith("exception.type", "anr");
    }

    @Test
    public void sigQuitReportsOneAnrWithTheMainStackFirstStoredUntilSent() throws Exception {
        start(page("anr", true));
        sdk.setUserId("user-1");
        ViewManager.getInstance().onViewResumed("CartActivity", "activity", "cart-key");
        List<String> storedAtSend = new CopyOnWriteArrayList<>();
        // Records what localAnr held at the moment each event went out, which proves the dump was
        // stored before it was reported.
        sdk.setReportListener(new ReportListener() {
            @Override
            public void onReport(EventRecord record) {
                storedAtSend.add(String.valueOf(prefs().getString("localAnr", null)));
                events.add(record);
            }

            @Override
            public void onFinished() {
            }
        });

        // Raises a real SIGQUIT against this JVM's own process id through a shell and waits for
        // the kill command to finish.
        new ProcessBuilder("sh", "-c", "kill -QUIT " + ProcessHandle.current().pid())
                .start().waitFor();
        // Polls for up to 200 × 50 ms = 10 s. The extra 300 ms sleep gives any duplicate event
        // time to arrive before the test asserts exactly one.
        for (int i = 0; i < 200 && anrs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // The view was resumed before the signal so that the ANR event picks up its id and name.
        ViewManager.getInstance().onViewPaused("cart-key");

        assertEquals(1, anrs().size());
        EventRecord anr = anrs().get(0);
        assertEquals("exception", anr.get("event_type"));
        String stack = (String) anr.get("exception.stack");
        assertTrue(stack, stack.startsWith("\"" + Looper.getMainLooper().getThread().getName() + "\""));
        // the main thread waits in this test method, and its frames come before any other thread's
        int here = stack.indexOf("sigQuitReportsOneAnr");
        assertTrue(here > 0 && here < stack.indexOf("\n\""));
        String snapshots = (String) anr.get("exception.snapshots");
        // Both markers must appear in the snapshot text.
        assertTrue(snapshots, snapshots.contains("Total PSS") && snapshots.contains("processor"));
        assertEquals("user-1", anr.get("user.id"));
        assertEquals("cart-key", anr.get("view.id"));
        assertEquals("CartActivity", anr.get("view.name"));
        assertTrue(((String) anr.get("session.id")).length() > 0);
        assertTrue(storedAtSend.get(0).contains("sigQuitReportsOneAnr"));
        assertNull(prefs().getString("localAnr", null));
    }

    @Test
    public void anrStoredByAnEarlierRunIsSentOnceAtInstallWithItsOwnValues() {
        // Builds the dump as an earlier run would have stored it and commits it synchronously, so
        // it is in place before install.
        AnrInfo stored = new AnrInfo();
        stored.sessionId = "earlier-session";
        stored.userId = "earlier-user";
        stored.blockReason = "sleeping on \"main\"";
        stored.threadDump = "\"main\" tid=1 BLOCKED\n";
        stored.properties = Map.of("screen", "checkout");
        prefs().edit().putString("localAnr", stored.toJson()).commit();

        // Start, stop and start again: only one event across both installs proves the stored dump
        // is sent once and then removed.
        start(page("anr", true));
        sdk.stop();
        start(page("anr", true));

        assertEquals(1, anrs().size());
        EventRecord anr = anrs().get(0);
        assertEquals("earlier-session", anr.get("session.id"));
        assertEquals("earlier-user", anr.get("user.id"));
        assertEquals("sleeping on \"main\"", anr.get("exception.caused_by"));
        assertEquals("\"main\" tid=1 BLOCKED\n", anr.get("exception.stack"));
        assertEquals(Map.of("screen", "checkout"), anr.get("properties"));
        assertNull(prefs().getString("localAnr", null));
    }

    @Test
    public void unreadableStoredAnrIsKeptAndInstallGoesOn() {
        // Unparsable JSON: install must still complete, no event is sent, and the stored string is
        // left as it was.
        prefs().edit().putString("localAnr", "{truncated").commit();

        start(page("anr", true));

        assertTrue(CaptureManager.instance.services.get("anr").isInstalled());
        assertTrue(anrs().isEmpty());
        assertEquals("{truncated", prefs().getString("localAnr", null));
    }

    @Test
    public void staleHeartbeatChecksTheSystemOncePerStall() {
        start();
        AtomicInteger checks = new AtomicInteger();
        // Overrides checkForAnr so that the test counts calls instead of querying the system.
        CaptureANRService watchdog = new CaptureANRService(sdk, CaptureManager.instance.options) {
            @Override
            public void checkForAnr() {
                checks.incrementAndGet();
            }
        };
        long now = SystemClock.elapsedRealtime();

        // A heartbeat exactly ANR_THRESHOLD_MS old is not stale; staleness needs strictly more.
        watchdog.lastHeartbeat.set(now - CaptureANRService.ANR_THRESHOLD_MS);
        watchdog.checkHeartbeat();
        assertEquals("at the threshold, not past it", 0, checks.get());

        // One ms past the threshold, two checks in a row lead to only one system check for the
        // same stall.
        watchdog.lastHeartbeat.set(now - CaptureANRService.ANR_THRESHOLD_MS - 1);
        watchdog.checkHeartbeat();
        watchdog.checkHeartbeat();
        assertEquals(1, checks.get());

        // A fresh beat ends the stall, so the next stale beat counts as a new stall and triggers
        // the second check.
        watchdog.lastHeartbeat.set(now);
        watchdog.checkHeartbeat();
        watchdog.lastHeartbeat.set(now - CaptureANRService.ANR_THRESHOLD_MS - 1);
        watchdog.checkHeartbeat();
        assertEquals("a new stall after a fresh beat", 2, checks.get());
    }

    @Test
    public void withoutTheLibraryOnlyTheAnrServiceStaysUninstalled() {
        // Every library load fails; resetting the loaded flag makes this start attempt the load
        // again.
        CaptureANRService.setLibraryLoader(name -> {
            throw new UnsatisfiedLinkError("no " + name);
        });
        CaptureANRService.resetLoadedFlag();
        try {
            start();
            List<PageRecord> pages = new ArrayList<>();
            // Enables every registered service, so that only a failed install of "anr" can explain
            // an uninstalled service.
            for (String name : CaptureManager.instance.services.keySet()) {
                pages.add(page(name, true));
            }
            sdk.appConfig.setPages(pages);
            ConfigManager.getInstance().updateConfig();

            for (Map.Entry<String, CaptureTarget> service : CaptureManager.instance.services.entrySet()) {
                assertEquals(service.getKey(), !service.getKey().equals("anr"), service.getValue().isInstalled());
            }
            // The failure is logged under the service's tag with the library name the loader was
            // given.
            assertTrue(ShadowLog.getLogsForTag(CaptureANRService.TAG).stream()
                    .anyMatch(log -> log.msg.contains("anrmonitor")));
        } finally {
            // Restores the loader and the flag so that later tests load the library normally.
            CaptureANRService.resetLibraryLoader();
            CaptureANRService.resetLoadedFlag();
        }
    }
}
