/*
 * Base class for Robolectric tests of the SDK. Before each test, clearSdkState nulls the static
 * singletons so no state carries over from the previous test. A test calls start with its pages.
 * That builds an AppConfig, routes the report and event-sink callbacks into the lists below, and
 * starts the SDK. eventsWith filters the collected events, and stopSdk stops the SDK after any
 * test that started it.
 */
package com.tordenix.rum;

import android.app.Application;

import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.callback.EventSink;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.ReportListener;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.device.Installation;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.network.NetworkMonitor;
import com.tordenix.rum.android.sdk.state.NetworkStateHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the SDK in Robolectric's Application as an app would, and keeps what its listeners get.
 * The SDK's singletons outlive a test in Robolectric's class loader, so each test clears them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RumTestCase {
    protected Application app;
    protected SdkContext sdk;
    /**
     * Copy-on-write lists, because the callbacks may add to them from threads other than the
     * test's.
     */
    protected final List<EventRecord> events = new CopyOnWriteArrayList<>();
    protected final List<String> messages = new CopyOnWriteArrayList<>();
    protected final List<String> failures = new CopyOnWriteArrayList<>();
    /**
     * Set once ReportListener.onFinished has been called.
     */
    protected boolean finished;

    @Before
    public void clearSdkState() {
        app = RuntimeEnvironment.getApplication();
        SdkContext.ConfigHolder.instance = null;
        AppContextHelper.instance = null;
        DeviceInfo.INSTANCE = null;
        NetworkMonitor.instance = null;
        NetworkStateHolder.current = null;
        Installation.reset();
    }

    @After
    public void stopSdk() {
        // sdk is still null in a test that never called start.
        if (sdk != null) {
            sdk.stop();
        }
    }

    protected static PageRecord page(String url, boolean on) {
        PageRecord page = new PageRecord();
        page.setUrl(url);
        // The flag is stored through setSuccess; the tests use it to turn a page's capture on or
        // off.
        page.setSuccess(on);
        return page;
    }

    protected static AppConfig config(PageRecord... pages) {
        AppConfig config = new AppConfig();
        config.setAppId("test-app");
        config.setEnabled(true);
        // The pages are copied into an ArrayList because Arrays.asList is fixed-size, and tests
        // replace or change the page list later.
        config.setPages(new ArrayList<>(Arrays.asList(pages)));
        return config;
    }

    /**
     * Starts the SDK with these pages; its ReportListener and EventSink fill the lists above.
     */
    protected SdkContext start(PageRecord... pages) {
        sdk = new SdkContext(app, config(pages));
        // Both listeners are attached before sdk.start(), so events produced during start-up are
        // caught too.
        sdk.setReportListener(new ReportListener() {
            @Override
            public void onReport(EventRecord record) {
                events.add(record);
            }

            @Override
            public void onFinished() {
                finished = true;
            }
        });
        sdk.setEventSink(new EventSink() {
            @Override
            public void onMessage(String event) {
                messages.add(event);
            }

            @Override
            public void onFailure(String event) {
                failures.add(event);
            }
        });
        sdk.start();
        return sdk;
    }

    /**
     * The events received so far whose attribute key has this value.
     */
    protected List<EventRecord> eventsWith(String key, Object value) {
        List<EventRecord> found = new ArrayList<>();
        for (EventRecord event : events) {
            // Objects.equals means a null value matches events that lack the key. Values are
            // compared by type as well: a Long 250 does not match an Integer 250.
            if (Objects.equals(value, event.get(key))) {
                found.add(event);
            }
        }
        return found;
    }
}
