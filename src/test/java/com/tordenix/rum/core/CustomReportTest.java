/*
 * Tests that the custom report entry points produce events carrying the shared context of session,
 * app, user and device, and deliver them to both the recorded events and the serialized messages.
 * They also check how page switches gate each entry point and what a throwing report listener
 * does. Two further cases cover how caller attributes compete with the SDK's own, and how a synced
 * server clock sets timestamps.
 */
package com.tordenix.rum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.clock.SyncClock;
import com.tordenix.rum.android.sdk.core.ReportListener;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.options.CaptureOptions;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.capture.custom.CustomSetting;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomReportTest extends RumTestCase {

    @Test
    public void customEventsLogsAndExceptionsReachListenerAndSinkWithTheCommonContext() throws Exception {
        start(page("customevent", true), page("customlog", true), page("customCrash", true),
                page("session", true));
        // The user id and extra info are set before any report, so they must appear in every event
        // that follows.
        sdk.setUserId("user-1");
        sdk.setExtraInfo("plan", "gold");

        // The event's own map holds step=3 and the extra info holds plan=gold; both must end up
        // together in one properties object.
        CustomSetting.setCustomEvent("checkout", "42", "shop", null, Collections.singletonMap("step", 3));
        CustomSetting.recordCustomLog("hello", "", null, null, null);
        CustomSetting.reportCustomException("io", "IOException", "at Foo.bar");
        CustomSetting.reportFlutterCrash("StateError", "bad state", "#0 main");

        // Each of the four calls yields exactly one event and one message.
        assertEquals(4, events.size());
        assertEquals(4, messages.size());
        EventRecord event = events.get(0);
        assertEquals("checkout", event.getName());
        assertEquals("42", event.get("custom.value"));
        assertEquals("shop", event.get("custom.group"));
        // Properties are stored as JSON text, so they are parsed before being read.
        JSONObject properties = new JSONObject((String) event.get("properties"));
        assertEquals("gold", properties.getString("plan"));
        assertEquals(3, properties.getInt("step"));
        assertEquals(SessionManager.sessionId, event.get("session.id"));
        assertEquals("test-app", event.get("app.id"));
        assertEquals("user-1", event.get("user.id"));
        assertEquals(DeviceInfo.getInstance(app).getDeviceProfile().installationId, event.get("device.id"));
        assertNotNull(event.get("device.model"));
        assertNotNull(event.get("device.locale"));
        // Messages are JSON text with the name at the top level and the context nested under
        // attributes.
        assertEquals("checkout", new JSONObject(messages.get(0)).getString("name"));
        assertEquals("user-1", new JSONObject(messages.get(0)).getJSONObject("attributes").get("user.id"));

        EventRecord log = events.get(1);
        // With these arguments, the log comes out named "default" at level "info".
        assertEquals("default", log.getName());
        assertEquals("info", log.get("custom.log_level"));
        assertEquals("hello", log.get("custom.log_content"));
        assertEquals("custom", events.get(2).get("exception.type"));
        assertEquals("io", events.get(2).get("exception.name"));
        assertEquals("flutter", events.get(3).get("exception.subtype"));
        assertEquals("#0 main", events.get(3).get("exception.stack"));
    }

    @Test
    public void switchedOffPagesReportNothingButTheFlutterCrash() {
        // Every custom page is off; the Flutter crash is still reported, so it does not depend on
        // the customCrash page.
        start(page("customevent", false), page("customlog", false), page("customCrash", false));

        CustomSetting.setCustomEvent("checkout", "42", null, null, null);
        CustomSetting.recordCustomLog("hello", "n", "warn", null, null);
        CustomSetting.reportCustomException("io", "IOException", "trace");
        CustomSetting.reportFlutterCrash("StateError", "bad state", "#0 main");

        assertEquals(1, events.size());
        // Only the Flutter crash remains, named by its error type.
        assertEquals("StateError", events.get(0).getName());
    }

    @Test
    public void aFailingListenerHandsTheEventToTheSinkAsAFailure() {
        start(page("customevent", true));
        sdk.setReportListener(new ReportListener() {
            @Override
            public void onReport(EventRecord record) {
                // The listener throws on every report to simulate a bug in the app's listener.
                throw new IllegalStateException("app bug");
            }

            @Override
            public void onFinished() {
            }
        });

        CustomSetting.setCustomEvent("checkout", "42", null, null, null);

        // The event never reaches the messages; instead exactly one failure is recorded, and its
        // text names the event.
        assertTrue(messages.isEmpty());
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).contains("checkout"));
    }

    @Test
    public void ownAttributesWinOnlyWhereTheCallerKeepsThem() {
        // Checks which attributes win when the caller passes its own: report replaces user.id with
        // the current one but keeps the caller's session.id. reportEvent with both flags true
        // keeps the caller's user.id, and with both flags false adds no app.id.
        start();
        sdk.setUserId("now");
        Map<String, Object> stored = new HashMap<>();
        stored.put("user.id", "then");
        stored.put("session.id", "old-session");

        // Each call gets its own copy of the map, so changes made by one report cannot leak into
        // the next.
        CaptureOptions.report("plain", new HashMap<>(stored));
        CaptureOptions.reportEvent("kept", new HashMap<>(stored), true, true);
        CaptureOptions.reportEvent("bare", new HashMap<>(stored), false, false);

        assertEquals("now", events.get(0).get("user.id"));
        assertEquals("old-session", events.get(0).get("session.id"));
        assertEquals("then", events.get(1).get("user.id"));
        assertEquals(null, events.get(2).get("app.id"));
        assertEquals("then", events.get(2).get("user.id"));
    }

    @Test
    public void aSyncedClockStampsEventsWithServerMilliseconds() {
        start(page("customevent", true));
        // Server time is set one hour (3,600,000 ms) ahead of the local clock.
        long serverTime = System.currentTimeMillis() + 3600000L;
        SyncClock.syncServerTime(serverTime);
        try {
            CustomSetting.setCustomEvent("synced", "1", null, null, null);
        } finally {
            // Runs in finally so the second sync call happens even if reporting throws.
            SyncClock.syncServerTime(0);
        }

        long timestamp = ((Number) events.get(0).get("timestamp")).longValue();
        // The timestamp must lie within 60 s of server time; a local-clock stamp would be about
        // 3,600,000 ms off and fail.
        assertTrue("timestamp " + timestamp, Math.abs(timestamp - serverTime) < 60000L);
    }
}
