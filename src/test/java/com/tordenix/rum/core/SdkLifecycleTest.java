/*
 * Drives the SdkContext through start, stop and config updates, and checks the outcome in the
 * process-wide CaptureManager services map. Each config lists pages that name a service and say
 * whether it is on. Install state is read back from that shared map after every step.
 */
package com.tordenix.rum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.capture.CaptureManager;
import com.tordenix.rum.android.sdk.capture.CaptureTarget;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.capture.custom.CustomSetting;
import com.tordenix.rum.config.ConfigManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

public class SdkLifecycleTest extends RumTestCase {

    /**
     * Map.get gives null for a name that is not registered, so an unknown name throws here rather
     * than failing the assertion.
     */
    private static boolean installed(String name) {
        return CaptureManager.getInstance().services.get(name).isInstalled();
    }

    @Test
    public void startInstallsTheServicesWhosePagesAreOnAndStopUninstallsAll() {
        // A one-element array lets the lambda record the context, since a lambda can only capture
        // effectively final locals.
        SdkContext[] ready = new SdkContext[1];
        sdk = new SdkContext(app, config(page("customevent", true), page("customlog", false),
                page("session", true)));
        sdk.setSdkStateListener(context -> ready[0] = context);
        sdk.start();

        // assertSame shows the listener was handed this very context before start returned.
        assertSame(sdk, ready[0]);
        assertTrue(sdk.isStarted());
        // sixteen default services; CaptureNetworkService shares CaptureNetStateService's name
        assertEquals(15, CaptureManager.getInstance().services.size());
        assertTrue(installed("customevent"));
        assertTrue(installed("session"));
        assertFalse(installed("customlog"));
        // activity and okhttp3 have no page at all, so a missing page leaves a service off just as
        // an off page does.
        assertFalse(installed("activity"));
        assertFalse(installed("okhttp3"));

        sdk.stop();
        for (Map.Entry<String, CaptureTarget> service : CaptureManager.getInstance().services.entrySet()) {
            assertFalse(service.getKey(), service.getValue().isInstalled());
        }
    }

    @Test
    public void afterStopTheListenerIsFinishedAndReportsAreDropped() {
        start(page("customevent", true));
        CustomSetting.setCustomEvent("before", "1", null, null, null);
        sdk.stop();

        assertTrue(finished);
        CustomSetting.setCustomEvent("after", "2", null, null, null);
        // Only the event sent before stop was recorded; the one sent after stop was dropped.
        assertEquals(1, events.size());
        assertEquals(1, messages.size());
    }

    @Test
    public void anUpdatedConfigInstallsAndUninstallsToMatch() {
        start(page("customevent", true), page("customlog", false));

        AppConfig next = config(page("customevent", false), page("customlog", true), page("memory", true));
        sdk.appConfig = next;
        // The new config goes in directly and updateConfig applies it: customevent turns off,
        // while customlog and memory turn on.
        ConfigManager.getInstance().updateConfig();
        assertFalse(installed("customevent"));
        assertTrue(installed("customlog"));
        assertTrue(installed("memory"));

        // Disabling the whole config uninstalls customlog even though its page is still on.
        next.setEnabled(false);
        ConfigManager.getInstance().updateConfig();
        assertFalse(installed("customlog"));

        sdk.appConfig = config(page("customlog", true));
        ConfigManager.getInstance().updateConfig();
        assertTrue(installed("customlog"));
        // Emptying the page list of the current config in place also uninstalls everything.
        sdk.appConfig.setPages(new ArrayList<>());
        ConfigManager.getInstance().updateConfig();
        assertFalse(installed("customlog"));
    }
}
