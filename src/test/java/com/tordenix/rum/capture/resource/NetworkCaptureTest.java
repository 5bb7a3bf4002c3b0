/*
 * Drives real requests through OkHttp3, OkHttp2 and HttpURLConnection, each wrapped by a
 * TrackInstrument hook, and checks the resource events they produce: method, status, size,
 * provider, domain, timing phases, payload fields, trace headers and failures. Helpers enqueue
 * exactly one response per request, so responses and the server's recorded requests pair up in
 * order. Events may arrive on the clients' threads after a call returns, so counts are awaited by
 * polling. Other tests cover the order of finish and params, listener creation under concurrency,
 * malformed lengths, URL rules and disabled pages.
 */
package com.tordenix.rum.capture.resource;

import static com.tordenix.rum.android.sdk.core.AttributeKeys.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.config.PageRecord;
import com.tordenix.rum.android.sdk.config.ResourceRecord;
import com.tordenix.rum.android.sdk.core.AgentConstants;
import com.tordenix.rum.android.sdk.event.EventRecord;
import com.tordenix.rum.android.sdk.network.DefaultUrlFilter;
import com.tordenix.rum.android.sdk.network.PayloadFilter;
import com.tordenix.rum.android.sdk.okhttp3.OkHttp3ResourceInterceptor;
import com.tordenix.rum.android.sdk.okhttp3.ResourceEventListener;
import com.tordenix.rum.android.sdk.track.TrackInstrument;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;

import org.junit.After;
import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Requests of the three clients, as an app makes them through TrackInstrument, against a
 * MockWebServer on this machine.
 */
public class NetworkCaptureTest extends RumTestCase {
    /**
     * Header delay and body delay of each hello() response, in ms; the timing checks use it, or
     * half of it, as a lower bound.
     */
    static final long DELAY = 60;
    final MockWebServer server = new MockWebServer();

