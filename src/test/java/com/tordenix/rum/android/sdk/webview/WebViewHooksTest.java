/*
 * Robolectric tests of the TrackInstrument WebView hooks, with a shadow that also records postUrl.
 * With the page off, the hooks must still pass every load and client to the WebView and report
 * nothing. With the page on, progress 100 must report one h5 view carrying the last loaded URL and
 * the elapsed main-looper time as its load time. The same is checked through an X5 WebView's
 * wrapped system view.
 */
package com.tordenix.rum.android.sdk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.track.TrackInstrument;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The WebView hooks as an instrumented app calls them. Robolectric creates an X5 WebView too: with
 * no X5 core it wraps a system WebView (getView()), whose shadow records what X5 passed on.
 */
@Config(shadows = WebViewHooksTest.PostRecordingWebView.class)
public class WebViewHooksTest extends RumTestCase {

    /**
     * ShadowWebView records every load but postUrl; this records that one too.
     */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The arguments of the last postUrl call; both stay null until it is called.
         */
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * An immutable single-entry map; assertEquals compares the recorded headers with it by equals.
     */
    private static final Map<String, String> HEADERS = Collections.singletonMap("X-Test", "1");
    private static final byte[] POST = {1, 2, 3};

    private List<EventRecord> h5Views() {
        return eventsWith("view.type", "h5");
    }

    private static void elapse(long millis) {
        // Advances the main looper's virtual clock, which is the clock the load_event times
        // asserted below are measured against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * With the page off the hooks still load and set clients, and nothing is reported; the X5
     * test below does the loads with the page on.
     */
    @Test
    public void hooksDoTheAppsLoadsAndSetItsClientsAndReportNothingWhileThePageIsOff() {
        start(page("webview", false));
        WebView webView = new WebView(app);
        // The cast works only because @Config registers PostRecordingWebView as the shadow for
        // WebView.
        PostRecordingWebView shadow = (PostRecordingWebView) shadowOf(webView);

        TrackInstrument.loadUrl(webView, "https://h5.test/a");
        assertEquals("https://h5.test/a", shadow.getLastLoadedUrl());
        TrackInstrument.loadUrl(webView, "https://h5.test/b", HEADERS);
        assertEquals("https://h5.test/b", shadow.getLastLoadedUrl());
        assertEquals(HEADERS, shadow.getLastAdditionalHttpHeaders());
        TrackInstrument.loadData(webView, "<p>a</p>", "text/html", "utf-8");
        assertEquals("<p>a</p>", shadow.getLastLoadData().data);
        TrackInstrument.loadDataWithBaseURL(webView, "https://h5.test/", "<p>b</p>", "text/html",
                "utf-8", "https://h5.test/history");
        assertEquals("https://h5.test/", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("https://h5.test/history", shadow.getLastLoadDataWithBaseURL().historyUrl);
        TrackInstrument.postUrl(webView, "https://h5.test/post", POST);
        assertEquals("https://h5.test/post", shadow.postedUrl);
        assertArrayEquals(POST, shadow.postedData);

        WebChromeClient chrome = new WebChromeClient();
        WebViewClient client = new WebViewClient();
        TrackInstrument.setWebChromeClient(webView, chrome);
        TrackInstrument.setWebViewClient(webView, client);
        assertSame(chrome, shadow.getWebChromeClient());
        assertSame(client, shadow.getWebViewClient());
        // Even a complete load reports nothing while the page is off.
        TrackInstrument.onProgressChanged(webView, 100);
        assertTrue(h5Views().isEmpty());
    }

    @Test
    public void progress100ReportsTheLoadOnceAsAnH5ViewWithItsUrlAndLoadTime() {
        start(page("webview", true));
        WebView webView = new WebView(app);
        TrackInstrument.postUrl(webView, "https://h5.test/post", POST);
        // All earlier calls happen at one clock reading, so the 250 ms advanced here is the full
        // load time asserted below.
        elapse(250);
        // Progress below 100 reports nothing.
        TrackInstrument.onProgressChanged(webView, 60);
        assertTrue(h5Views().isEmpty());
        TrackInstrument.onProgressChanged(webView, 100);
        // A second 100 for the same load adds no second view.
        TrackInstrument.onProgressChanged(webView, 100);
        assertEquals(1, h5Views().size());
        EventRecord view = h5Views().get(0);
        assertEquals("view", view.get("event_type"));
        assertEquals("https://h5.test/post", view.get("view.url"));
        // The load time is a Long in milliseconds, so the expected value is 250L.
        assertEquals(250L, view.get("view.load_event"));
    }

    @Test
    public void x5HooksLoadSetClientsAndReportTheH5View() {
        start(page("webview", true));
        com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(app);
        // With no X5 core, x5.getView() is a system WebView, and its shadow shows what the X5
        // hooks passed on.
        PostRecordingWebView inner = (PostRecordingWebView) shadowOf((WebView) x5.getView());

        TrackInstrument.loadX5Url(x5, "https://x5.test/b", HEADERS);
        assertEquals("https://x5.test/b", inner.getLastLoadedUrl());
        assertEquals(HEADERS, inner.getLastAdditionalHttpHeaders());
        TrackInstrument.loadX5Data(x5, "<p>a</p>", "text/html", "utf-8");
        assertEquals("<p>a</p>", inner.getLastLoadData().data);
        TrackInstrument.loadX5DataWithBaseURL(x5, "https://x5.test/", "<p>b</p>", "text/html",
                "utf-8", null);
        assertEquals("https://x5.test/", inner.getLastLoadDataWithBaseURL().baseUrl);
        TrackInstrument.postX5Url(x5, "https://x5.test/post", POST);
        assertEquals("https://x5.test/post", inner.postedUrl);
        // This is the last load, so it is the URL the h5 view is expected to carry.
        TrackInstrument.loadX5Url(x5, "https://x5.test/a");
        assertEquals("https://x5.test/a", inner.getLastLoadedUrl());

        com.tencent.smtt.sdk.WebChromeClient chrome = new com.tencent.smtt.sdk.WebChromeClient();
        com.tencent.smtt.sdk.WebViewClient client = new com.tencent.smtt.sdk.WebViewClient();
        TrackInstrument.setX5WebChromeClient(x5, chrome);
        TrackInstrument.setX5WebViewClient(x5, client);
        // The X5 client setters are checked on the X5 WebView itself, not on the inner view.
        assertSame(chrome, x5.getWebChromeClient());
        assertSame(client, x5.getWebViewClient());

        // Every load above happens at the same clock reading, so these 40 ms are the whole load
        // time.
        elapse(40);
        TrackInstrument.onX5ProgressChanged(x5, 100);
        assertEquals(1, h5Views().size());
        assertEquals("https://x5.test/a", h5Views().get(0).get("view.url"));
        assertEquals(40L, h5Views().get(0).get("view.load_event"));
    }
}
