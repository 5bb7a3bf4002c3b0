/*
 * Robolectric tests that drive activities and fragments through their lifecycles and check the
 * view open and close events, application state events, session ids and launch timings that the
 * capture code records. The lifecycle service and the start counter keep static or singleton
 * state, so the @Before method clears it before each test. The helpers sleep to create measurable
 * load and spent time, and idle the main looper so that posted work has run. They also select
 * recorded events by a field value. Every timing check uses LOAD_MS as its lower bound and rejects
 * values too large to be milliseconds.
 */
package com.tordenix.rum.capture.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.tordenix.rum.capture.activity.CaptureActivityLifecycleService;
import com.tordenix.rum.capture.core.application.AppStartCounter;
import com.tordenix.rum.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ViewCaptureTest extends RumTestCase {
    /**
     * Delay in ms, used both to slow SlowActivity.onCreate and to wait between lifecycle steps, so
     * every duration the tests check is at least this long.
     */
    static final long LOAD_MS = 20;

    /**
     * Blocks onCreate for LOAD_MS, so the load time reported for its view must be at least that
     * long.
     */
    public static class SlowActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sleep(LOAD_MS);
        }
    }

    /**
     * A second activity with no delay, used to take the screen from the first one while the app
     * stays in the foreground.
     */
    public static class OtherActivity extends Activity {
    }

    public static class HomeFragment extends Fragment {
    }

    /**
     * These counters, start times and open views live in static fields and singletons that outlive
     * a single test, so without this reset a test would see the foreground count or the open views
     * left by an earlier one.
     */
    @Before
    public void resetViewState() {
        CaptureActivityLifecycleService.foregroundCount.set(0);
        CaptureActivityLifecycleService.startedActivities.clear();
        CaptureActivityLifecycleService.lastBackgroundTime = 0;
        AppStartCounter.getInstance().codeStartTime = 0;
        AppStartCounter.getInstance().coldStartDuration = 0;
        ViewManager.getInstance().openViews.clear();
    }

    /**
     * An interrupt is turned into an AssertionError, so a sleep that is cut short fails the test
     * instead of quietly producing a duration below the expected minimum.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, so view opens that are posted rather
     * than done inline are recorded before the assertions read the events.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the view id the same way the lifecycle service does, from the simple class name and
     * the instance, so events can be matched to one activity instance.
     */
    static String key(Activity activity) {
        return CaptureActivityLifecycleService.buildViewKey(activity.getClass().getSimpleName(), activity);
    }

    /** A time in ms, at least this long, and not in ns. */
    static void assertMs(long atLeast, Object value) {
        // The cast fails on a missing field or a non-Long value, so an absent duration also fails
        // the test.
        long ms = (Long) value;
        // The 60,000 upper bound catches nanoseconds: 20 ms reported in ns would be 20,000,000 and
        // fail.
        assertTrue("ms: " + ms, ms >= atLeast && ms < 60_000);
    }

    /**
     * Collects one field from every event that matches the filter, in recorded order, adding null
     * where an event lacks the field.
     */
    List<Object> values(String filterKey, Object filterValue, String key) {
        List<Object> found = new ArrayList<>();
        for (EventRecord event : eventsWith(filterKey, filterValue)) {
            found.add(event.get(key));
        }
        return found;
    }

    /**
     * A SlowActivity view opens with a load time and no time spent, then closes with its time
     * spent when a second activity replaces it; the second view closes on its own pause.
     */
    @Test
    public void activityViewOpensWithLoadTimeAndClosesWithTimeSpent() {
        start(page("activity", true));
        ActivityController<SlowActivity> first = Robolectric.buildActivity(SlowActivity.class).setup();
        idle();
        List<EventRecord> views = eventsWith("view.id", key(first.get()));
        assertEquals(1, views.size());
        assertEquals("SlowActivity", views.get(0).get("view.name"));
        assertEquals("activity", views.get(0).get("view.type"));
        assertMs(LOAD_MS, views.get(0).get("view.load_event"));
        assertNull(views.get(0).get("view.time_spent"));

        // Waiting here, after the load, is what makes the close's time_spent at least LOAD_MS.
        sleep(LOAD_MS);
        first.pause();
        ActivityController<OtherActivity> second = Robolectric.buildActivity(OtherActivity.class).setup();
        idle();
        views = eventsWith("view.id", key(first.get()));
        // The open and the close share this instance's key; OtherActivity's events carry a
        // different key and are not counted.
        assertEquals(2, views.size());
        assertEquals("view.close", views.get(1).getName());
        assertMs(LOAD_MS, views.get(1).get("view.time_spent"));

        second.pause();
        List<EventRecord> others = eventsWith("view.id", key(second.get()));
        assertEquals(2, others.size());
        // OtherActivity is paused at once, so only a non-negative time is required.
        assertMs(0, others.get(1).get("view.time_spent"));
    }

    /**
     * A 30 s trip to the background keeps the session, while 61 s starts a new one and hands the
     * app config to the config listeners exactly once.
     */
    @Test
    public void backgroundAndForegroundWithNewSessionAfterAMinute() {
        start(page("activity", true));
        List<AppConfig> applied = new ArrayList<>();
        ConfigListener listener = new ConfigListener() {
            @Override
            public void onConfigChanged(AppConfig config) {
                applied.add(config);
            }

            @Override
            public void onCaptureConfigChanged(PageRecord config) {
            }
        };
        // The listener is registered on a singleton, so the finally block removes it to keep it
        // from receiving changes in later tests.
        ConfigManager.getInstance().addListener(listener);
        try {
            ActivityController<SlowActivity> activity = Robolectric.buildActivity(SlowActivity.class).setup();
            idle();
            activity.pause().stop();
            // ShadowSystemClock moves Robolectric's clock, not real time, so the gap costs no
            // waiting.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            activity.restart().resume();
            idle();
            List<Object> states = values("event_type", "application", "application.state");
            assertEquals(List.of("foreground", "background", "foreground"), states);
            List<Object> sessions = values("event_type", "application", "session.id");
            // The background event and the next foreground event share one session id, so 30 s
            // away does not end the session.
            assertEquals(sessions.get(1), sessions.get(2));
            assertTrue(applied.isEmpty());
            // The view opens again, its load reported only the first time.
            List<EventRecord> views = eventsWith("view.id", key(activity.get()));
            // The three events are the first open, the close on stop and the reopen.
            assertEquals(3, views.size());
            assertNull(views.get(2).get("view.load_event"));

            activity.pause().stop();
            // 61 s is just past one minute, which is enough here to start a new session.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            activity.restart().resume();
            idle();
            states = values("event_type", "application", "application.state");
            assertEquals(List.of("foreground", "background", "foreground", "background", "foreground"), states);
            sessions = values("event_type", "application", "session.id");
            assertNotEquals(sessions.get(3), sessions.get(4));
            // The newest event of any type carries the new session id, so later reports switch to
            // it.
            assertEquals(sessions.get(4), events.get(events.size() - 1).get("session.id"));
            // After the new session, the listeners received the SDK's app config once, and nothing
            // else.
            assertEquals(List.of(sdk.appConfig), applied);
        } finally {
            ConfigManager.getInstance().removeListener(listener);
        }
    }

    /**
     * The test calls the single registered FragmentLifecycleCallbacks by hand instead of
     * committing a transaction, then checks that the fragment and activity views open together and
     * each closes on its own pause.
     */
    @Test
    public void activityAndFragmentViewsAreOpenTogetherAndCloseOnTheirOwnPauses() {
        start(page("view", true));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        FragmentManager fm = host.getSupportFragmentManager();
        // Exactly one callbacks object is registered on the host's fragment manager, so get(0) is
        // the capture code's own.
        assertEquals(1, fm.getFragmentLifecycleCallbacks().size());
        FragmentManager.FragmentLifecycleCallbacks callbacks = fm.getFragmentLifecycleCallbacks().get(0);
        HomeFragment fragment = new HomeFragment();
        fragment.onAttach(host);
        callbacks.onFragmentPreAttached(fm, fragment, host);
        // This sleep between pre-attach and view creation is the only delay before the fragment
        // resumes, so it is what lifts the fragment's load_event to at least LOAD_MS.
        sleep(LOAD_MS);
        callbacks.onFragmentViewCreated(fm, fragment, new View(host), null);
        callbacks.onFragmentResumed(fm, fragment);
        // The activity's open is posted, so it comes after the fragment's.
        idle();
        List<EventRecord> opened = eventsWith("event_type", "view");
        // Two opens are expected, one for the fragment and one for the activity.
        assertEquals(2, opened.size());
        for (EventRecord view : opened) {
            assertEquals("view.open", view.getName());
        }
        // One sleep before both pauses makes both time_spent values at least LOAD_MS.
        sleep(LOAD_MS);
        callbacks.onFragmentPaused(fm, fragment);
        controller.pause();

        List<EventRecord> views = eventsWith("view.type", "fragment");
        assertEquals(2, views.size());
        // A fragment view id is its simple name, "_fragment_" and its identity hash, e.g.
        // HomeFragment_fragment_12345.
        assertEquals("HomeFragment_fragment_" + System.identityHashCode(fragment), views.get(0).get("view.id"));
        assertEquals("HomeFragment", views.get(0).get("view.name"));
        assertMs(LOAD_MS, views.get(0).get("view.load_event"));
        assertEquals("view.close", views.get(1).getName());
        assertMs(LOAD_MS, views.get(1).get("view.time_spent"));
        List<EventRecord> activityViews = eventsWith("view.id", key(host));
        assertEquals(2, activityViews.size());
        assertEquals("view.close", activityViews.get(1).getName());
        assertMs(LOAD_MS, activityViews.get(1).get("view.time_spent"));
    }

    /**
     * The first resume after startApp is reported as a cold launch. Returning while another
     * activity is in the foreground is not a hot launch; returning after every activity has
     * stopped is.
     */
    @Test
    public void coldStartOnFirstResumeAndHotStartOnReturn() {
        start(page("activity", true));
        TrackInstrument.startApp(app);
        sleep(LOAD_MS);
        ActivityController<SlowActivity> activity = Robolectric.buildActivity(SlowActivity.class).setup();
        // Pause then resume without a stop never leaves the foreground, so no hot launch may
        // follow.
        activity.pause().resume();
        idle();
        List<EventRecord> cold = eventsWith("application.state", "cold_launch");
        assertEquals(1, cold.size());
        // The minimum is 2 × 20 = 40 ms: the sleep after startApp plus the sleep in onCreate.
        assertMs(2 * LOAD_MS, cold.get(0).get("application.duration"));
        assertTrue(eventsWith("application.state", "hot_launch").isEmpty());

        // Another activity keeps the app in the foreground: no hot start.
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        // OtherActivity is still started, so stopping and restarting the first activity keeps the
        // app in the foreground.
        activity.pause().stop().restart().resume();
        idle();
        assertTrue(eventsWith("application.state", "hot_launch").isEmpty());

        activity.pause().stop();
        other.pause().stop();
        // Both activities are now stopped, so this resume comes back from the background and
        // counts as a hot launch.
        activity.restart().resume();
        idle();
        assertEquals(1, eventsWith("application.state", "cold_launch").size());
        List<EventRecord> hot = eventsWith("application.state", "hot_launch");
        assertEquals(1, hot.size());
        assertMs(0, hot.get(0).get("application.duration"));
    }

    /**
     * With the application page off, startApp records no code start time and no cold launch is
     * reported.
     */
    @Test
    public void startupPageOffMarksNoStart() {
        start(page("activity", true), page("application", false));
        TrackInstrument.startApp(app);
        assertEquals(0, AppStartCounter.getInstance().getCodeStartTime());
        Robolectric.buildActivity(SlowActivity.class).setup();
        idle();
        assertTrue(eventsWith("application.state", "cold_launch").isEmpty());
    }

    /**
     * With the activity and fragment pages off, no fragment callbacks are registered and no view
     * events appear.
     */
    @Test
    public void pagesOffReportNoViews() {
        start(page("activity", false), page("fragment", false));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        idle();
        assertTrue(host.getSupportFragmentManager().getFragmentLifecycleCallbacks().isEmpty());
        assertTrue(eventsWith("event_type", "view").isEmpty());
    }
}