    @After
    public void shutdownServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void okHttp3GetAndPostReportOneResourceEachWithTheAppsOwnHooks() throws Exception {
        start(page("okhttp3", true));
        AtomicInteger intercepted = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        // The hook has to keep the app's own interceptor and event listener; each is counted once
        // per call, 3 in all.
        OkHttpClient client = TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    intercepted.incrementAndGet();
                    return chain.proceed(chain.request());
                })
                .eventListener(new EventListener() {
                    @Override
                    public void callEnd(Call call) {
                        ended.incrementAndGet();
                    }
                }));
        // Tracking a builder taken from an already tracked client must not add a second resource
        // interceptor.
        OkHttpClient again = TrackInstrument.trackOkHttpBuilder(client.newBuilder());
        assertEquals(1, again.interceptors().stream().filter(i -> i instanceof OkHttp3ResourceInterceptor).count());

        ok3(client, new Request.Builder().url(server.url("/get")));
        ok3(client, new Request.Builder().url(server.url("/post"))
                .post(RequestBody.create("data", MediaType.get("text/plain"))));
        ok3(again, new Request.Builder().url(server.url("/again")));

        awaitResources(3);
        assertResource("/get", "GET", AgentConstants.OKHTTP3, true);
        assertResource("/post", "POST", AgentConstants.OKHTTP3, true);
        assertResource("/again", "GET", AgentConstants.OKHTTP3, true);
        assertEquals(3, intercepted.get());
        assertEquals(3, ended.get());
        // Exactly three events, so the client that went through the hook twice did not report
        // twice.
        assertEquals(3, resources().size());
    }

    @Test
    public void thePayloadFilterPicksWhatTheEventKeepsAndItsFailuresGiveNull() throws Exception {
        start(page("okhttp3", true));
        // Request headers are cut down to x-kept and the request body is taken from the method.
        // Both response rules throw, and the asserts show those fields end up null while the call
        // still succeeds.
        sdk.setOkHttp3PayloadFilter(new PayloadFilter.Rules<Request, Response>() {
            @Override
            public Map<String, List<String>> filterRequestHeaders(Map<String, List<String>> headers) {
                return Collections.singletonMap("x-kept", headers.get("x-kept"));
            }

            @Override
            public Map<String, List<String>> filterResponseHeaders(Map<String, List<String>> headers) {
                throw new IllegalStateException("app rule fails");
            }

            @Override
            public String extractRequestBody(Request request) {
                return request.method();
            }

            @Override
            public String extractResponseBody(Response response) {
                throw new IllegalStateException("app rule fails");
            }
        });
        ok3(TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder()), new Request.Builder()
                .url(server.url("/payload")).header("x-kept", "yes").header("x-dropped", "no"));

        awaitResources(1);
        EventRecord event = resource("/payload");
        assertEquals(Collections.singletonMap("x-kept", Collections.singletonList("yes")),
                event.get(ResourceManager.REQUEST_HEADERS));
        assertEquals("GET", event.get(ResourceManager.REQUEST_BODY));
        assertNull(event.get(ResourceManager.RESPONSE_HEADERS));
        assertNull(event.get(ResourceManager.RESPONSE_BODY));
    }

    @Test
    public void aCallThatEndsBeforeItsParamsAreInIsReportedOnceWithThem() {
        start(page("okhttp3", true));
        ResourceManager manager = ResourceManager.getInstance();
        // Finish comes before any params: no event may be sent yet. Adding params afterwards sends
        // exactly one event, carrying the status 200 from those params.
        manager.startResource("early", "http://localhost/early");
        manager.updateNetStatus("early", new NetStatusBean());
        manager.finishResource("early");
        assertTrue(resources().isEmpty());
        ResourceParams params = new ResourceParams();
        params.resourceStatus = 200;
        manager.addResourceParams("early", params);
        assertEquals(1, eventsWith(RESOURCE_URL, "http://localhost/early").size());
        assertEquals(200, resources().get(0).get(RESOURCE_STATUS_CODE));
    }

    @Test
    public void twoCallsCreatedAtOnceEachGetTheirOwnAppListener() throws Exception {
        start(page("okhttp3", true));
        OkHttpClient client = new OkHttpClient();
        Call first = client.newCall(new Request.Builder().url(server.url("/first")).build());
        Call second = client.newCall(new Request.Builder().url(server.url("/second")).build());
        Map<Call, EventListener> appListeners = new ConcurrentHashMap<>();
        CompletableFuture<Void> firstInFilter = new CompletableFuture<>();
        CompletableFuture<Void> secondCreated = new CompletableFuture<>();
        // The first call's creation waits in the URL filter until the second call's is done.
        ResourceEventListener.Factory factory = new ResourceEventListener.Factory(true, new DefaultUrlFilter(sdk) {
            @Override
            public boolean isIgnored(String url) {
                if (url.endsWith("/first")) {
                    firstInFilter.complete(null);
                    secondCreated.join();
                }
                return false;
            }
        }, call -> {
            EventListener listener = new EventListener() {
            };
            appListeners.put(call, listener);
            return listener;
        });

        // The first creation runs on another thread; waiting for firstInFilter makes sure it is
        // already inside the filter before the second call's listener is made.
        CompletableFuture<EventListener> firstListener = CompletableFuture.supplyAsync(() -> factory.create(first));
        firstInFilter.get(5, TimeUnit.SECONDS);
        EventListener secondListener = factory.create(second);
        secondCreated.complete(null);

        // delegate must be the very listener that the app's factory returned for that call.
        assertSame(appListeners.get(first), ((ResourceEventListener) firstListener.get(5, TimeUnit.SECONDS)).delegate);
        assertSame(appListeners.get(second), ((ResourceEventListener) secondListener).delegate);
    }

    @Test
    public void aLengthHeaderThatIsNoNumberStillGivesTheAppItsResponse() throws Exception {
        start(page("okhttp3", true), page("okhttp2", true));
        // "five" is not a number, and DISCONNECT_AT_END marks the body's end by closing the
        // socket. The same response is enqueued for each client, and both must still return the
        // body and record status 200.
        MockResponse unnumbered = new MockResponse().setBody("hello").setHeader("Content-Length", "five")
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
        server.enqueue(unnumbered);
        try (Response response = TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder())
                .newCall(new Request.Builder().url(server.url("/ok3")).build()).execute()) {
            assertEquals("hello", response.body().string());
        }
        server.enqueue(unnumbered);
        assertEquals("hello", TrackInstrument.trackOkHttp2Client(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(server.url("/ok2").url()).build()).execute().body().string());

        awaitResources(2);
        assertEquals(200, resource("/ok3").get(RESOURCE_STATUS_CODE));
        assertEquals(200, resource("/ok2").get(RESOURCE_STATUS_CODE));
    }

    @Test
    public void okHttp2GetAndPostReportOneResourceEach() throws Exception {
        start(page("okhttp2", true));
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        ok2(client, new com.squareup.okhttp.Request.Builder().url(server.url("/get").url()).build());
        ok2(client, new com.squareup.okhttp.Request.Builder().url(server.url("/post").url())
                .post(com.squareup.okhttp.RequestBody.create(
                        com.squareup.okhttp.MediaType.parse("text/plain"), "data")).build());

        awaitResources(2);
        // OkHttp2's interceptor sees the call until its headers: no download time.
        assertResource("/get", "GET", AgentConstants.OKHTTP2, false);
        assertResource("/post", "POST", AgentConstants.OKHTTP2, false);
        // Two calls through the hook leave exactly one interceptor on the reused client.
        assertEquals(1, client.interceptors().size());
        assertEquals(2, resources().size());
    }

    @Test
    public void concurrentOkHttp2CallsOnOneClientKeepTheirOwnTimings() throws Exception {
        start(page("okhttp2", true));
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        // Only the slow call's headers are delayed, by 10 × DELAY = 600 ms. taken() waits until
        // the server has received the slow request, so that request gets this response and is
        // still in flight while the fast call runs on the same client.
        server.enqueue(new MockResponse().setBody("hello").setHeadersDelay(10 * DELAY, MILLISECONDS));
        CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return TrackInstrument.trackOkHttp2Client(client, new com.squareup.okhttp.Request.Builder()
                        .url(server.url("/slow").url()).build()).execute().body().string();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        taken();
        Thread.sleep(3 * DELAY);
        ok2(client, new com.squareup.okhttp.Request.Builder().url(server.url("/fast").url()).build());
        assertEquals("hello", slow.get(5, TimeUnit.SECONDS));

        awaitResources(2);
        // The slow call's duration of at least 600 ms shows that the fast call's timings did not
        // overwrite it.
        assertTrue((Long) resource("/slow").get(RESOURCE_DURATION) >= 10 * DELAY);
    }

    @Test
    public void httpUrlConnectionGetAndPostReportOneResourceEach() throws Exception {
        start(page("urlconnection", true));
        HttpURLConnection get = connection("/get");
        assertEquals(200, get.getResponseCode());
        assertEquals("hello", read(get.getInputStream()));

        HttpURLConnection post = connection("/post");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("hello", read(post.getInputStream()));

        awaitResources(2);
        assertResource("/get", "GET", AgentConstants.HTTP_URL_CONNECTION, true);
        assertResource("/post", "POST", AgentConstants.HTTP_URL_CONNECTION, true);
        // Discards the recorded GET, so the next recorded request is the POST, which must carry
        // the body "data".
        taken();
        assertEquals("data", taken().getBody().readUtf8());
        // An https connection comes back as an HttpsURLConnection.
        URLConnection https = TrackInstrument.trackHttpUrlConnection(new URL("https://localhost:1/").openConnection());
        assertTrue(https instanceof HttpsURLConnection);
    }

    @Test
    public void failedRequestsAreReportedWithTheirMessageAndStillThrow() throws Exception {
        start(page("network", true));
        int port;
        // Binding port 0 and closing the socket right away gives a local port with nothing
        // listening, so every client's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String down = "http://localhost:" + port + "/down";
        OkHttpClient client3 = TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder());
        assertThrows(IOException.class, () -> client3.newCall(new Request.Builder().url(down).build()).execute());
        assertThrows(ConnectException.class, () -> TrackInstrument.trackOkHttp2Client(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(down).build()).execute());
        HttpURLConnection conn = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(new URL(down).openConnection());
        assertThrows(IOException.class, conn::getResponseCode);

        // An error status through HttpURLConnection: the app gets its exception, the event its status.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("nope"));
        HttpURLConnection missing = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(
                server.url("/missing").url().openConnection());
        assertThrows(FileNotFoundException.class, missing::getInputStream);

        awaitResources(4);
        List<EventRecord> failed = eventsWith(RESOURCE_URL, down);
        // One failed event per client, each with success false and a message, and each client's
        // provider appears once.
        assertEquals(3, failed.size());
        HashSet<Object> providers = new HashSet<>();
        for (EventRecord event : failed) {
            assertEquals(false, event.get(RESOURCE_SUCCESS));
            assertNotNull(event.get(RESOURCE_MESSAGE));
            providers.add(event.get(RESOURCE_PROVIDER_TYPE));
        }
        assertEquals(new HashSet<>(Arrays.asList(AgentConstants.OKHTTP3, AgentConstants.OKHTTP2,
                AgentConstants.HTTP_URL_CONNECTION)), providers);
        EventRecord notFound = resource("/missing");
        assertEquals(404, notFound.get(RESOURCE_STATUS_CODE));
        assertEquals(false, notFound.get(RESOURCE_SUCCESS));
        // The 404 response arrived, so its event has a status but no message.
        assertNull(notFound.get(RESOURCE_MESSAGE));
    }

    @Test
    public void rulesIgnoreUrlsAndInjectW3cOrSkyWalkingOnce() throws Exception {
        PageRecord network = page("network", true);
        // /skip has the flag off, so it must get neither a header nor an event; /w3c and /sw pick
        // the w3c and SkyWalking protocols.
        network.setResources(Arrays.asList(rule("/skip", false, "w3c"), rule("/w3c", true, "w3c"),
                rule("/sw", true, "skywalking")));
        start(network);
        OkHttpClient client = TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder());
        // A traceparent the app sets itself; it must reach the server unchanged and only once.
        String own = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";
        ok3(client, new Request.Builder().url(server.url("/skip")));
        ok3(client, new Request.Builder().url(server.url("/w3c")));
        ok3(client, new Request.Builder().url(server.url("/sw")));
        ok3(client, new Request.Builder().url(server.url("/w3c/own")).header("traceparent", own));
        HttpURLConnection conn = connection("/w3c/conn");
        assertEquals("hello", read(conn.getInputStream()));

        // Four events: /w3c, /sw, /w3c/own and /w3c/conn. The recorded requests are then taken in
        // the order they were sent, beginning with /skip.
        awaitResources(4);
        assertNull(taken().getHeader("traceparent"));
        assertTrue(eventsWith(RESOURCE_URL, server.url("/skip").toString()).isEmpty());
        assertW3c(taken(), "/w3c");
        String sw8 = taken().getHeader("sw8");
        // The second dash-separated field of sw8, Base64-decoded, must equal the trace id the
        // event recorded.
        assertEquals(resource("/sw").get(RESOURCE_TRACE_ID),
                new String(Base64.getDecoder().decode(sw8.split("-")[1]), StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList(own), taken().getHeaders().values("traceparent"));
        assertW3c(taken(), "/w3c/conn");
    }

    @Test
    public void pagesOffLeaveRequestsUntouchedAndUnreported() throws Exception {
        PageRecord network = page("network", true);
        network.setResources(Collections.singletonList(rule("/", true, "w3c")));
        // The three client pages are off while the network page has a rule matching "/". Requests
        // must still go out without a traceparent and report nothing, and the URLConnection hook
        // must return the same object it was given.
        start(page("okhttp3", false), page("okhttp2", false), page("urlconnection", false), network);
        ok3(TrackInstrument.trackOkHttpBuilder(new OkHttpClient.Builder()), new Request.Builder().url(server.url("/3")));
        ok2(new com.squareup.okhttp.OkHttpClient(), new com.squareup.okhttp.Request.Builder().url(server.url("/2").url()).build());
        server.enqueue(hello());
        URLConnection raw = server.url("/u").url().openConnection();
        assertSame(raw, TrackInstrument.trackHttpUrlConnection(raw));
        assertEquals("hello", read(raw.getInputStream()));

        // One recorded request per client: okhttp3, okhttp2 and the URL connection.
        for (int i = 0; i < 3; i++) {
            assertNull(taken().getHeader("traceparent"));
        }
        assertTrue(resources().isEmpty());
    }

    /**
     * Waits up to 5 s for the next recorded request and fails if none comes; requests come out in
     * the order the server received them.
     */
    RecordedRequest taken() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    /**
     * Builds a URL rule from the given host match, flag and protocol; the protocol is stored as
     * the content type, and cached is always set to true.
     */
    static ResourceRecord rule(String host, boolean succeeded, String protocol) {
        ResourceRecord rule = new ResourceRecord();
        rule.setHost(host);
        rule.setSucceeded(succeeded);
        rule.setCached(true);
        rule.setContentType(protocol);
        return rule;
    }

    /**
     * The 5-byte body is where RESOURCE_SIZE 5 in assertResource comes from. The header delay and
     * body delay make the first-byte and download phases measurable.
     */
    MockResponse hello() {
        return new MockResponse().setBody("hello").setHeadersDelay(DELAY, MILLISECONDS).setBodyDelay(DELAY, MILLISECONDS);
    }

    /**
     * Enqueues one response per call, reads the whole body, and closes the response through
     * try-with-resources.
     */
    void ok3(OkHttpClient client, Request.Builder request) throws IOException {
        server.enqueue(hello());
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals("hello", response.body().string());
        }
    }

    void ok2(com.squareup.okhttp.OkHttpClient client, com.squareup.okhttp.Request request) throws IOException {
        server.enqueue(hello());
        assertEquals("hello", TrackInstrument.trackOkHttp2Client(client, request).execute().body().string());
    }

    HttpURLConnection connection(String path) throws IOException {
        server.enqueue(hello());
        return (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(server.url(path).url().openConnection());
    }

    static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    List<EventRecord> resources() {
        return eventsWith(EVENT_TYPE, AgentConstants.RESOURCE);
    }

    EventRecord resource(String path) {
        // Looks events up by the full server URL; exactly one event may match.
        List<EventRecord> found = eventsWith(RESOURCE_URL, server.url(path).toString());
        assertEquals(path, 1, found.size());
        return found.get(0);
    }

    /**
     * Resource events may come on OkHttp's threads after the call returns.
     */
    void awaitResources(int count) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, then asserts the exact count, so extra events that
        // arrived by then also fail the test.
        long deadline = System.currentTimeMillis() + 5000;
        while (resources().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(count, resources().size());
    }

    void assertResource(String path, String method, String provider, boolean download) {
        EventRecord event = resource(path);
        assertEquals(method, event.get(RESOURCE_METHOD));
        assertEquals(200, event.get(RESOURCE_STATUS_CODE));
        assertEquals(5L, event.get(RESOURCE_SIZE));
        assertEquals(true, event.get(RESOURCE_SUCCESS));
        assertEquals(provider, event.get(RESOURCE_PROVIDER_TYPE));
        assertEquals("localhost", event.get(RESOURCE_DOMAIN));
        // The server waits DELAY ms before the headers and again before the body; half of it is
        // the margin for where each side's clock starts.
        assertTrue(event.toString(), (Long) event.get(RESOURCE_DURATION) >= DELAY);
        assertTrue(event.toString(), (Long) event.get(RESOURCE_FIRST_BYTE_DURATION) >= DELAY / 2);
        assertTrue(event.toString(), (Long) event.get(RESOURCE_DOWNLOAD_DURATION) >= (download ? DELAY / 2 : 0));
        for (String key : new String[]{RESOURCE_DNS_DURATION, RESOURCE_CONNECT_DURATION, RESOURCE_SSL_DURATION}) {
            assertTrue(key, (Long) event.get(key) >= 0);
        }
    }

    /**
     * The trace id is 32 lowercase hex digits. The header must be version 00, that trace id, 16
     * hex digits of span id, and flags 01.
     */
    void assertW3c(RecordedRequest request, String path) {
        String traceId = (String) resource(path).get(RESOURCE_TRACE_ID);
        assertTrue(traceId, traceId.matches("[0-9a-f]{32}"));
        assertTrue(request.getHeader("traceparent"), request.getHeader("traceparent").matches("00-" + traceId + "-[0-9a-f]{16}-01"));
    }
}
