/*
 * Runs the SDK end to end under Robolectric: it builds an AppConfig whose pages switch on three
 * capture services, starts an SdkContext with printing listeners, records one custom event and one
 * custom log, then stops. The listeners are set before start because start calls the state
 * listener and stop calls the report listener's onFinished.
 */
package com.tordenix.rum.example;

import android.app.Application;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.core.ReportListener;
import com.tordenix.rum.android.sdk.core.SdkContext;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.capture.custom.CustomSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example of the README, run by `mvn -q test -Pexample`: Robolectric's Application starts the
 * SDK as an app would, records a custom event and a custom log, and prints every event it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class RumExample {

    /**
     * Builds a page that switches on the capture service whose name or type is service; success
     * true is what BaseCapture.install requires, besides the config's enabled flag.
     */
    private static PageRecord page(String service) {
        PageRecord page = new PageRecord();
        page.setUrl(service);
        page.setSuccess(true);
        return page;
    }

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();

        AppConfig config = new AppConfig();
        config.setAppId("example-app");
        // Without this, every capture service's install would uninstall it instead.
        config.setEnabled(true);
        List<PageRecord> pages = new ArrayList<>();
        pages.add(page("session"));
        pages.add(page("customevent"));
        pages.add(page("customlog"));
        config.setPages(pages);

        SdkContext sdk = new SdkContext(application, config);
        sdk.setUserId("example-user");
        sdk.setReportListener(new ReportListener() {
            @Override
            public void onReport(EventRecord record) {
                System.out.println("event: " + record.toJson());
            }

            @Override
            public void onFinished() {
                System.out.println("SDK stopped");
            }
        });
        sdk.setSdkStateListener(context -> System.out.println("SDK ready, app id " + context.getAppId()));
        sdk.start();

        CustomSetting.setCustomEvent("add_to_cart", "1", "shop", null,
                Collections.singletonMap("sku", "A-42"));
        CustomSetting.recordCustomLog("cart opened", null, null, null, null);

        // stop uninstalls the capture services and ends with onFinished, which prints "SDK
        // stopped".
        sdk.stop();
    }
}
