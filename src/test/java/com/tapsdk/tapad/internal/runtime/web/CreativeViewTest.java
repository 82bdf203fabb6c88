/*
 * Robolectric tests of CreativeView and its WebView client. A small zip package with an HTML entry
 * and a ten-byte script is loaded under an entry URL, with one allowed and one blocked external
 * URL, and every listener event is collected. The tests call the client, render-process client and
 * bridge directly, idling the main looper where results are posted there. Events are read back as
 * type, error type, category and code.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreativeViewTest {

    private static final String ENTRY = "https://creative.example/index.html";
    private static final String ALLOWED = "https://cdn.example/lib/a.js";
    private static final String BLOCKED = "https://cdn.example/lib/blocked.js";

    private final List<JSONObject> events = new ArrayList<>();
    private CreativeView view;
    private WebPackage webPackage;

    @Before
    public void setUp() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CreativeView(activity, events::add);
        activity.setContentView(view);
        // app.js holds the ten bytes 0123456789, which the range checks slice.
        webPackage = WebPackage.fromZip("index.html", WebPackageTest.zip("index.html", "<p>", "app.js", "0123456789"));
    }

    /**
     * adInfo supplies the key, nonce and session id that reported events carry.
     */
    private WebView load(boolean hideOnError) throws JSONException {
        JSONObject adInfo = new JSONObject().put("creative_key", "k").put("nonce", "n").put("session_id", "s");
        view.load(webPackage, ENTRY, Collections.singleton(ALLOWED), Collections.singleton(BLOCKED), hideOnError, adInfo);
        return view.webView;
    }

    private static CreativeWebViewClient client(WebView webView) {
        return (CreativeWebViewClient) shadowOf(webView).getWebViewClient();
    }

    private static CreativeView.Bridge bridge(WebView webView) {
        return (CreativeView.Bridge) shadowOf(webView).getJavascriptInterface("creativeBridge");
    }

    /**
     * A minimal request stub; headers are returned as passed, so the range helper can send a
     * lowercase range header.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static WebResourceRequest get(String url, boolean mainFrame) {
        return request(url, mainFrame, "GET", Collections.emptyMap());
    }

    /**
     * An error stub with only a code and a fixed description.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    private String range(WebView webView, String range) throws IOException {
        WebResourceResponse response = client(webView).shouldInterceptRequest(webView,
                request("https://creative.example/app.js", false, "GET", Collections.singletonMap("range", range)));
        // Status and body in one string; a 416 has an empty body, which leaves a trailing space.
        return response.getStatusCode() + " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String event(int index) {
        JSONObject event = events.get(index);
        // Missing fields read as empty strings, and a missing code reads as 0.
        return event.optString("type") + " " + event.optString("error_type") + " " + event.optString("category") + " " + event.optInt("code");
    }

    @Test
    public void loadWiresHiddenWebViewAndReadyShowsIt() throws JSONException {
        WebView first = load(false);
        // The new WebView is a hidden, JavaScript-enabled child pointed at the entry URL, and it
        // shares host and reporter with its client.
        assertSame(view, first.getParent());
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertTrue(first.getSettings().getJavaScriptEnabled());
        assertEquals(ENTRY, shadowOf(first).getLastLoadedUrl());
        assertSame(view.host, client(first).host);
        assertSame(view.errorReporter, client(first).errorReporter);

        // creative.ready shows the WebView only after the main looper runs.
        bridge(first).postMessage("{\"type\":\"creative.ready\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, first.getVisibility());

        CreativeHost firstHost = view.host;
        // A second load deactivates the first host, destroys the first WebView and leaves one
        // child.
        WebView second = load(false);
        assertFalse(firstHost.isActive());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals(1, view.getChildCount());
        // The old bridge's ready message is ignored, so the new WebView stays hidden.
        bridge(first).postMessage("{\"type\":\"creative.ready\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, second.getVisibility());

        // Release destroys the current WebView and empties the view, and nothing in this test
        // emitted an event.
        view.release();
        assertTrue(view.released);
        assertNull(view.webView);
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertEquals(0, view.getChildCount());
        assertTrue(events.isEmpty());
    }

    @Test
    public void bridgeForwardsOnlyTheRateLimitError() throws JSONException {
        WebView webView = load(false);
        // Invalid JSON and an unknown type both produce no event.
        bridge(webView).postMessage("not json");
        bridge(webView).postMessage("{\"type\":\"creative.other\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());

        // The rate-limit error becomes a host_error in category bridge with code 0, carrying the
        // key and session id from adInfo.
        bridge(webView).listener.onBridgeError("BRIDGE_CONTROL_RATE_LIMITED");
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        assertEquals("creative.host_error BRIDGE_CONTROL_RATE_LIMITED bridge 0", event(0));
        assertEquals("k", events.get(0).optString("creative_key"));
        assertEquals("s", events.get(0).optString("session_id"));
    }

    @Test
    public void packagedFilesAreServedFromMemory() throws Exception {
        WebView webView = load(false);
        // Packaged files are served from memory with status 200, a JavaScript MIME type and UTF-8
        // encoding.
        WebResourceResponse response = client(webView).shouldInterceptRequest(webView, get("https://creative.example/app.js", false));
        assertEquals(200, response.getStatusCode());
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals("0123456789", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));

        // Ranges on the ten bytes: 2-4 is inclusive (234), -3 is the last three, 7- runs to the
        // end, and an end past 9 is cut to 9.
        assertEquals("206 234", range(webView, "bytes=2-4"));
        assertEquals("206 789", range(webView, "bytes=-3"));
        assertEquals("206 789", range(webView, "bytes=7-"));
        assertEquals("206 89", range(webView, "bytes=8-99"));
        // A start equal to the length, and any request with several ranges, give 416 with no body.
        assertEquals("416 ", range(webView, "bytes=10-"));
        assertEquals("416 ", range(webView, "bytes=0-1,3-4"));

        CreativeWebViewClient client = client(webView);
        // Null lets the WebView fetch the request itself, as for data URLs and the allowed URL;
        // the blocked URL, an unknown host and a POST get 403.
        assertNull(client.shouldInterceptRequest(webView, get("data:text/plain,hi", false)));
        assertNull(client.shouldInterceptRequest(webView, get(ALLOWED, false)));
        assertEquals(403, client.shouldInterceptRequest(webView, get(BLOCKED, false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView, get("https://other.example/app.js", false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(webView,
                request("https://creative.example/app.js", false, "POST", Collections.emptyMap())).getStatusCode());
    }

    @Test
    public void missingMainFramePathGives404AndOneReport() throws Exception {
        // hideOnError is on, and the view is shown by hand so its hiding can be seen.
        WebView webView = load(true);
        webView.setVisibility(View.VISIBLE);
        // A main-frame path missing from the package gets 404 and is reported once.
        WebResourceResponse response = client(webView).shouldInterceptRequest(webView, get("https://creative.example/gone.html", true));
        assertEquals(404, response.getStatusCode());
        ShadowLooper.idleMainLooper();
        // The later main-frame load error adds no second event.
        client(webView).onReceivedError(webView, get(ENTRY, true), error(-2));

        assertEquals(1, events.size());
        assertEquals("creative.host_error WEB_CREATIVE_MAIN_FRAME_HTTP_ERROR http 404", event(0));
        // hideOnError hides the WebView after the failure.
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void navigationStaysOnEntryHostOverHttps() throws JSONException {
        WebView webView = load(false);
        CreativeWebViewClient client = client(webView);
        // false lets a navigation proceed, and only https on the entry host gets it; http, another
        // host or a null request are overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, get("https://creative.example/next.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, get("http://creative.example/next.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, get("https://other.example/", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
    }

    @Test
    public void goneRendererTearsDownAndDestroys() throws JSONException {
        WebView webView = load(true);
        CreativeHost host = view.host;
        boolean handled = client(webView).onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });

        // The gone renderer is handled: its WebView is destroyed and cleared from the view, and
        // the host is deactivated. Category crashed is reported because didCrash returns true.
        assertTrue(handled);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(view.webView);
        assertEquals(0, view.getChildCount());
        assertFalse(host.isActive());
        assertEquals("creative.host_error WEB_CREATIVE_RENDERER_GONE crashed 0", event(0));
    }

    @Test
    public void externalFailuresWarnOncePerCategory() throws JSONException {
        WebView webView = load(false);
        CreativeWebViewClient client = client(webView);
        // Two errors on the allowed URL, one on another host and an HTTP 500 yield only one
        // webview warning, with the first code, and one http warning.
        client.onReceivedError(webView, get(ALLOWED, false), error(-6));
        client.onReceivedError(webView, get(ALLOWED, false), error(-7));
        client.onReceivedError(webView, get("https://other.example/x.js", false), error(-6));
        client.onReceivedHttpError(webView, get(ALLOWED, false),
                new WebResourceResponse("text/plain", "UTF-8", 500, "Error", null, null));

        assertEquals(2, events.size());
        assertEquals("creative.host_warning WEB_CREATIVE_EXTERNAL_RESOURCE_ERROR webview -6", event(0));
        assertEquals("creative.host_warning WEB_CREATIVE_EXTERNAL_RESOURCE_ERROR http 500", event(1));
    }

    @Test
    public void navigationAfterFinishedPageIsDocumentReplaced() throws JSONException {
        WebView webView = load(false);
        CreativeWebViewClient client = client(webView);
        // Finishing the entry page clears pendingWebView without any event.
        client.onPageStarted(webView, ENTRY, null);
        client.onPageFinished(webView, ENTRY);
        assertTrue(events.isEmpty());
        assertNull(view.host.pendingWebView);

        // A page start after that reports the document as replaced, in category navigation.
        client.onPageStarted(webView, "https://creative.example/other.html", null);
        assertEquals("creative.host_error WEB_CREATIVE_DOCUMENT_REPLACED navigation 0", event(0));
    }

    @Test
    public void unresponsiveRendererOfCurrentLoadIsReported() throws JSONException {
        WebView old = load(false);
        // A client holding the first load's token, made before the second load replaces it.
        RenderProcessClient stale = new RenderProcessClient(view, view.sequence.get());
        WebView webView = load(false);
        RenderProcessClient current = new RenderProcessClient(view, view.sequence.get());

        // Either a stale token or a WebView other than the current one is ignored, and the flag
        // stays clear.
        stale.onRenderProcessUnresponsive(webView, null);
        current.onRenderProcessUnresponsive(old, null);
        assertTrue(events.isEmpty());
        assertFalse(view.rendererUnresponsive);

        // Only the current token together with the current WebView reports, and that sets
        // rendererUnresponsive.
        current.onRenderProcessUnresponsive(webView, null);
        assertEquals(1, events.size());
        assertEquals("creative.host_error WEB_CREATIVE_RENDERER_UNRESPONSIVE renderer 0", event(0));
        assertTrue(view.rendererUnresponsive);
    }

    @Test
    public void responsiveRendererResetsState() throws JSONException {
        WebView webView = load(false);
        RenderProcessClient client = new RenderProcessClient(view, view.sequence.get());
        // Forced true so that onRenderProcessResponsive can be seen to clear it.
        view.rendererUnresponsive = true;
        client.onRenderProcessResponsive(webView, null);
        assertFalse(view.rendererUnresponsive);
    }
}
